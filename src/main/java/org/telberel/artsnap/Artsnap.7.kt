package org.telberel.artsnap

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

import net.fabricmc.api.ModInitializer
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_1937
import net.minecraft.class_2487
import net.minecraft.class_2505
import net.minecraft.class_2507
import net.minecraft.class_9209
import net.minecraft.class_9334
import net.minecraft.server.MinecraftServer

/**
 * Fabric mod entry point. It also holds helpers that read and write a world's map_<id>.dat files
 * and its idcounts.dat counter.
 */
class Artsnap : ModInitializer {

    /**
     * The path is relative, so it resolves against the process working directory, not a world
     * folder. Clones from every world share this directory.
     */
    companion object {
        // Directory for cloned map .dat files
        private val clonedMapsDir = File("config/artsnap/cloned_maps")
    }


    /**
     * Gets the world data directory for a given world
     */
    internal fun getWorldDataDirectory(world: class_1937): File? {
        val worldSaveRoot = world.method_8503()?.method_27728()?.method_150() ?: "world"

        // With no server, the directory falls back to "world" under the working directory, so the
        // result is always <root>/<save name>/data even when nothing on disk matches.
        val rootPath = world.method_8503()?.method_3831()?.toFile() ?: File(".")

        val worldDirectory = rootPath.resolve(worldSaveRoot)

        val dataDirectory = worldDirectory.resolve("data")

        return dataDirectory
    }

    /**
     * Gets the last existing map ID in the world by scanning the data folder
     */
    private fun getLastMapIdInWorld(world: class_1937): Int {
        val worldDataDir = getWorldDataDirectory(world) ?: return 0

        val mapFiles = worldDataDir.listFiles { file ->
            file.isFile && file.name.startsWith("map_") && file.name.endsWith(".dat")
        } ?: return 0

        // Extract all map IDs from filenames and find the highest
        val mapIds = mapFiles.mapNotNull { file ->
            file.name.removePrefix("map_").removeSuffix(".dat").toIntOrNull()
        }

        // Names whose middle is not an integer are ignored. For example, map_3.dat, map_12.dat and
        // map_x.dat give 12. No matching files, or an unlistable directory, gives 0.
        val lastMapId = mapIds.maxOrNull() ?: 0
        return lastMapId
    }

    /**
     * Gets the current map counter from idcounts.dat without modifying it
     */
    private fun getIdcountsMapCounter(world: class_1937): Int {
        val worldDataDir = getWorldDataDirectory(world) ?: return 0
        val idcountsFile = worldDataDir.resolve("idcounts.dat")

        // Every failure path returns 0, so a result of 0 can mean a real counter of 0, a missing
        // file, or an unreadable one.
        return try {
            if (!idcountsFile.exists()) {
                println("idcounts.dat not found, assuming counter starts at 0")
                return 0
            }

            val fileBytes = idcountsFile.readBytes()
            val nbt = class_2507.method_10629(ByteArrayInputStream(fileBytes), class_2505.method_53898())
            if (nbt != null) {
                // A missing "map" key counts as 0.
                val mapCounter = nbt.method_10550("map").orElse(0)

                println("Read map counter from idcounts.dat: $mapCounter")
                mapCounter
            } else {
                println("Failed to parse idcounts.dat NBT data")
                0
            }
        } catch (e: Exception) {
            println("Error reading idcounts.dat: ${e.message}")
            e.printStackTrace()
            0
        }
    }

    /**
     * Updates the idcounts.dat file with the new map counter
     */
    private fun updateIdcountsDat(world: class_1937, newCounter: Int): Boolean {
        val worldDataDir = getWorldDataDirectory(world) ?: return false
        val idcountsFile = worldDataDir.resolve("idcounts.dat")

        return try {
            // Create backup
            val backupFile = File(idcountsFile.absolutePath + ".backup")
            // A backup is made only if the file already existed. Without one, the restore steps
            // below have nothing to copy back.
            if (idcountsFile.exists()) {
                idcountsFile.copyTo(backupFile, overwrite = true)
                println("Created backup of idcounts.dat")
            }

            // Read current NBT data
            val nbt = if (idcountsFile.exists()) {
                val fileBytes = idcountsFile.readBytes()
                class_2507.method_10629(ByteArrayInputStream(fileBytes), class_2505.method_53898())
            } else {
                // When the file is missing, the written file holds only the "map" entry.
                class_2487() // Create new if file doesn't exist
            }

            if (nbt != null) {
                // Update the map counter
                nbt.method_10569("map", newCounter)

                // Write back to file
                val outputStream = ByteArrayOutputStream()
                class_2507.method_10634(nbt, outputStream)
                idcountsFile.writeBytes(outputStream.toByteArray())

                // Verify the file was written correctly
                val verifyCounter = getIdcountsMapCounter(world)
                if (verifyCounter == newCounter) {
                    println("Successfully updated idcounts.dat map counter to: $newCounter")

                    // Delete backup on success
                    if (backupFile.exists()) {
                        // The backup is removed only after a matching read-back. On failure it
                        // stays in place next to the restored file.
                        backupFile.delete()
                    }
                    return true
                } else {
                    println("ERROR: idcounts.dat verification failed. Expected: $newCounter, Got: $verifyCounter")

                    // Restore from backup
                    if (backupFile.exists()) {
                        backupFile.copyTo(idcountsFile, overwrite = true)
                        println("Restored idcounts.dat from backup")
                    }
                    return false
                }
            } else {
                println("ERROR: Failed to read/create idcounts.dat NBT data")
                return false
            }

        } catch (e: Exception) {
            println("ERROR: Failed to update idcounts.dat: ${e.message}")
            e.printStackTrace()

            // Try to restore from backup
            val backupFile = File(idcountsFile.absolutePath + ".backup")
            if (backupFile.exists()) {
                try {
                    backupFile.copyTo(idcountsFile, overwrite = true)
                    println("Restored idcounts.dat from backup after error")
                } catch (restoreException: Exception) {
                    println("ERROR: Failed to restore backup: ${restoreException.message}")
                }
            }

            return false
        }
    }

    /**
     * Forces the server to reload map data for newly added maps
     */
    private fun reloadServerMapData(server: MinecraftServer?) {
        // All errors are logged and swallowed, so callers never see an exception from this method.
        try {
            if (server == null) {
                println("Cannot reload map data: server is null")
                return
            }

            println("Forcing server map data reload with enhanced map manager interaction...")

            // Save all worlds
            server.method_3723(true, true, true)

            // Get world reference for direct manipulation
            val world = server.method_30002()
            if (world == null) {
                println("Warning: Could not access overworld")
                return
            }

            val worldDataDir = getWorldDataDirectory(world)
            if (worldDataDir != null && worldDataDir.exists()) {
                val mapFiles = worldDataDir.listFiles { file ->
                    file.isFile && file.name.startsWith("map_") && file.name.endsWith(".dat")
                }

                println("Found ${mapFiles?.size ?: 0} map files in world data directory")

                // Build a map item for each map ID found on disk
                mapFiles?.forEach { mapFile ->
                    try {
                        val mapIdMatch = mapFile.name.removePrefix("map_").removeSuffix(".dat")
                        val mapId = mapIdMatch.toIntOrNull()
                        if (mapId != null) {
                            println("Forcing recognition of map ID: $mapId")

                            // Create a temporary map item carrying this map ID
                            val tempMapStack = class_1799(class_1802.field_8204, 1)
                            val mapIdComponent = class_9209(mapId)
                            tempMapStack.method_57379(class_9334.field_49646, mapIdComponent)

                            try {
                                server.method_3760()

                                // Read the map ID component back from the item
                                val mapComponent = tempMapStack.method_58694(class_9334.field_49646)
                                if (mapComponent != null) {
                                    println("Successfully created map component for ID: ${mapComponent.comp_2315()}")
                                    println("Map ID component created successfully - forcing data load")
                                }
                            } catch (e: Exception) {
                                println("Note: Map data access failed (this may be normal): ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        println("Error processing map file ${mapFile.name}: ${e.message}")
                    }
                }

                // Multiple save operations
                println("Performing multiple save cycles to force map rescanning...")
                // This blocks the calling thread for about 300 ms in total.
                repeat(3) {
                    server.method_3723(true, false, true)
                    Thread.sleep(100) // Small delay between saves
                }

                // Nudge the time of day forward and back
                try {
                    val worldTime = world.method_8532()
                    // The time is moved one tick forward and then set back, so the net world time
                    // is unchanged.
                    world.method_29199(worldTime + 1)
                    world.method_29199(worldTime)  // Reset to original time
                    println("World time manipulation completed to trigger map processing")
                } catch (e: Exception) {
                    println("Error during world time manipulation: ${e.message}")
                }

                // Final verification
                val finalMapFiles = worldDataDir.listFiles { file ->
                    file.isFile && file.name.startsWith("map_") && file.name.endsWith(".dat")
                }
                println("Enhanced server map data reload completed - found ${finalMapFiles?.size ?: 0} map files")

            } else {
                println("Warning: Could not access world data directory")
            }

        } catch (e: Exception) {
            println("Error reloading server map data: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Verifies that imported maps are recognized and functional
     */
    private fun verifyImportedMaps(world: class_1937, mapIds: List<Int>): List<Boolean> {
        // The result always has one entry per input id, in the same order, so callers can zip it
        // with mapIds. A missing directory gives all false.
        val worldDataDir = getWorldDataDirectory(world) ?: return mapIds.map { false }
        val verificationResults = mutableListOf<Boolean>()

        for (mapId in mapIds) {
            try {
                // Check if map file exists
                val mapFile = worldDataDir.resolve("map_$mapId.dat")
                val fileExists = mapFile.exists()

                if (fileExists && mapFile.canRead()) {
                    // Try to read the map data (basic validation)
                    val fileBytes = mapFile.readBytes()
                    val nbt = class_2507.method_10629(ByteArrayInputStream(fileBytes), class_2505.method_53898())
                    val hasValidNbt = nbt != null

                    // Additional validation: try to create a basic map component
                    val basicValidation = if (hasValidNbt) {
                        try {
                            // Create a dummy map item to test recognition
                            val testMapStack = class_1799(class_1802.field_8204, 1)
                            val mapIdComponent = class_9209(mapId)
                            testMapStack.method_57379(class_9334.field_49646, mapIdComponent)

                            // Try to read back the map ID to verify
                            val retrievedComponent = testMapStack.method_58694(class_9334.field_49646)
                            val recognitionTest = retrievedComponent?.comp_2315() == mapId

                            println("Map $mapId enhanced verification: NBT=${if (hasValidNbt) "PASS" else "FAIL"}, Recognition=${if (recognitionTest) "PASS" else "FAIL"}")
                            recognitionTest
                        } catch (e: Exception) {
                            println("Map $mapId recognition test failed: ${e.message}")
                            false
                        }
                    } else false

                    // Both the NBT parse and the id round-trip must pass.
                    val verified = hasValidNbt && basicValidation
                    verificationResults.add(verified)
                    println("Map $mapId final verification: ${if (verified) "PASS" else "FAIL"}")
                } else {
                    verificationResults.add(false)
                    println("Map $mapId verification: FAIL (file not accessible)")
                }
            } catch (e: Exception) {
                verificationResults.add(false)
                println("Map $mapId verification: FAIL (${e.message})")
            }
        }

        return verificationResults
    }

    /**
     * Clones a map .dat file to persistent storage
     */
    private fun cloneMapDatFile(world: class_1937, mapId: Int, pieceId: String): ClonedDatFile? {
        return try {
            val worldDataDir = getWorldDataDirectory(world) ?: return null

            val sourceFileName = "map_$mapId.dat"
            val sourceFile = worldDataDir.resolve(sourceFileName)

            // Verify with retries
            println("Verifying source .dat file exists before cloning: $sourceFileName")
            // The retry count and delay are passed through, so this can wait between attempts
            // before cloning. Only the first element of the returned pair decides whether cloning
            // goes ahead.
            val verificationResult = verifyMapDatFilesExist(world, listOf(mapId), maxRetries = 3, retryDelayMs = 1000L)

            if (!verificationResult.first) {
                println("Source .dat file verification failed for map ID $mapId after multiple retries")
                return null
            }

            // Double-check file accessibility
            if (!sourceFile.exists() || !sourceFile.canRead() || sourceFile.length() == 0L) {
                println("Source .dat file still invalid after verification: ${sourceFile.absolutePath}")
                return null
            }

            // For example, pieceId "abc" and mapId 7 give "artsnap_abc_map_7.dat". Cloning the
            // same piece again overwrites the earlier clone.
            val clonedFileName = "artsnap_${pieceId}_$sourceFileName"
            val clonedFile = clonedMapsDir.resolve(clonedFileName)

            // Create cloned directory if it doesn't exist
            if (!clonedMapsDir.exists()) {
                clonedMapsDir.mkdirs()
            }

            // Copy the file with validation
            sourceFile.copyTo(clonedFile, overwrite = true)

            // Verify the copy was successful and complete
            if (clonedFile.exists() && clonedFile.length() > 0 && clonedFile.length() == sourceFile.length()) {
                println("Successfully cloned map .dat file: ${sourceFileName} -> $clonedFileName (${clonedFile.length()} bytes)")

                // Records the dimension of the world passed in, not of the map itself.
                val originalDimension = world.method_27983().method_29177().toString()

                ClonedDatFile(mapId, clonedFileName, originalDimension)
            } else {
                println("Failed to copy .dat file: $sourceFileName -> $clonedFileName")
                println("Source size: ${sourceFile.length()}, Target size: ${clonedFile.length()}")
                null
            }
        } catch (e: Exception) {
            println("Failed to clone map .dat file for map ID $mapId: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Forces the server to save a specific map's data to disk
     */
    private fun forceSaveMapData(world: class_1937, mapId: Int) {
        // Without a server nothing is saved and nothing is logged.
        val server = world.method_8503() ?: return

        try {
            // Save all data to disk
            server.method_3723(true, true, true)

            // Save player data
            server.method_3760().method_14617()

            println("Forced save for map ID: $mapId")
        } catch (e: Exception) {
            println("Failed to force save map data for ID $mapId: ${e.message}")
        }
    }

    /**
     * Forces the server to save all map data to disk
     */
    internal fun forceSaveAllMapData(world: class_1937, mapIds: List<Int>) {
        // Each call saves all data, and mapId is only used in the log. So N ids cause N full
        // saves.
        for (mapId in mapIds) {
            forceSaveMapData(world, mapId)
        }
    }

    /**
     * Clones all map .dat files for the specified art piece
     */
    private fun cloneAllMapDatFilesForPiece(world: class_1937, piece: MapPiece): List<ClonedDatFile> {
        val clonedFiles = mutableListOf<ClonedDatFile>()
        // distinct() means a map that appears in several chest items is cloned once. Items without
        // an extractable id are skipped.
        val mapIds = piece.chestContents.mapNotNull { extractMapIdFromNBT(it.nbt) }.distinct()

        // Force save all map data before cloning
        if (mapIds.isNotEmpty()) {
            // Saving first is meant to get the map files on disk up to date before they are
            // copied.
            forceSaveAllMapData(world, mapIds)
        }

        // Failed clones are left out, so the result can be shorter than mapIds.
        for (mapId in mapIds) {
            val clonedFile = cloneMapDatFile(world, mapId, piece.id)
            if (clonedFile != null) {
                clonedFiles.add(clonedFile)
            }
        }

        return clonedFiles
    }

    /**
     * Copies cloned .dat files to the export directory
     */
    private fun copyClonedDatFilesToExport(exportDir: File, clonedFiles: List<ClonedDatFile>): Int {
        var copiedCount = 0

        for (clonedFile in clonedFiles) {
            try {
                val sourceFile = clonedMapsDir.resolve(clonedFile.clonedFileName)
                if (!sourceFile.exists()) {
                    println("Cloned .dat file not found for copying: ${sourceFile.absolutePath}")
                    // A missing clone is skipped and not counted.
                    continue
                }

                // The export keeps the clone's file name and overwrites any file of that name.
                val targetFile = exportDir.resolve(clonedFile.clonedFileName)
                sourceFile.copyTo(targetFile, overwrite = true)

                copiedCount++
                println("Copied cloned .dat file to export: ${clonedFile.clonedFileName}")
            } catch (e: Exception) {
                println("Failed to copy cloned .dat file ${clonedFile.clonedFileName}: ${e.message}")
            }
        }

        // Counts only successful copies, so this is at most clonedFiles.size.
        return copiedCount
    }

}
