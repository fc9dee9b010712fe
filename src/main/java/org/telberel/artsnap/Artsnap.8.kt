package org.telberel.artsnap

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import net.fabricmc.api.ModInitializer
import net.minecraft.class_1937
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2505
import net.minecraft.class_2507
import net.minecraft.class_2561
import net.minecraft.class_3222
import org.slf4j.LoggerFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

class Artsnap : ModInitializer {

    private val logger = LoggerFactory.getLogger("artsnap")
    private lateinit var configFile: File

    companion object {
        const val MOD_ID = "artsnap"
        private const val EXPORT_VERSION = "1.1.0"

        lateinit var config: Config
        lateinit var mapData: MapDataStorage
        internal lateinit var dataDir: File
        private lateinit var mapDataFile: File
        internal lateinit var exportsDir: File
        private lateinit var clonedMapsDir: File
    }

    private data class ClonedDatFile(
        val originalMapId: Int,
        val newMapId: Int,
        val clonedFileName: String,
        val originalDimension: String? = null,
        val sourceFilePath: String? = null
    )

    /**
     * Copies each cloned map file into the world as map_<newId>.dat and rewrites its stored ID.
     * Failures are logged per file and skipped, so it returns true if at least one file merged.
     */
    private fun mergeMapDatFiles(
        world: class_1937,
        clonedFiles: List<ClonedDatFile>,
        idMapping: Map<Int, Int>
    ): Boolean {
        val worldDataDir = getWorldDataDirectory(world) ?: return false
        var successCount = 0
        
        for (datFile in clonedFiles) {
            try {
                // The cloned_maps folder is tried first; export folders are only searched when it
                // lacks the file.
                var sourceFile = clonedMapsDir.resolve(datFile.clonedFileName)
                
                // If not found in cloned_maps, check export directories
                if (!sourceFile.exists()) {
                    // listFiles returns null if exportsDir is missing or unreadable, which is
                    // treated as no candidates.
                    val exportDirCandidates = exportsDir.listFiles { file ->
                        file.isDirectory && file.name.startsWith("artsnap_export")
                    }?.toList() ?: emptyList<File>()
                    
                    // If several export folders hold the same file name, whichever listFiles
                    // returns first is used.
                    val exportSourceFile = exportDirCandidates
                        .map { it.resolve(datFile.clonedFileName) }
                        .firstOrNull { it.exists() }
                    
                    if (exportSourceFile != null) {
                        sourceFile = exportSourceFile
                        println("Found .dat file in export directory: ${exportSourceFile.absolutePath}")
                    }
                }
                
                if (!sourceFile.exists()) {
                    println("Cloned .dat file not found: ${sourceFile.absolutePath}")
                    continue
                }
                
                // Original IDs with no mapping are skipped without a log line.
                val newId = idMapping[datFile.originalMapId] ?: continue
                val targetFile = worldDataDir.resolve("map_${newId}.dat")
                
                // An existing map file with the same new ID is replaced.
                sourceFile.copyTo(targetFile, overwrite = true)
                
                updateMapIdInDatFile(targetFile, newId)
                
                println("Merged ${datFile.clonedFileName} -> map_${newId}.dat")
                successCount++
                
            } catch (e: Exception) {
                println("Failed to merge .dat file ${datFile.clonedFileName}: ${e.message}")
            }
        }
        
        println("Successfully merged $successCount/${clonedFiles.size} .dat files")
        return successCount > 0
    }

    /**
     * Same job as mergeMapDatFiles but with more places to look, and it also returns the merged
     * count. For each file the first existing candidate wins, in the order of the strategies
     * below.
     */
    private fun mergeMapDatFilesEnhanced(
        world: class_1937,
        clonedFiles: List<ClonedDatFile>,
        idMapping: Map<Int, Int>,
        sourceFiles: List<File>
    ): Pair<Boolean, Int> {
        val worldDataDir = getWorldDataDirectory(world)
        if (worldDataDir == null) {
            println("ERROR: Could not get world data directory for .dat file merging")
            return Pair(false, 0)
        }
        
        if (!worldDataDir.exists()) {
            println("Creating world data directory: ${worldDataDir.absolutePath}")
            worldDataDir.mkdirs()
        }
        
        println("Enhanced .dat file merge: ${clonedFiles.size} files to merge into ${worldDataDir.absolutePath}")
        var successCount = 0
        
        for (datFile in clonedFiles) {
            try {
                // Try multiple strategies to find the source file
                var sourceFile: File? = null
                
                // Strategy 1: Use the tracked source file path if available
                if (datFile.sourceFilePath != null) {
                    val directPath = File(datFile.sourceFilePath)
                    if (directPath.exists()) {
                        sourceFile = directPath
                        println("Using tracked source file: ${directPath.absolutePath}")
                    } else {
                        println("Tracked source file not found: ${datFile.sourceFilePath}")
                    }
                }
                
                // Strategy 2: Search the given source files by name
                if (sourceFile == null) {
                    val foundSourceFile = sourceFiles.find { it.name == datFile.clonedFileName }
                    if (foundSourceFile != null) {
                        sourceFile = foundSourceFile
                        println("Found source file in import list: ${foundSourceFile.absolutePath}")
                    }
                }
                
                // Strategy 3: Check cloned_maps directory (fallback)
                if (sourceFile == null) {
                    val clonedMapFile = clonedMapsDir.resolve(datFile.clonedFileName)
                    if (clonedMapFile.exists()) {
                        sourceFile = clonedMapFile
                        println("Found source file in cloned_maps: ${clonedMapFile.absolutePath}")
                    } else {
                        println("Source file not found in cloned_maps: ${clonedMapFile.absolutePath}")
                    }
                }
                
                // Strategy 4: Check all export directories
                if (sourceFile == null || !sourceFile.exists()) {
                    val exportDirCandidates = exportsDir.listFiles { file ->
                        file.isDirectory && (file.name.startsWith("artsnap_export") ||
                                            file.name.matches(Regex("[a-f0-9-]{36}_export_\\d{8}_\\d{6}")))
                    }?.toList() ?: emptyList<File>()
                    
                    val exportSourceFile = exportDirCandidates
                        .map { it.resolve(datFile.clonedFileName) }
                        .firstOrNull { it.exists() }
                    
                    if (exportSourceFile != null) {
                        sourceFile = exportSourceFile
                        println("Found source file in export directory: ${exportSourceFile.absolutePath}")
                    }
                }
                
                if (sourceFile == null || !sourceFile.exists()) {
                    println("ERROR: Source .dat file not found for ${datFile.clonedFileName}")
                    continue
                }
                
                // The mapping is checked only after a source is found, so a file with no mapping
                // is skipped even when its source exists.
                val newMapId = idMapping[datFile.originalMapId]
                if (newMapId == null) {
                    println("ERROR: No ID mapping found for original map ID ${datFile.originalMapId}")
                    continue
                }
                
                val targetFile = worldDataDir.resolve("map_${newMapId}.dat")
                
                println("Copying ${sourceFile.name} (${sourceFile.length()} bytes) -> map_${newMapId}.dat")
                
                sourceFile.copyTo(targetFile, overwrite = true)
                
                // This only confirms the target exists; the size is logged but not compared with
                // the source.
                if (!targetFile.exists()) {
                    println("ERROR: Failed to copy ${sourceFile.name} to ${targetFile.absolutePath}")
                    continue
                }
                
                updateMapIdInDatFile(targetFile, newMapId)
                
                println("Successfully merged ${datFile.clonedFileName} -> map_${newMapId}.dat (${targetFile.length()} bytes)")
                successCount++
                
            } catch (e: Exception) {
                println("ERROR: Failed to merge .dat file ${datFile.clonedFileName}: ${e.message}")
                e.printStackTrace()
            }
        }
        
        println("Enhanced merge complete: $successCount/${clonedFiles.size} .dat files successfully merged")
        return Pair(successCount > 0, successCount)
    }
    
    /**
     * Any exception is only logged, so the caller still counts the copied file as merged even when
     * its stored map ID was not rewritten.
     */
    private fun updateMapIdInDatFile(datFile: File, newMapId: Int) {
        try {
            // Read the .dat file as binary data
            val fileBytes = datFile.readBytes()
            
            // Read the compressed NBT without a size limit
            val nbtCompound = class_2507.method_10629(
                ByteArrayInputStream(fileBytes),
                class_2505.method_53898()
            )
            
            if (nbtCompound != null) {
                // Update the map ID in the NBT data structure
                if (nbtCompound.method_10545("data")) {
                    // This get() throws if "data" is not readable as a compound; the catch below
                    // then leaves the file as copied.
                    val dataCompound = nbtCompound.method_10562("data").get()
                    dataCompound.method_10569("map", newMapId)
                } else {
                    // If no "data" wrapper, put "map" directly (fallback)
                    nbtCompound.method_10569("map", newMapId)
                }
                
                // Write back the updated NBT data
                val outputStream = ByteArrayOutputStream()
                class_2507.method_10634(nbtCompound, outputStream)
                
                datFile.writeBytes(outputStream.toByteArray())
                println("Successfully updated map ID to $newMapId in ${datFile.name}")
            } else {
                println("Failed to read NBT data from ${datFile.name}")
            }
        } catch (e: Exception) {
            println("Failed to update map ID in .dat file ${datFile.name}: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Items whose NBT yields no map ID are dropped, and repeated IDs count once.
     */
    private fun extractMapIdsFromPiece(piece: EnhancedMapPiece): Set<Int> {
        return piece.chestContents.mapNotNull { itemStack ->
            extractMapIdFromNBT(itemStack.nbt)
        }.toSet()
    }
    
    /**
     * Sorting makes the result the same for any set order. For example, {42, 7, 19} with startId
     * 100 gives 7→100, 19→101, 42→102. An empty set gives an empty map.
     */
    private fun assignSequentialIds(originalMapIds: Set<Int>, startId: Int): Map<Int, Int> {
        val mapping = mutableMapOf<Int, Int>()
        var currentId = startId
        
        originalMapIds.sorted().forEach { originalId ->
            mapping[originalId] = currentId
            currentId++
        }
        
        return mapping
    }
    
    private fun remapMapIdInNBT(itemStack: ItemStackData, idMapping: Map<Int, Int>): ItemStackData {
        val originalMapId = extractMapIdFromNBT(itemStack.nbt)
        if (originalMapId == null) return itemStack
        
        // IDs with no mapping keep their original value.
        val newMapId = idMapping[originalMapId] ?: originalMapId
        // The same instance is returned unchanged when no remap is needed.
        if (newMapId == originalMapId) return itemStack
        
        val updatedNBT = updateMapIdInNbtString(itemStack.nbt, newMapId)
        
        return itemStack.copy(nbt = updatedNBT)
    }
    
    /**
     * The string is Base64 of the NBT bytes. Only a top-level "map" key is replaced. Null,
     * undecodable input, or input without that key comes back unchanged.
     */
    private fun updateMapIdInNbtString(nbtString: String?, newMapId: Int): String? {
        if (nbtString == null) return null
        return try {
            val decodedBytes = Base64.getDecoder().decode(nbtString)
            val nbtCompound = class_2507.method_10629(ByteArrayInputStream(decodedBytes), class_2505.method_53898())
            
            if (nbtCompound != null && nbtCompound.method_10545("map")) {
                nbtCompound.method_10569("map", newMapId)
                
                val outputStream = ByteArrayOutputStream()
                class_2507.method_10634(nbtCompound, outputStream)
                java.util.Base64.getEncoder().encodeToString(outputStream.toByteArray())
            } else {
                nbtString
            }
        } catch (e: Exception) {
            println("Failed to update map ID in NBT string: ${e.message}")
            nbtString
        }
    }

    private fun registerSaveMapContentsCommand(dispatcher: CommandDispatcher<class_2168>) {
        // StringArgumentType.string() accepts one word or a quoted phrase, so names with spaces
        // must be quoted.
        val command = class_2170.method_9247("savemapcontents")
            .then(class_2170.method_9244("author", StringArgumentType.string())
                .then(class_2170.method_9244("piece_name", StringArgumentType.string())
                    .executes { ctx -> executeSaveMapContents(ctx) }))
        
        dispatcher.register(command)
    }

    private fun registerLoadMapContentsCommand(dispatcher: CommandDispatcher<class_2168>) {
        val command = class_2170.method_9247("loadmapcontents")
            .then(class_2170.method_9244("author", StringArgumentType.string())
                .then(class_2170.method_9244("piece_name", StringArgumentType.string())
                    .executes { ctx -> executeLoadMapContents(ctx, force = false) }
                    .then(class_2170.method_9247("--force")
                        .executes { ctx -> executeLoadMapContents(ctx, force = true) })))
        
        dispatcher.register(command)
    }

    private fun registerSearchMapContentsCommand(dispatcher: CommandDispatcher<class_2168>) {
        val command = class_2170.method_9247("searchmaps")
            .then(class_2170.method_9244("query", StringArgumentType.string())
                .executes { ctx -> executeSearchMapContents(ctx) })
        
        dispatcher.register(command)
    }

    private fun executeSaveMapContents(context: CommandContext<class_2168>): Int {
        val source = context.source
        // Returns 0 when there is no player behind the source, for example when the command is run
        // from the console.
        val player: class_3222 = source.method_44023() ?: return 0
        val author = StringArgumentType.getString(context, "author")
        val pieceName = StringArgumentType.getString(context, "piece_name")

        val chestInventory = findChestInventoryLookingAt(player)
        if (chestInventory == null) {
            player.method_64398(
                class_2561.method_43470("§cYou must be looking at a chest to save map contents!")
            )
            return 0
        }

        val mapContents = readChestContents(chestInventory)
        if (mapContents.isEmpty()) {
            source.method_45068(
                class_2561.method_43470("The chest must contain at least one filled map!")
            )
            return 0
        }

        // Collect the distinct map IDs found in the chest
        val allMapIds = mapContents.mapNotNull { itemStack ->
            extractMapIdFromNBT(itemStack.nbt)
        }.distinct()
        
        // The primary ID is the first map found in the chest. It is 0 when no item yields an ID.
        val primaryMapId = allMapIds.firstOrNull()
        val mapPiece = MapPiece(
            author = author,
            name = pieceName,
            primaryMapId = primaryMapId ?: 0,
            allMapIds = allMapIds,
            sourceWorldId = config.worldId,
            chestContents = mapContents,
            originalAuthor = author,
            isDoubleChest = chestInventory.isDoubleChest()
        )
        
        // The piece is added even if one with the same author and name already exists.
        mapData.pieces.add(mapPiece)
        saveMapData()

        source.method_45068(
            class_2561.method_43470("Saved map piece '$pieceName' by $author with ${mapContents.size} maps!")
        )
        // Brigadier treats 1 as success here; every failure path above returns 0.
        return 1
    }

}
