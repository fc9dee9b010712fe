package org.telberel.artsnap

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader

// This file shows part of the Artsnap class. It covers startup cleanup of old export and cloned map files,
// and the shared config, directory and map data accessors.
// Members used here and declared elsewhere:
// object ExportManager (cleanupFailedExports())
class Artsnap : ModInitializer {
    private fun cleanupOldFiles() {
        // Reads the lateinit config, so config must be assigned before this runs or the access
        // throws.
        if (!config.cleanupOldClones) return
        
        try {
            // Keep only 10 most recent exports
            if (exportsDir.exists()) {
                // listFiles gives null on an I/O error, which becomes an empty list here.
                val exportDirs = exportsDir.listFiles { file ->
                    file.isDirectory && (file.name.startsWith("artsnap_export") || 
                        file.name.matches(Regex("[a-f0-9-]{36}_export_\\d{8}_\\d{6}")))
                }?.toList() ?: emptyList()
                
                if (exportDirs.size > 10) {
                    // Sort by modification time and remove oldest ones
                    val sortedDirs = exportDirs.sortedByDescending { it.lastModified() }
                    // Newest first, so dropping 10 leaves only the older directories, keeping the
                    // 10 most recent.
                    val dirsToDelete = sortedDirs.drop(10)
                    
                    dirsToDelete.forEach { dir ->
                        try {
                            dir.deleteRecursively()
                            println("Cleaned up old export directory: ${dir.name}")
                        } catch (e: Exception) {
                            println("Failed to delete export directory ${dir.name}: ${e.message}")
                        }
                    }
                }
            }
            
            // Clean up old .dat files in cloned directory (older than 7 days)
            if (clonedMapsDir.exists()) {
                // The product is 604,800,000 ms, which still fits in an Int, so the Int math does
                // not overflow before widening to Long.
                val cutoffTime = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000) // 7 days
                val oldFiles = clonedMapsDir.listFiles { file ->
                    file.isFile && file.name.endsWith(".dat") && file.lastModified() < cutoffTime
                }?.toList() ?: emptyList()
                
                oldFiles.forEach { file ->
                    try {
                        file.delete()
                        println("Cleaned up old cloned .dat file: ${file.name}")
                    } catch (e: Exception) {
                        println("Failed to delete old cloned file ${file.name}: ${e.message}")
                    }
                }
            }
            
            // Clean up failed exports
            ExportManager.cleanupFailedExports()
            
        } catch (e: Exception) {
            // An exception outside the per-file try blocks ends the remaining cleanup steps,
            // including cleanupFailedExports.
            println("Error during file cleanup: ${e.message}")
        }
    }

    companion object {
        val GSON: Gson = GsonBuilder()
            .setPrettyPrinting()
            .create()
        /**
         * Must be assigned before first read, or Kotlin throws
         * UninitializedPropertyAccessException.
         */
        lateinit var config: ArtSnapConfig
        /**
         * All paths below resolve once, when the companion object is first loaded.
         */
        val configDir: File = FabricLoader.getInstance().configDir.toFile()
        val modConfigDir: File = File(configDir, "artsnap")
        val configFile: File = File(modConfigDir, "config.json")
        val mapDataFile: File = File(modConfigDir, "map_data.json")
        val exportsDir: File = File(modConfigDir, "exports")
        val clonedMapsDir: File = File(modConfigDir, "cloned")
        val stagingDir: File = File(modConfigDir, "staging")
        var mapData: MapDataStorage = MapDataStorage()
    }
}
