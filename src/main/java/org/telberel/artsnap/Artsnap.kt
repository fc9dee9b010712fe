package org.telberel.artsnap

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.IOException
import java.util.UUID
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1937
import net.minecraft.class_2281
import net.minecraft.class_2338
import net.minecraft.class_2350
import net.minecraft.class_239
import net.minecraft.class_2595
import net.minecraft.class_2745
import net.minecraft.class_3222
import net.minecraft.class_3959
import net.minecraft.class_3965
import net.minecraft.server.MinecraftServer
import kotlin.io.resolve
import kotlin.io.readText
import kotlin.io.writeText

class Artsnap : ModInitializer {
    companion object {
        const val MOD_ID = "artsnap"
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()

        lateinit var config: ArtSnapConfig

        // Config paths
        private val configDir: File = FabricLoader.getInstance().configDir.toFile()
        private val modConfigDir = configDir.resolve("artsnap")
        private val configFile = modConfigDir.resolve("config.json")
        private val mapDataFile = modConfigDir.resolve("map_data.json")
        private val exportsDir = modConfigDir.resolve("exports")
        private val clonedMapsDir = modConfigDir.resolve("cloned_maps")
        private val stagingDir = modConfigDir.resolve("staging")

        // Runtime cache
        private var mapData = MapDataStorage()
        /**
         * Held in the companion, so this cache and mapData are shared by every Artsnap instance.
         */
        private val cachedAuthors = mutableListOf<AuthorCache>()
        private var lastCacheUpdate = 0L
        private const val CACHE_REFRESH_INTERVAL = 300000L // 5 minutes
    }

    override fun onInitialize() {
        loadOrCreateConfig()
        loadMapData()
        // Each create*Directory throws if mkdirs fails, which aborts initialization before
        // commands are registered.
        createExportsDirectory()
        createClonedMapsDirectory()
        createStagingDirectory()  // Create staging directory
        // Runs after the staging directory is created.
        cleanupOldFiles()  // Clean up old files on startup
        registerCommands()
    }

    private fun registerCommands() {
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            registerArtsnapCommand(dispatcher)
            registerSaveMapContentsCommand(dispatcher)
            registerSearchMapContentsCommand(dispatcher)
        }
    }

    private fun loadOrCreateConfig() {
        if (!modConfigDir.exists()) {
            modConfigDir.mkdirs()
        }

        if (configFile.exists()) {
            try {
                val json = configFile.readText()
                // On a parse failure, the catch below replaces the unreadable file on disk with
                // defaults.
                config = GSON.fromJson(json, ArtSnapConfig::class.java)
            } catch (e: Exception) {
                println("Failed to load config, creating new one: ${e.message}")
                config = ArtSnapConfig()
                saveConfig()
            }
        } else {
            config = ArtSnapConfig()
            saveConfig()
        }
    }

    /**
     * Failures are only logged, so callers can't tell whether the config reached disk. saveMapData
     * behaves the same way.
     */
    private fun saveConfig() {
        try {
            val json = GSON.toJson(config)
            configFile.writeText(json)
        } catch (e: Exception) {
            println("Failed to save config: ${e.message}")
        }
    }

    private fun createExportsDirectory() {
        if (!exportsDir.exists()) {
            val created = exportsDir.mkdirs()
            if (!created) {
                throw IOException("Failed to create exports directory: ${exportsDir.absolutePath}")
            }
            println("Created exports directory: ${exportsDir.absolutePath}")
        }
    }

    private fun createClonedMapsDirectory() {
        if (!clonedMapsDir.exists()) {
            val created = clonedMapsDir.mkdirs()
            if (!created) {
                throw IOException("Failed to create cloned maps directory: ${clonedMapsDir.absolutePath}")
            }
            println("Created cloned maps directory: ${clonedMapsDir.absolutePath}")
        }
    }

    private fun createStagingDirectory() {
        if (!stagingDir.exists()) {
            val created = stagingDir.mkdirs()
            if (!created) {
                throw IOException("Failed to create staging directory: ${stagingDir.absolutePath}")
            }
            println("Created staging directory: ${stagingDir.absolutePath}")
        }
    }




    private fun loadMapData() {
        // If the file is missing, the empty store from the field initializer is kept.
        if (mapDataFile.exists()) {
            try {
                val json = mapDataFile.readText()
                // Gson returns null for empty input, so an empty file yields a fresh store rather
                // than a null mapData.
                mapData = GSON.fromJson(json, MapDataStorage::class.java) ?: MapDataStorage()
            } catch (e: Exception) {
                println("Failed to load map data, starting fresh: ${e.message}")
                mapData = MapDataStorage()
            }
        }
    }

    fun saveMapData() {
        try {
            val json = GSON.toJson(mapData)
            mapDataFile.writeText(json)
        } catch (e: Exception) {
            println("Failed to save map data: ${e.message}")
        }
    }

    private fun getWorldDataFile(world: class_1937): File {
        // With no server, the path falls back to "./world/data/artsnap/map_data.json".
        val worldName = world.method_8503()?.method_27728()?.method_150() ?: "world"
        val runDirectory = world.method_8503()?.method_3831()?.toFile() ?: File(".")
        val worldDir = runDirectory.resolve(worldName)
        val artsnapDir = File(worldDir, "data/artsnap")
        if (!artsnapDir.exists()) {
            val created = artsnapDir.mkdirs()
            if (!created) {
                throw IOException("Failed to create world artsnap directory: ${artsnapDir.absolutePath}")
            }
            println("Created world artsnap directory: ${artsnapDir.absolutePath}")
        }
        if (!artsnapDir.canWrite()) {
            throw IOException("World artsnap directory is not writable: ${artsnapDir.absolutePath}")
        }
        return File(artsnapDir, "map_data.json")
    }

    private fun loadWorldData(world: class_1937) {
        // getWorldDataFile is called outside the try, so its IOException (directory not created or
        // not writable) reaches the caller. The same happens in saveWorldData.
        val worldDataFile = getWorldDataFile(world)
        if (worldDataFile.exists()) {
            try {
                val json = worldDataFile.readText()
                mapData = GSON.fromJson(json, MapDataStorage::class.java) ?: MapDataStorage()
            } catch (e: Exception) {
                println("Failed to load world map data, starting fresh: ${e.message}")
                mapData = MapDataStorage()
            }
        } else {
            mapData = MapDataStorage()
        }
        updateAuthorCache(world.method_8503())
    }

    private fun saveWorldData(world: class_1937) {
        val worldDataFile = getWorldDataFile(world)
        try {
            val json = GSON.toJson(mapData)
            atomicWrite(worldDataFile, json)
            println("Successfully saved world map data: ${worldDataFile.absolutePath}")
        } catch (e: Exception) {
            println("Failed to save world map data: ${e.message}")
            e.printStackTrace()
        }
        updateAuthorCache(world.method_8503())
    }

    // Update author cache
    private fun updateAuthorCache(server: MinecraftServer?) {
        val currentTime = System.currentTimeMillis()

        // Throttled to one rebuild per 300000 ms (5 minutes). Because lastCacheUpdate starts at 0,
        // the first call always rebuilds. A call within the window returns early, so the cache can
        // reflect the previous mapData for up to 5 minutes after loadWorldData swaps it.
        if (currentTime - lastCacheUpdate < CACHE_REFRESH_INTERVAL) {
            return
        }

        try {
            val authorStats = mapData.pieces.groupingBy { it.author }.eachCount()

            // The cache is emptied before the rebuild. uuidToUsername therefore can't hit a stale
            // cache entry here and moves on to its later fallbacks.
            cachedAuthors.clear()

            authorStats.forEach { (authorUuid, pieceCount) ->
                val authorName = try {
                    // Try to get name from map data first
                    val storedName = mapData.pieces.find { it.author == authorUuid }?.authorName
                    if (!storedName.isNullOrBlank()) {
                        storedName
                    } else {
                        uuidToUsername(authorUuid, server)
                    }
                } catch (e: Exception) {
                    println("Error resolving name for author $authorUuid: ${e.message}")
                    uuidToUsername(authorUuid, server)
                }

                cachedAuthors.add(
                    AuthorCache(
                        authorUuid = authorUuid,
                        authorName = authorName,
                        pieceCount = pieceCount,
                        lastCached = currentTime
                    )
                )
            }

            // Set only after a successful rebuild, so a failed rebuild is retried on the next call
            // instead of waiting out the interval.
            lastCacheUpdate = currentTime
            println("Updated author cache with ${cachedAuthors.size} authors")
        } catch (e: Exception) {
            println("Failed to update author cache: ${e.message}")
        }
    }

    private fun findAdjacentChest(world: class_1937, primaryPos: class_2338, primaryChest: class_2595): class_2595? {
        val directions = listOf(class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039)

        for (direction in directions) {
            val adjacentPos = primaryPos.method_10093(direction)
            val adjacentBlockState = world.method_8320(adjacentPos)
            val adjacentBlock = adjacentBlockState.method_26204()

            if (adjacentBlock is class_2281) {
                val adjacentBlockEntity = world.method_8321(adjacentPos)
                // The identity check stops the primary chest from being paired with itself. Only
                // the four directions above are probed, so vertical neighbours are never paired.
                if (adjacentBlockEntity is class_2595 && adjacentBlockEntity != primaryChest) {
                    val primaryChestType = primaryChest.method_11010().method_11654(class_2281.field_10770)
                    val adjacentChestType = adjacentBlockState.method_11654(class_2281.field_10770)

                    // A neighbour is paired only when the two chest types are the complementary
                    // pair field_12574/field_12571. A neighbouring chest of any other type is
                    // skipped.
                    if ((primaryChestType == class_2745.field_12574 && adjacentChestType == class_2745.field_12571) ||
                        (primaryChestType == class_2745.field_12571 && adjacentChestType == class_2745.field_12574)) {
                        println("DEBUG: Found adjacent chest at $adjacentPos")
                        return adjacentBlockEntity
                    }
                }
            }
        }
        return null
    }

    private fun createOrderedChestInventory(world: class_1937, lookedAtChest: class_2595): ChestInventory {
        val lookedAtPos = lookedAtChest.method_11016()
        val lookedAtType = lookedAtChest.method_11010().method_11654(class_2281.field_10770)
        val adjacentChest = findAdjacentChest(world, lookedAtPos, lookedAtChest)

        if (adjacentChest == null) {
            // Single chest
            return ChestInventory(lookedAtChest, null, false)
        }

        val adjacentType = adjacentChest.method_11010().method_11654(class_2281.field_10770)

        // Orient the double chest based on which one the player was looking at
        return when {
            lookedAtType == class_2745.field_12574 && adjacentType == class_2745.field_12571 -> {
                // Player looked at LEFT chest: LEFT chest is primary
                ChestInventory(lookedAtChest, adjacentChest, true)
            }
            // Swapped so that the field_12574 half is always primaryChest, whichever half the
            // player looked at. Slot order then stays the same from either side.
            lookedAtType == class_2745.field_12571 && adjacentType == class_2745.field_12574 -> {
                ChestInventory(adjacentChest, lookedAtChest, true)
            }
            else -> {
                ChestInventory(lookedAtChest, adjacentChest, true)
            }
        }
    }

    fun findChestInventoryLookingAt(player: class_3222): ChestInventory? {
        val world = player.method_51469()
        val cameraPos = player.method_5836(1.0f)
        val rotation = player.method_5828(1.0f)
        // The ray ends 5.0 units along the view vector from the camera position, so chests farther
        // away are not found.
        val endPos = cameraPos.method_1019(rotation.method_1021(5.0))
        val hitResult = world.method_17742(
            class_3959(cameraPos, endPos, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player)
        )

        if (hitResult.method_17783() == class_239.class_240.field_1332) {
            // The cast is reached only after the hit type check above, so it won't fail on a miss
            // or an entity hit.
            val blockHit = hitResult as class_3965
            val blockPos = blockHit.method_17777()
            val blockState = world.method_8320(blockPos)
            val block = blockState.method_26204()

            if (block is class_2281) {
                val blockEntity = world.method_8321(blockPos)
                if (blockEntity is class_2595) {
                    val chestInventory = createOrderedChestInventory(world, blockEntity)

                    println("DEBUG: Chest detection - Primary: $blockPos, Double chest: ${chestInventory.isDoubleChest}")
                    return chestInventory
                }
            }
        }
        return null
    }

    fun findChestLookingAt(player: class_3222): class_2595? {
        val chestInventory = findChestInventoryLookingAt(player)
        // For a double chest this is the field_12574 half, which may not be the block the player
        // is looking at.
        return chestInventory?.primaryChest
    }

    /**
     * Lookup order is override, online players, cache, fixed-name offline UUIDs, then map data.
     * This never returns null: an unresolved author comes back as the raw UUID string.
     */
    internal fun uuidToUsername(uuid: String, server: MinecraftServer?, overrideName: String? = null): String {
        // Use override if provided
        overrideName?.let {
            if (it.isNotBlank()) return it
        }

        // Check online players
        val onlinePlayer = server?.method_3760()?.method_14571()?.find { player ->
            player.method_5845() == uuid
        }
        if (onlinePlayer != null) {
            return onlinePlayer.method_5477().string
        }

        // Check cache
        val cachedName = cachedAuthors.find { it.authorUuid == uuid }?.authorName
        if (cachedName != null) return cachedName

        // Try to extract from offline UUID
        val extractedName = extractUsernameFromOfflineUuid(uuid)
        if (extractedName != null) return extractedName

        // Check map data as last resort
        val mapDataName = mapData.pieces.find { it.author == uuid }?.authorName
        if (!mapDataName.isNullOrBlank()) return mapDataName

        println("WARNING: Could not resolve username for UUID: $uuid")
        return uuid
    }

    /**
     * Offline-mode UUIDs are name-based UUIDs of "OfflinePlayer:<name>", so a name can't be read
     * back out. This recomputes the UUID for each name in this fixed list and returns the one that
     * matches, else null.
     */
    private fun extractUsernameFromOfflineUuid(uuid: String): String? {
        val commonNames = listOf("Dummy", "Test", "Admin", "Player", "Steve", "Alex", "Builder", "Guest", "alder", "Alder")
        for (name in commonNames) {
            val offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:$name").toByteArray()).toString()
            if (offlineUuid == uuid) return name
        }
        return null
    }

    private fun usernameToUuid(username: String, server: MinecraftServer?): String {
        val onlinePlayer = server?.method_3760()?.method_14571()?.find {
            it.method_5477().string.equals(username, ignoreCase = true)
        }
        if (onlinePlayer != null) {
            return onlinePlayer.method_5845()
        }
        // Falls back to the offline-mode UUID. Unlike the online match above, this is
        // case-sensitive: "steve" and "Steve" hash to different UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:$username").toByteArray()).toString()
    }
}
