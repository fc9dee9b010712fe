package org.telberel.artsnap

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import net.fabricmc.api.ModInitializer
import net.minecraft.class_1937
import net.minecraft.class_3222

class Artsnap : ModInitializer {

    // Creates export requests, stages map files into a piece folder, and finalizes a packaged export.
    object ExportManager {

        fun createExportRequest(player: class_3222, type: ExportType): String {
            val requestId = UUID.randomUUID().toString()

            // Create staging directory for this request
            val requestStagingDir = stagingDir.resolve(requestId)
            // The random UUID keeps each request's staging directory separate, and finalizeExport
            // and cleanup rely on that directory name.
            if (!requestStagingDir.exists()) {
                requestStagingDir.mkdirs()
            }

            val request = ExportRequest(
                requestId = requestId,
                requestingPlayer = player.method_5845(),
                worldId = player.method_51469().method_27983().method_29177().toString(),
                exportType = type
            )

            // Save request metadata
            val metadataFile = requestStagingDir.resolve("metadata.json")
            // finalizeExport reads this file back, so it must be written before any piece is
            // added.
            metadataFile.writeText(Artsnap.GSON.toJson(request))

            println("Created export request: $requestId for player: ${player.method_5477().string}")
            return requestId
        }

        fun addToExport(requestId: String, piece: MapPiece, world: class_1937): List<String> {
            val requestStagingDir = stagingDir.resolve(requestId)
            val pieceStagingDir = requestStagingDir.resolve("pieces/${piece.id}")

            // Create piece staging directory
            pieceStagingDir.mkdirs()

            val artsnap = Artsnap()
            // distinct() makes sure a map that appears in several chest items is saved, verified
            // and copied only once.
            val mapIds = piece.chestContents.mapNotNull {
                artsnap.extractMapIdFromNBT(it.nbt)
            }.distinct()

            val copiedFiles = mutableListOf<String>()

            if (mapIds.isEmpty()) {
                println("No map IDs found in piece: ${piece.pieceName}")
            } else {
                println("Preparing to export ${mapIds.size} map files for piece: ${piece.pieceName}")

                // Force save all map data to ensure .dat files exist
                artsnap.forceSaveAllMapData(world, mapIds)

                // Verify all .dat files exist
                println("Verifying .dat files exist before export...")
                // If any file fails verification, the whole piece is rejected before anything is
                // copied or piece.json is written.
                val (allFilesExist, missingFiles) = artsnap.verifyMapDatFilesExist(world, mapIds, 3, 1000)
                if (!allFilesExist) {
                    println("Failed to verify ${missingFiles.size} .dat files for export: $missingFiles")
                    throw IllegalStateException("Cannot export piece '${piece.pieceName}' - missing .dat files: $missingFiles")
                }
                println("All ${mapIds.size} .dat files verified, proceeding with export...")
            }

            // Copy each .dat file to staging directory
            mapIds.forEach { mapId ->
                val sourceFile = artsnap.getWorldDataDirectory(world)?.resolve("map_$mapId.dat")
                // Empty or unreadable sources are logged and skipped instead of failing, so the
                // returned list can be shorter than mapIds.
                if (sourceFile != null && sourceFile.exists() && sourceFile.canRead() && sourceFile.length() > 0) {
                    val targetFile = pieceStagingDir.resolve("maps/map_$mapId.dat")
                    targetFile.parentFile.mkdirs()

                    try {
                        sourceFile.copyTo(targetFile, overwrite = true)

                        // Verify the copy was successful
                        if (targetFile.exists() && targetFile.length() == sourceFile.length()) {
                            copiedFiles.add("maps/map_$mapId.dat")
                            println("Successfully staged map file: map_$mapId.dat (${targetFile.length()} bytes) for piece: ${piece.pieceName}")
                        } else {
                            println("Failed to verify copied map file: map_$mapId.dat")
                        }
                    } catch (e: Exception) {
                        println("Failed to stage map file map_$mapId.dat: ${e.message}")
                        e.printStackTrace()
                    }
                } else {
                    println("Source map file not found or invalid: map_$mapId.dat (exists: ${sourceFile?.exists()}, readable: ${sourceFile?.canRead()}, size: ${sourceFile?.length()})")
                }
            }

            // Save enhanced piece metadata
            val enhancedPiece = EnhancedMapPiece(
                id = piece.id,
                author = piece.author,
                authorName = artsnap.uuidToUsername(piece.author, world.method_8503(), piece.authorName),
                pieceName = piece.pieceName,
                originalMapId = piece.originalMapId,
                worldId = piece.worldId,
                savedAt = piece.savedAt,
                chestContents = piece.chestContents,
                clonedDatFiles = emptyList() // Populated in finalizeExport
            )

            val pieceFile = pieceStagingDir.resolve("piece.json")
            // piece.json is written even when some maps failed to stage. finalizeExport uses its
            // presence to decide whether the piece is included.
            pieceFile.writeText(Artsnap.GSON.toJson(enhancedPiece))

            println("Export staging complete for piece '${piece.pieceName}': ${copiedFiles.size}/${mapIds.size} files staged")
            return copiedFiles
        }

        fun finalizeExport(requestId: String): File? {
            val requestStagingDir = stagingDir.resolve(requestId)
            val artsnap = Artsnap()

            // Create final export directory with timestamp
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val exportDirName = "${requestId}_export_$timestamp"
            val exportDir = exportsDir.resolve(exportDirName)

            try {
                // Create final export directory
                exportDir.mkdirs()

                // Read request metadata
                val metadataFile = requestStagingDir.resolve("metadata.json")
                // A missing or unreadable metadata.json throws here, and the outer catch turns it
                // into a null return.
                val request = Artsnap.GSON.fromJson(metadataFile.readText(), ExportRequest::class.java)

                // Process pieces and place their .dat files at the root of the export directory
                val piecesDir = requestStagingDir.resolve("pieces")
                val enhancedPieces = mutableListOf<EnhancedMapPiece>()
                val allDatFiles = mutableListOf<PackagedDatFile>()

                if (piecesDir.exists()) {
                    piecesDir.listFiles { file -> file.isDirectory }?.forEach { pieceDir ->
                        val pieceFile = pieceDir.resolve("piece.json")
                        if (pieceFile.exists()) {
                            val piece = Artsnap.GSON.fromJson(pieceFile.readText(), EnhancedMapPiece::class.java)

                            // Copy this piece's staged .dat files into the export directory
                            val mapsDir = pieceDir.resolve("maps")
                            val pieceDatFiles = mutableListOf<String>()

                            // listFiles returns null when "maps" is absent, so a piece with no
                            // staged maps is still exported, with an empty clonedDatFiles list.
                            mapsDir.listFiles { file -> file.name.endsWith(".dat") }?.forEach { datFile ->
                                // Use the original map ID from the filename
                                val originalMapId = datFile.name.removePrefix("map_").removeSuffix(".dat").toIntOrNull()
                                if (originalMapId != null) {
                                    // Prefixing the request and piece IDs keeps names unique when
                                    // several pieces in one request use the same map ID.
                                    val fileName = "${requestId}_piece_${piece.id}_map_${originalMapId}.dat"
                                    val exportedFile = exportDir.resolve(fileName)

                                    datFile.copyTo(exportedFile, overwrite = true)

                                    pieceDatFiles.add(fileName)

                                    // Calculate checksum for integrity
                                    val checksum = calculateChecksum(exportedFile)
                                    // The checksum is taken from the exported copy, not the staged
                                    // file, so it matches what ships in the package.
                                    allDatFiles.add(PackagedDatFile(
                                        fileName = fileName,
                                        originalMapId = originalMapId,
                                        sourcePieceId = piece.id,
                                        fileSize = exportedFile.length(),
                                        checksum = checksum
                                    ))
                                }
                            }

                            // Update piece with cloned .dat files info using the actual cloned filenames
                            val updatedPiece = piece.copy(
                                clonedDatFiles = allDatFiles.filter { it.sourcePieceId == piece.id }.map { datFile ->
                                    ClonedDatFile(
                                        originalMapId = datFile.originalMapId,
                                        clonedFileName = datFile.fileName,
                                        sourceWorldId = request.worldId
                                    )
                                }
                            )
                            enhancedPieces.add(updatedPiece)
                        }
                    }
                }

                // Create export metadata
                val exportMetadata = ExportMetadata(
                    requestingPlayer = request.requestingPlayer,
                    worldId = request.worldId,
                    totalPieces = enhancedPieces.size,
                    notes = "Export of ${request.exportType} - Request $requestId"
                )

                // Create the packaged export structure
                val packagedPieces = enhancedPieces.map { piece ->
                    PackagedPiece(
                        mapPiece = piece,
                        clonedDatFilePaths = piece.clonedDatFiles.map { it.clonedFileName }
                    )
                }

                val exportPackage = ExportPackage(
                    packageId = requestId,
                    exportRequest = request,
                    pieces = packagedPieces,
                    datFiles = allDatFiles
                )

                // Save both export.json (full data) and manifest.json (package structure)
                val exportData = EnhancedExportData(
                    metadata = exportMetadata,
                    mapPieces = enhancedPieces
                )
                // The JSON files are written atomically, but the .dat copies before them are not.
                val exportJson = exportDir.resolve("export.json")
                artsnap.atomicWrite(exportJson, Artsnap.GSON.toJson(exportData))

                // Save manifest.json
                val manifestFile = exportDir.resolve("manifest.json")
                artsnap.atomicWrite(manifestFile, Artsnap.GSON.toJson(exportPackage))

                println("Finalized export: $exportDirName with ${enhancedPieces.size} pieces and ${allDatFiles.size} dat files")

                // Only clean up staging directory on successful completion
                try {
                    // This runs only after both JSON files are written, so a failed finalize never
                    // loses the staged input.
                    requestStagingDir.deleteRecursively()
                    println("Cleaned up staging directory: $requestId")
                } catch (e: Exception) {
                    println("Failed to clean up staging directory $requestId: ${e.message}")
                    // Don't fail the export for cleanup issues
                }

                return exportDir

            } catch (e: Exception) {
                println("Failed to finalize export $requestId: ${e.message}")
                e.printStackTrace()

                // Clean up partial export directory on failure
                try {
                    exportDir.deleteRecursively()
                } catch (cleanupException: Exception) {
                    println("Failed to clean up failed export directory: ${cleanupException.message}")
                }

                return null
            }
        }

        /**
         * Reads the whole file into memory. On any read failure it returns "unknown" instead of
         * null, so callers always get a string.
         */
        private fun calculateChecksum(file: File): String? {
            return try {
                val bytes = file.readBytes()
                val digest = MessageDigest.getInstance("MD5")
                val hash = digest.digest(bytes)
                // Each signed byte is formatted as two lowercase hex digits, e.g. -1 becomes "ff",
                // giving a 32-character MD5 string.
                hash.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                println("Failed to calculate checksum for ${file.name}: ${e.message}")
                "unknown"
            }
        }


        // Cleanup method for failed exports
        fun cleanupFailedExports() {
            try {
                // Clean up old staging directories (older than 24 hours)
                if (stagingDir.exists()) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an Int before being
                    // subtracted from the Long clock.
                    val cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000) // 24 hours ago
                    // Age is judged by the request directory's own modification time, not by the
                    // files inside it.
                    val oldStagingDirs = stagingDir.listFiles { file ->
                        file.isDirectory && file.lastModified() < cutoffTime
                    } ?: emptyArray()

                    oldStagingDirs.forEach { stagingDirToClean ->
                        try {
                            stagingDirToClean.deleteRecursively()
                            println("Cleaned up old staging directory: ${stagingDirToClean.name}")
                        } catch (e: Exception) {
                            println("Failed to clean up staging directory ${stagingDirToClean.name}: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                println("Error during staging cleanup: ${e.message}")
            }
        }
    }

}
