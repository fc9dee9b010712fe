package org.telberel.artsnap

import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import net.fabricmc.api.ModInitializer
import net.minecraft.class_1937
import net.minecraft.class_2168
import net.minecraft.class_2487
import net.minecraft.class_2505
import net.minecraft.class_2507
import net.minecraft.class_2561

class Artsnap : ModInitializer {
    // Configuration and state
    companion object {
        lateinit var config: Config
        private lateinit var mapData: MapDataStorage
    }
    
    /**
     * Returns 1 on success and 0 on any refusal. Every check runs before writeChestContents, so a
     * refused load never touches the chest.
     */
    private fun executeLoadMapContents(context: CommandContext<class_2168>, force: Boolean = false): Int {
        val source = context.source
        // A source that yields no player fails with 0 and sends no message.
        val player = source.method_44023() ?: return 0
        val author = StringArgumentType.getString(context, "author")
        val pieceName = StringArgumentType.getString(context, "piece_name")
        
        val chestInventory = findChestInventoryLookingAt(player)
        if (chestInventory == null) {
            source.method_45068(class_2561.method_43470("You must be looking at a chest to load map contents!"))
            return 0
        }
        
        // Try to convert author input to UUID for proper comparison
        val authorUuid = usernameToUuid(author, source.method_9211())

        // Takes the first piece whose author and name match. A null UUID means the name could not
        // be resolved, so matching falls back to a case-insensitive username comparison.
        val mapPiece = mapData.pieces.find { 
            if (authorUuid != null) {
                // If we could convert to UUID, compare UUIDs
                it.author == authorUuid && it.pieceName == pieceName
            } else {
                // Fallback to username comparison for offline players
                uuidToUsername(it.author, source.method_9211(), it.authorName).equals(author, ignoreCase = true) && it.pieceName == pieceName
            }
        }
        if (mapPiece == null) {
            source.method_45068(class_2561.method_43470("Map piece '$pieceName' by $author not found!"))
            return 0
        }
        
        // Check if current chest can handle the piece size (single vs double)
        if (mapPiece.wasDoubleChest && !chestInventory.isDoubleChest) {
            source.method_45068(class_2561.method_43470("§cThis map piece was saved from a double chest and requires a double chest to load!"))
            source.method_45068(class_2561.method_43470("§7Please create a double chest adjacent to this one, then try again."))
            return 0
        }
        
        // Check if the piece has items in positions that require double chest
        val hasHighSlotItems = mapPiece.chestContents.any { it.slot >= 27 }
        if (hasHighSlotItems && !chestInventory.isDoubleChest) {
            source.method_45068(class_2561.method_43470("§cThis map piece contains items in double chest slots and requires a double chest to load!"))
            source.method_45068(class_2561.method_43470("§7Please create a double chest adjacent to this one, then try again."))
            return 0
        }
        
        // Check if chest is empty (unless force is enabled)
        val isEmpty = isChestEmpty(chestInventory)
        // Only counted when the chest is not empty, because the count is only used in the warnings
        // below.
        val itemCount = if (isEmpty) 0 else getChestItemCount(chestInventory)
        
        if (!isEmpty && !force) {
            source.method_45068(class_2561.method_43470("§eWarning: Chest is not empty!"))
            source.method_45068(class_2561.method_43470("§7Found $itemCount items that will be overwritten."))
            source.method_45068(class_2561.method_43470("§7Please empty the chest first, or use '/artsnap loadmapcontents <author> <piece_name> --force' to continue."))
            return 0
        }
        
        if (!isEmpty && force) {
            source.method_45068(class_2561.method_43470("§cWARNING: Force loading will PERMANENTLY DELETE $itemCount items from this chest!"))
        }
        
        // Determine which contents to use based on cross-world setting
        val contentsToLoad = if (mapPiece.worldId != config.worldId) {
            // Cross-world loading: remap map IDs
            val world = player.method_51469()
            remapMapIds(world, mapPiece.chestContents)
        } else {
            // Same world: use original contents
            mapPiece.chestContents
        }
        
        // Load contents into chest (single or double as configured)
        // Note: writeChestContents will clear existing contents before loading
        writeChestContents(chestInventory, contentsToLoad)
        
        source.method_45068(class_2561.method_43470("Loaded map piece '$pieceName' by $author!"))
        return 1
    }
    

    private fun executeSearchMapContents(context: CommandContext<class_2168>): Int {
        val source = context.source
        val query = StringArgumentType.getString(context, "query").lowercase()
        
        // Matching is a case-insensitive substring test on the stored author and piece name. An
        // empty query matches every piece.
        val matchingPieces = mapData.pieces.filter { piece ->
            piece.author.lowercase().contains(query) ||
            piece.pieceName.lowercase().contains(query)
        }
        
        if (matchingPieces.isEmpty()) {
            source.method_45068(class_2561.method_43470("No map pieces found matching '$query'"))
            return 0
        }
        
        source.method_45068(class_2561.method_43470("Found ${matchingPieces.size} map piece(s):"))
        matchingPieces.forEach { piece ->
            source.method_45068(class_2561.method_43470("  - '${piece.pieceName}' by ${piece.author} (${piece.chestContents.size} maps)"))
        }
        
        return 1
    }
    
    /**
     * Returns null for null input, invalid Base64, unreadable NBT or a compound without "map".
     * Errors are logged and never thrown.
     */
    internal fun extractMapIdFromNBT(nbtString: String?): Int? {
        if (nbtString == null) return null

        return try {
            val nbtBytes = Base64.getDecoder().decode(nbtString)
            val nbtCompound = class_2507.method_10629(
                ByteArrayInputStream(nbtBytes),
                class_2505.method_53898()
            )
            nbtCompound?.method_10550("map")?.orElse(null)
        } catch (e: Exception) {
            println("Failed to parse map ID from NBT: ${e.message}")
            null
        }
    }

    /**
     * Verifies that all required .dat files exist for the given map IDs
     * @param world The world to check
     * @param mapIds List of map IDs to verify
     * @param maxRetries Number of verification attempts
     * @param retryDelayMs Delay in milliseconds between retries
     * @return Pair of (allFilesExist: Boolean, missingMapIds: List<Int>)
     */
    internal fun verifyMapDatFilesExist(
        world: class_1937,
        mapIds: List<Int>,
        maxRetries: Int = 3,
        retryDelayMs: Long = 500L
    ): Pair<Boolean, List<Int>> {
        // If the data directory cannot be resolved, every requested ID is reported as missing.
        val worldDataDir = getWorldDataDirectory(world) ?: return Pair(false, mapIds)
        var missingFiles = mapIds.toMutableList()

        // The first attempt checks immediately. Each later attempt sleeps on the calling thread
        // and re-saves only the IDs still missing. With the defaults, the worst-case wait is 2 ×
        // 500 ms = 1 s.
        repeat(maxRetries) { attempt ->
            if (attempt > 0) {
                println("Retry attempt ${attempt + 1} for missing .dat files...")
                Thread.sleep(retryDelayMs)
                // Try forcing a save again
                forceSaveAllMapData(world, missingFiles)
            }

            val currentlyMissing = mutableListOf<Int>()
            missingFiles.forEach { mapId ->
                val datFile = worldDataDir.resolve("map_$mapId.dat")
                // A file that exists but is unreadable or zero bytes long still counts as missing.
                if (!datFile.exists() || !datFile.canRead() || datFile.length() == 0L) {
                    currentlyMissing.add(mapId)
                    println("Missing .dat file: map_${mapId}.dat (exists: ${datFile.exists()}, readable: ${datFile.canRead()}, size: ${datFile.length()})")
                }
            }

            missingFiles = currentlyMissing

            // An empty mapIds list passes on the first attempt. This return exits the whole
            // function, because repeat is inline.
            if (missingFiles.isEmpty()) {
                println("All ${mapIds.size} .dat files verified successfully")
                return Pair(true, emptyList())
            }
        }

        println("Failed to verify ${missingFiles.size} .dat files after $maxRetries attempts: $missingFiles")
        return Pair(false, missingFiles)
    }

    /**
     * Items without NBT, without a "map" key, or whose NBT fails to parse are passed through
     * unchanged. Other stacks keep every field except nbt.
     */
    private fun remapMapIds(world: class_1937, contents: List<ItemStackData>): List<ItemStackData> {
        return contents.map { itemData ->
            if (itemData.nbt == null) return@map itemData

            try {
                val nbtBytes = Base64.getDecoder().decode(itemData.nbt)
                val nbtCompound = class_2507.method_10629(
                    ByteArrayInputStream(nbtBytes),
                    class_2505.method_53898()
                )

                if (nbtCompound?.method_10545("map") == true) {
                    val originalMapId = nbtCompound.method_10550("map").orElse(0)

                    // Try to get next available map ID for destination world
                    val newMapId = getNextAvailableMapId(world, originalMapId)

                    // Create a new compound with the updated map ID
                    val newNbtCompound = class_2487()
                    for (key in nbtCompound.method_10541()) {
                        newNbtCompound.method_10566(key, nbtCompound.method_10580(key))
                    }
                    newNbtCompound.method_10569("map", newMapId)

                    val outputStream = ByteArrayOutputStream()
                    class_2507.method_10634(newNbtCompound, outputStream)
                    val newNbtString = Base64.getEncoder().encodeToString(outputStream.toByteArray())

                    itemData.copy(nbt = newNbtString)
                } else {
                    itemData
                }

            } catch (e: Exception) {
                println("Failed to remap map ID: ${e.message}")
                itemData
            }
        }
    }

    // Backward compatibility overload
    private fun remapMapIds(contents: List<ItemStackData>): List<ItemStackData> {
        // Without world context, pick the first ID not used by any stored piece
        println("WARNING: Using backward-compatible remapMapIds without world context")
        return contents.map { itemData ->
            if (itemData.nbt == null) return@map itemData

            try {
                val nbtBytes = Base64.getDecoder().decode(itemData.nbt)
                val nbtCompound = class_2507.method_10629(
                    ByteArrayInputStream(nbtBytes),
                    class_2505.method_53898()
                )

                if (nbtCompound?.method_10545("map") == true) {
                    val originalMapId = nbtCompound.method_10550("map").orElse(0)

                    // Count up from the original ID until it no longer collides
                    val existingIds = mapData.pieces.flatMap { piece ->
                        piece.chestContents.mapNotNull { extractMapIdFromNBT(it.nbt) }
                    }.toSet()

                    var newMapId = originalMapId
                    while (existingIds.contains(newMapId)) {
                        newMapId++
                    }

                    // Create a new compound with the updated map ID
                    val newNbtCompound = class_2487()
                    for (key in nbtCompound.method_10541()) {
                        newNbtCompound.method_10566(key, nbtCompound.method_10580(key))
                    }
                    newNbtCompound.method_10569("map", newMapId)

                    val outputStream = ByteArrayOutputStream()
                    class_2507.method_10634(newNbtCompound, outputStream)
                    val newNbtString = Base64.getEncoder().encodeToString(outputStream.toByteArray())

                    itemData.copy(nbt = newNbtString)
                } else {
                    itemData
                }

            } catch (e: Exception) {
                println("Failed to remap map ID: ${e.message}")
                itemData
            }
        }
    }

    /**
     * The result is always at least 1. For example, a world highest of 12 and a piece maximum of
     * 15 gives 16.
     */
    private fun getNextAvailableMapId(world: class_1937, originalId: Int): Int {
        // Try to get the last map ID from the world
        val highestWorldId = getLastMapIdInWorld(world)

        // Also check our tracked pieces for any higher IDs
        val pieceIds = mapData.pieces.flatMap { piece ->
            piece.chestContents.mapNotNull { extractMapIdFromNBT(it.nbt) }
        }

        // Use the highest ID from either source and add 1
        val highestId = maxOf(highestWorldId, pieceIds.maxOrNull() ?: 0)
        return highestId + 1
    }

    // Helper function to write a file atomically to prevent corruption
    internal fun atomicWrite(file: File, content: String) {
        // The temp and backup files sit beside the target, so they are named after its absolute
        // path.
        val tempFile = File(file.absolutePath + ".tmp")
        val backupFile = File(file.absolutePath + ".bak")

        try {
            // 1. Back up the existing file, then write to a temporary file
            if (file.exists()) {
                // The backup is taken before anything is written, so an interrupted write can
                // still be rolled back.
                file.copyTo(backupFile, overwrite = true)
            }
            tempFile.writeText(content)

            // 2. Verify the write succeeded
            if (tempFile.length() == 0L) {
                // An empty content string always ends up here, so it can never replace the file.
                throw IllegalStateException("Temp file is empty after write")
            }

            // 3. Replace the original file
            if (!tempFile.renameTo(file)) {
                throw IllegalStateException("Failed to rename temp file to target")
            }

            // 4. Clean up backup on success
            if (backupFile.exists()) {
                backupFile.delete()
            }
        } catch (e: Exception) {
            // Restore from backup if write failed
            if (tempFile.exists()) {
                tempFile.delete()
            }
            // The backup is restored only when the target is gone. If the original still exists,
            // it is kept and the backup file stays on disk.
            if (backupFile.exists() && !file.exists()) {
                backupFile.renameTo(file)
            }
            // Rethrown after cleanup so callers still see the failure.
            throw e
        }
    }
    
}
