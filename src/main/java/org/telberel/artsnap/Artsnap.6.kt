package org.telberel.artsnap

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import net.fabricmc.api.ModInitializer
import net.minecraft.class_2168
import net.minecraft.class_2561

/**
 * Entry point for the mod's import command. An import copies exported pieces into this world's map
 * data, renumbers their map IDs after the highest ID in use, merges their .dat files, and then
 * moves the map counter.
 */
class Artsnap : ModInitializer {
    private fun executeImport(context: CommandContext<class_2168>): Int {
        val source = context.source
        // Only a player can run this. Other command sources get 0 with no message.
        val player = source.method_44023() ?: return 0
        val filename = StringArgumentType.getString(context, "filename")

        // Build the full path
        val importFile = if (filename.endsWith(".json")) {
            exportsDir.resolve(filename)
        } else {
            exportsDir.resolve(filename).resolve("export.json")
        }

        if (!exportsDir.exists()) {
            player.method_64398(class_2561.method_43470("§cExports directory not found!"))
            return 0
        }

        // Both paths are made canonical before comparing, which resolves ".." and symlinks. A name
        // like "../other/x.json" that ends up outside the exports directory gets the same
        // not-found reply as a file that doesn't exist.
        if (!isInsideExportsDir(importFile)) {
            player.method_64398(class_2561.method_43470("§cImport file '$filename' not found in exports directory!"))
            return 0
        }

        if (!importFile.exists()) {
            player.method_64398(class_2561.method_43470("§cImport file '$filename' not found in exports directory!"))
            player.method_64398(class_2561.method_43470("§7Available exports:"))

            // At most five entries are listed. The "... and more" line appears whenever five are
            // shown, even if there are exactly five.
            val availableExports = exportsDir.listFiles()?.take(5) ?: emptyList()
            availableExports.forEach { file ->
                val displayName = if (file.isDirectory) "${file.name}/" else file.name
                player.method_64398(class_2561.method_43470("§7  - $displayName"))
            }

            if (availableExports.size >= 5) {
                player.method_64398(class_2561.method_43470("§7  ... and more"))
            }

            return 0
        }

        return try {
            val json = importFile.readText()
            // Gson returns null for empty or whitespace-only input, which is handled below.
            // Malformed JSON throws and is reported by the outer catch.
            val exportData = GSON.fromJson(json, EnhancedExportData::class.java)

            if (exportData == null) {
                player.method_64398(class_2561.method_43470("§cInvalid export file format!"))
                return 0
            }

            // Get CURRENT world data
            val world = player.method_51469()
            // Loaded before the duplicate check below, which reads mapData.pieces.
            loadWorldData(world)

            // Track the current world
            val currentWorldId = world.method_27983().method_29177().toString()

            // Save current world state
            player.method_64398(class_2561.method_43470("§7Saving world state before import analysis..."))
            // Done before getLastMapIdInWorld and getIdcountsMapCounter so they read the saved
            // state.
            world.method_8503()?.method_3723(true, true, true)

            // Get current map IDs
            val lastFileId = getLastMapIdInWorld(world)
            val idcountsCounter = getIdcountsMapCounter(world)
            val highestId = maxOf(lastFileId, idcountsCounter)
            // The next free ID is one past the larger of the two sources. For example, a last file
            // ID of 41 and a counter of 39 give 42. When both are 0, numbering starts at 0 itself.
            var nextAvailableId = if (highestId == 0) 0 else highestId + 1

            // Show import information
            player.method_64398(class_2561.method_43470("§6=== Import Analysis ==="))
            player.method_64398(class_2561.method_43470("§7Last map file ID: §e$lastFileId"))
            player.method_64398(class_2561.method_43470("§7Current idcounts.dat counter: §e$idcountsCounter"))
            player.method_64398(class_2561.method_43470("§7Starting import from ID: §a$nextAvailableId"))
            player.method_64398(class_2561.method_43470("§7Note: Map counter will be updated after successful import"))

            // Process pieces - skip if same author and same name exists
            val importedPieces = mutableListOf<MapPiece>()
            val skippedPieces = mutableListOf<String>()

            // First: Collect all pieces to import and their map IDs
            val allPiecesToImport = mutableListOf<EnhancedMapPiece>()
            // A set, so a map ID shared by several pieces gets exactly one new ID across the whole
            // import.
            val allMapIdsFromAllPieces = mutableSetOf<Int>()

            for (enhancedPiece in exportData.pieces) {
                // A piece counts as already present when both its name and its author's username
                // match, ignoring case. The stored author is resolved to a username for the
                // comparison.
                val existingPiece = mapData.pieces.find {
                    it.pieceName.equals(enhancedPiece.pieceName, ignoreCase = true) &&
                            uuidToUsername(it.author, player.method_51469().method_8503()).equals(enhancedPiece.authorUsername, ignoreCase = true)
                }

                if (existingPiece != null) {
                    skippedPieces.add("${enhancedPiece.pieceName} by ${enhancedPiece.authorUsername}")
                    continue
                }

                val pieceMapIds = extractMapIdsFromPiece(enhancedPiece)
                allMapIdsFromAllPieces.addAll(pieceMapIds)
                allPiecesToImport.add(enhancedPiece)
            }

            // Global ID assignment - CONTINUE sequential numbering
            val allIdMappings = assignSequentialIds(allMapIdsFromAllPieces, nextAvailableId)
            val totalMapsImported = allMapIdsFromAllPieces.size
            nextAvailableId += totalMapsImported // Update next available ID

            player.method_64398(class_2561.method_43470("§7Global ID assignment: $totalMapsImported maps total"))
            // Shows at most ten pairs, with "..." when there are more.
            player.method_64398(class_2561.method_43470("§7ID mapping sample: ${allIdMappings.entries.take(10).joinToString(", ") { "${it.key}->${it.value}" }}${if (allIdMappings.size > 10) "..." else ""}"))

            // Second: Process each piece and update NBT with new map IDs
            for (enhancedPiece in allPiecesToImport) {
                val pieceMapIds = extractMapIdsFromPiece(enhancedPiece)

                // Create mapping specific to this piece
                val pieceIdMapping = pieceMapIds.associateWith { originalId ->
                    allIdMappings[originalId] ?: originalId
                }

                // Update chest contents with remapped IDs
                val updatedChestContents = enhancedPiece.chestContents.map { itemData ->
                    remapMapIdInNBT(itemData, pieceIdMapping)
                }

                val importedPiece = MapPiece(
                    id = enhancedPiece.id,
                    author = enhancedPiece.author,
                    pieceName = enhancedPiece.pieceName,
                    originalMapId = pieceIdMapping[enhancedPiece.originalMapId] ?: enhancedPiece.originalMapId,
                    mapIds = pieceMapIds.map { pieceIdMapping[it] ?: it }.distinct(), // Store pieces' new IDs
                    worldId = currentWorldId,
                    savedAt = enhancedPiece.savedAt,
                    chestContents = updatedChestContents,
                    isImported = true,
                    sourceWorldId = enhancedPiece.sourceWorldId,
                    authorName = enhancedPiece.authorUsername,
                    pieceIdMapping = pieceIdMapping, // Store the mapping ONLY for this piece
                    wasDoubleChest = enhancedPiece.wasDoubleChest
                )

                mapData.pieces.add(importedPiece)
                importedPieces.add(importedPiece)

                // Show which IDs were assigned to this piece
                val pieceInfo = pieceMapIds.joinToString(", ") {
                    val newId = pieceIdMapping[it] ?: it
                    "$it->$newId"
                }
                player.method_64398(class_2561.method_43470("§7Piece '${enhancedPiece.pieceName}': IDs $pieceInfo"))
            }

            // Find and merge .dat files from the export directory
            val importDir = importFile.parentFile
            if (importDir != null && importDir.exists()) {
                // Look for .dat files everywhere - both in root and maps subdirectory
                val datFiles = mutableListOf<File>()

                // Check root directory
                importDir.listFiles { file ->
                    file.isFile && file.name.endsWith(".dat")
                }?.let { datFiles.addAll(it) }

                // Also check maps subdirectory for compatibility if it exists
                val mapsDir = importDir.resolve("maps")
                if (mapsDir.exists() && mapsDir.isDirectory) {
                    mapsDir.listFiles { file ->
                        file.isFile && file.name.endsWith(".dat")
                    }?.let { datFiles.addAll(it) }
                }

                // Also check one level up
                val parentDir = importDir.parentFile
                if (parentDir != null && parentDir.exists()) {
                    parentDir.listFiles { file ->
                        file.isFile && file.name.endsWith(".dat")
                    }?.let { datFiles.addAll(it) }
                }

                if (datFiles.isNotEmpty()) {
                    player.method_64398(class_2561.method_43470("§7Found ${datFiles.size} .dat files to merge"))
                    datFiles.forEach { file ->
                        player.method_64398(class_2561.method_43470("§7  - ${file.name} (${file.length()} bytes)"))
                    }

                    // Convert .dat files to ClonedDatFile format
                    val clonedFilesFromExport = datFiles.mapNotNull { file ->
                        // Enhanced filename parsing to handle different export formats
                        val filename = file.nameWithoutExtension

                        // Handle formats like: UUID_piece_name_map_123.dat or artsnap_name_map_123.dat or map_123.dat
                        val uuidRegex = Regex("""([a-f0-9-]{36})_piece_(.+)_map_(\d+)""")
                        val artsnapRegex = Regex("""artsnap_(.+)_map_(\d+)""")
                        val simpleRegex = Regex("""map_(\d+)""")

                        var pieceName: String? = null
                        var oldMapId: Int? = null

                        // Try different regex patterns
                        var match = uuidRegex.find(filename)
                        if (match != null) {
                            pieceName = match.groupValues[2]
                            oldMapId = match.groupValues[3].toInt()
                        } else {
                            match = artsnapRegex.find(filename)
                            if (match != null) {
                                pieceName = match.groupValues[1]
                                oldMapId = match.groupValues[2].toInt()
                            } else {
                                match = simpleRegex.find(filename)
                                if (match != null) {
                                    oldMapId = match.groupValues[1].toInt()
                                    pieceName = "unknown"
                                }
                            }
                        }

                        // A file whose old ID has no mapping is dropped, for example one belonging
                        // to a piece skipped as a duplicate.
                        if (oldMapId != null) {
                            val newId = allIdMappings[oldMapId]
                            if (newId == null) {
                                System.out.println("WARNING: No ID mapping found for original map ID $oldMapId from file ${file.name}")
                                null
                            } else {
                                ClonedDatFile(
                                    originalMapId = oldMapId,
                                    clonedFileName = file.name,
                                    sourceWorldId = exportData.metadata.sourceWorldId,
                                    sourceFilePath = file.absolutePath
                                )
                            }
                        } else {
                            System.out.println("Could not parse .dat filename: ${file.name}")
                            null
                        }
                    }

                    // Pass all remapped IDs for verification
                    val enhancedClonedFiles = clonedFilesFromExport
                    val targetMapIds = allIdMappings.values.toList()

                    player.method_64398(class_2561.method_43470("§7Verifying target map IDs before merge: $targetMapIds"))

                    // Verify all source .dat files exist before attempting merge
                    val missingSourceFiles = enhancedClonedFiles.filter { clonedFile ->
                        val sourceFile = File(clonedFile.sourceFilePath ?: clonedMapsDir.resolve("${clonedFile.clonedFileName}").absolutePath)
                        // An empty file is treated the same as a missing or unreadable one.
                        val exists = sourceFile.exists() && sourceFile.canRead() && sourceFile.length() > 0
                        if (!exists) {
                            player.method_64398(class_2561.method_43470("§cMissing source file: ${clonedFile.clonedFileName} at ${sourceFile.absolutePath}"))
                        }
                        !exists
                    }

                    // Stops before any merge, before saveWorldData and before the counter update.
                    if (missingSourceFiles.isNotEmpty()) {
                        player.method_64398(class_2561.method_43470("§cCannot proceed - ${missingSourceFiles.size} source .dat files are missing or corrupted:"))
                        missingSourceFiles.forEach { file ->
                            player.method_64398(class_2561.method_43470("§7  - ${file.clonedFileName}"))
                        }
                        return 0
                    }

                    player.method_64398(class_2561.method_43470("§7All ${enhancedClonedFiles.size} .dat files verified for merge"))
                    player.method_64398(class_2561.method_43470("§7Starting merge of ${enhancedClonedFiles.size} .dat files..."))

                    // first is the overall success flag and second is the count of files merged.
                    val mergeSuccess = mergeMapDatFilesEnhanced(world, enhancedClonedFiles, allIdMappings, datFiles)

                        if (!mergeSuccess.first) {
                        player.method_64398(class_2561.method_43470("§cFailed to merge .dat files (${mergeSuccess.second}/${enhancedClonedFiles.size} successful)"))
                        player.method_64398(class_2561.method_43470("§7Map counter will not be updated due to merge failure"))
                        // The counter update is skipped here so idcounts.dat is not advanced past
                        // maps that were never written.
                        return 0
                    } else {
                        player.method_64398(class_2561.method_43470("§aSuccessfully merged ${mergeSuccess.second} .dat files"))

                        // Verify all merged .dat files can be accessed
                        val verificationResult = verifyMapDatFilesExist(world, targetMapIds)
                        // A failed check only warns. The import still counts as successful.
                        if (verificationResult.first) {
                            player.method_64398(class_2561.method_43470("§aAll merged .dat files verified successfully"))
                        } else {
                            player.method_64398(class_2561.method_43470("§eWarning: ${verificationResult.second.size} merged .dat files could not be verified: ${verificationResult.second}"))
                        }
                    }
                } else {
                    player.method_64398(class_2561.method_43470("§eNo .dat files found in export directory"))
                }
            } else {
                player.method_64398(class_2561.method_43470("§eExport directory not found"))
            }

            saveWorldData(world)

            // exportedAt is read as epoch milliseconds and shown in the JVM's default time zone.
            val importTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(exportData.metadata.exportedAt))
            player.method_64398(class_2561.method_43470(""))
            player.method_64398(class_2561.method_43470("§6=== Import Results ==="))
            player.method_64398(class_2561.method_43470("§aSuccessfully imported ${importedPieces.size} map pieces"))
            player.method_64398(class_2561.method_43470("§7Exported by: ${exportData.metadata.exportedBy} on $importTime"))
            player.method_64398(class_2561.method_43470("§7Source world: ${exportData.metadata.sourceWorldId}"))
            player.method_64398(class_2561.method_43470("§7Total ID mappings: §e${allIdMappings.size}"))

            if (skippedPieces.isNotEmpty()) {
                player.method_64398(class_2561.method_43470("§eSkipped ${skippedPieces.size} pieces due to conflicts:"))
                skippedPieces.forEach {
                    player.method_64398(class_2561.method_43470("§7  - $it"))
                }
            }

            if (importedPieces.isNotEmpty()) {
                player.method_64398(class_2561.method_43470("§aImported pieces:"))
                importedPieces.forEach { piece ->
                    val authorName = uuidToUsername(piece.author, player.method_51469().method_8503(), piece.authorName)
                    val importTag = if (piece.isImported) "§e[IMPORT]" else ""
                    player.method_64398(class_2561.method_43470("§7  - ${piece.pieceName} by $authorName $importTag (${piece.chestContents.size} maps)"))
                }
            }

            // Update the map counter after the merge
            if (allIdMappings.isNotEmpty()) {
                val highestImportedId = allIdMappings.values.maxOrNull() ?: 0
                // The counter is set to the highest new ID itself, not one past it. Mappings
                // ending at 44 give 44.
                val newCounter = highestImportedId

                player.method_64398(class_2561.method_43470(""))
                player.method_64398(class_2561.method_43470("§6=== Server Integration ==="))
                player.method_64398(class_2561.method_43470("§7Updating map counter after successful import..."))

                // Get current counter for comparison
                val currentIdcounts = getIdcountsMapCounter(world)
                player.method_64398(class_2561.method_43470("§7Current idcounts.dat counter: §e$currentIdcounts"))
                player.method_64398(class_2561.method_43470("§7New counter will be set to: §e$newCounter"))

                // A failed update leaves the imported pieces and merged files in place and only
                // warns.
                val updateSuccess = updateIdcountsDat(world, newCounter)

                if (updateSuccess) {
                    player.method_64398(class_2561.method_43470("§aSuccessfully updated map counter to: §e$newCounter"))

                    // Force server reload of map data
                    player.method_64398(class_2561.method_43470("§7Reloading server map data..."))
                    reloadServerMapData(player.method_51469().method_8503())
                    player.method_64398(class_2561.method_43470("§aServer map data reloaded"))

                    // Verify the imported maps are accessible
                    player.method_64398(class_2561.method_43470("§7Verifying imported maps are accessible..."))
                    // Counts one true per ID that checks out. The total is compared against the
                    // number of mappings.
                    val verificationResults = verifyImportedMaps(world, allIdMappings.values.toList())
                    val verifiedCount = verificationResults.count { it }
                    player.method_64398(class_2561.method_43470("§7Maps verified: §a$verifiedCount/${allIdMappings.size}"))

                    if (verifiedCount < allIdMappings.size) {
                        player.method_64398(class_2561.method_43470("§eSome maps may not be accessible immediately"))
                    }
                } else {
                    player.method_64398(class_2561.method_43470("§cFailed to update idcounts.dat - future maps may be overwritten!"))
                    player.method_64398(class_2561.method_43470("§7Imported maps should still work, but map ID allocation may be inconsistent"))
                }
            }

            // Brigadier treats 1 as success. Every failure path returns 0.
            1
        } catch (e: Exception) {
            player.method_64398(class_2561.method_43470("§cFailed to import: ${e.message}"))
            println("Import error: ${e.message}")
            e.printStackTrace()
            0
        }
    }

    private fun isInsideExportsDir(file: File): Boolean {
        // Path.startsWith compares whole name elements, so a sibling directory such as "exports2"
        // does not count as inside "exports".
        val base = exportsDir.canonicalFile.toPath()
        return file.canonicalFile.toPath().startsWith(base)
    }

    /**
     * These lateinit fields must be assigned before any command runs. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()

        // World data storage
        private lateinit var mapData: MapDataStorage

        // Directories
        internal lateinit var exportsDir: File
        private lateinit var clonedMapsDir: File
    }
}
