/*
 * Registers commands that copy the filled maps in the chest a player looks at into stored pieces,
 * list and search them, write them back into a chest, and carry them between worlds as export
 * folders with their map files. The handlers share the companion's mapData. The /artsnap handlers
 * refill it from the world's data/artsnap/map_data.json, and the other three command roots refill
 * it from the config-folder map_data.json. Exports run createExportRequest, then addToExport per
 * piece, then finalizeExport, and each step reads the staging folder the previous one wrote.
 * Imports renumber incoming map IDs from the world's next free ID, copy the .dat files and raise
 * idcounts.dat.
 */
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
import net.minecraft.class_239
import net.minecraft.class_2595
import net.minecraft.class_2745
import net.minecraft.class_3222
import net.minecraft.class_3959
import net.minecraft.class_3965
import net.minecraft.class_5218
import net.minecraft.server.MinecraftServer
import com.mojang.logging.LogUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2487
import net.minecraft.class_2505
import net.minecraft.class_2507
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_7923
import net.minecraft.class_9209
import net.minecraft.class_9279
import net.minecraft.class_9290
import net.minecraft.class_9334
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType.string
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.concurrent.CompletableFuture
import net.minecraft.class_2168
import net.minecraft.class_2170
import com.mojang.brigadier.arguments.StringArgumentType
import java.util.Date
import java.text.SimpleDateFormat
import java.io.ByteArrayOutputStream
import org.slf4j.LoggerFactory
import java.security.MessageDigest

/**
 * Registers and serves the /artsnap command. Both the piece storage and the author cache live in
 * the companion, so they are shared by every instance.
 *
 * Fabric mod entry point. It also holds helpers that read and write a world's map_<id>.dat files
 * and its idcounts.dat counter.
 */
class Artsnap : ModInitializer {
    /**
     * The registered entry point and the Artsnap() instances that ExportManager creates both read
     * and write these fields. So the piece list, author cache and config seen during an export are
     * the same ones the command handlers use.
     */
    companion object {
        const val MOD_ID = "artsnap"
        /**
         * One pretty-printing Gson serves the config, both piece stores, the staging metadata, and
         * the export.json and manifest.json files. All of them are therefore indented JSON, read
         * back through the same instance.
         */
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()

        /**
         * Assigned in loadOrCreateConfig during onInitialize, and reading it before then throws.
         * cleanupOldFiles, which runs later in onInitialize, and executeSaveMapContents both read
         * it.
         */
        lateinit var config: ArtSnapConfig

        // Config paths
        private val configDir: File = FabricLoader.getInstance().configDir.toFile()
        /**
         * All mod-owned files sit under <config dir>/artsnap. loadOrCreateConfig creates this
         * folder, and the create*Directory methods create the subfolders resolved from it below.
         */
        private val modConfigDir = configDir.resolve("artsnap")
        private val configFile = modConfigDir.resolve("config.json")
        /**
         * Global piece store. loadMapData reads it at startup and in the savemapcontents,
         * loadmapcontents and searchmaps handlers, and saveMapData writes it. The /artsnap
         * handlers use a separate file inside each world's data folder instead.
         */
        private val mapDataFile = modConfigDir.resolve("map_data.json")
        /**
         * Holds export folders named <requestId>_export_<yyyyMMdd_HHmmss> and any loose .json
         * exports. Import resolves file names against it and refuses any path that canonicalises
         * outside it.
         */
        internal val exportsDir = modConfigDir.resolve("exports")
        /**
         * Holds copies named artsnap_<pieceId>_map_<id>.dat written by cloneMapDatFile. Both merge
         * routines fall back to it when a .dat file is not found elsewhere, and cleanupOldFiles
         * deletes .dat files here that are older than seven days.
         */
        private val clonedMapsDir = modConfigDir.resolve("cloned_maps")
        /**
         * Each export request gets its own subfolder here, named by the request ID. finalizeExport
         * deletes it on success, and cleanupFailedExports removes any left longer than a day.
         */
        private val stagingDir = modConfigDir.resolve("staging")

        // Runtime cache
        private var mapData = MapDataStorage()
        /**
         * updateAuthorCache rebuilds this in full, at most once per CACHE_REFRESH_INTERVAL, from
         * the pieces in mapData at that moment. uuidToUsername and the author suggestions read it,
         * so names can lag behind newly saved pieces by up to the interval.
         */
        private val cachedAuthors = mutableListOf<AuthorCache>()
        /**
         * Starting at zero makes the first updateAuthorCache call refresh, because the current
         * time in milliseconds is far beyond the interval. It advances only after a rebuild
         * finishes without an exception.
         */
        private var lastCacheUpdate = 0L
        /**
         * If the pieces list changes inside this window, for example when loadWorldData switches
         * to another world's file, the previous cache stays until the window has passed.
         */
        private const val CACHE_REFRESH_INTERVAL = 300000L // 5 minutes
    }

    /**
     * The order matters: config must exist before cleanupOldFiles reads config.cleanupOldClones,
     * and the folders must exist before cleanup lists them. A create*Directory that cannot make
     * its folder throws IOException, which stops initialisation before the commands are
     * registered.
     */
    override fun onInitialize() {
        loadOrCreateConfig()
        loadMapData()
        createExportsDirectory()
        createClonedMapsDirectory()
        createStagingDirectory()  // Create staging directory
        cleanupOldFiles()  // Clean up old files on startup
        registerCommands()
        LOGGER.info("ArtSnap mod initialized successfully!")
    }

    private fun registerCommands() {
        // Registers four command roots, /artsnap, /savemapcontents, /loadmapcontents and
        // /searchmaps, on whatever dispatcher Fabric passes each time the callback fires. The
        // other two callback parameters are ignored.
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            registerArtsnapCommand(dispatcher)
            registerSaveMapContentsCommand(dispatcher)
            registerLoadMapContentsCommand(dispatcher)
            registerSearchMapContentsCommand(dispatcher)
        }
    }

    private fun loadOrCreateConfig() {
        if (!modConfigDir.exists()) {
            modConfigDir.mkdirs()
        }

        // A read or parse failure replaces the config with defaults and writes them out. A
        // malformed config.json is therefore overwritten rather than kept for repair.
        if (configFile.exists()) {
            try {
                val json = configFile.readText()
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
     * Write errors are only printed. The in-memory config stays as it is, so the mod can run on
     * values that never reached disk.
     */
    private fun saveConfig() {
        try {
            val json = GSON.toJson(config)
            configFile.writeText(json)
        } catch (e: Exception) {
            println("Failed to save config: ${e.message}")
        }
    }

    /**
     * mkdirs returning false while the folder is still absent is treated as fatal. The IOException
     * leaves onInitialize, so the remaining folders, cleanup and command registration never run.
     * The two methods below follow the same rule for their folders.
     */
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
        // Read afresh on each call; a missing file gives an empty store.
        mapData = MapDataStorage()
        if (mapDataFile.exists()) {
            try {
                val json = mapDataFile.readText()
                // Gson returns null for an empty file, so the elvis falls back to an empty store.
                // Any exception also gives an empty store, so a corrupt file is ignored until the
                // next saveMapData overwrites it.
                mapData = GSON.fromJson(json, MapDataStorage::class.java) ?: MapDataStorage()
            } catch (e: Exception) {
                println("Failed to load map data, starting fresh: ${e.message}")
                mapData = MapDataStorage()
            }
        }
    }

    /**
     * Writes straight over the file with writeText rather than through atomicWrite, and only
     * prints on failure. Callers cannot tell whether the save landed.
     */
    fun saveMapData() {
        try {
            val json = GSON.toJson(mapData)
            mapDataFile.writeText(json)
        } catch (e: Exception) {
            println("Failed to save map data: ${e.message}")
        }
    }

    /**
     * Returns <world data dir>/artsnap/map_data.json and creates the artsnap folder on first use.
     * Both IOExceptions are raised before loadWorldData or saveWorldData enter their try blocks,
     * so they propagate to the command handler that called them.
     */
    private fun getWorldDataFile(world: class_1937): File {
        val artsnapDir = File(getWorldDataDirectory(world), "artsnap")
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

    /**
     * Replaces mapData wholesale, so pieces added in memory but not saved, or loaded from the
     * config-folder store, are dropped. A missing file gives an empty store for this world. It
     * then asks for an author-cache refresh, which is skipped inside the refresh interval.
     */
    private fun loadWorldData(world: class_1937) {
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

    /**
     * Persists the current mapData through atomicWrite. Errors are printed and swallowed, so the
     * save and import handlers report success to the player even when this write failed.
     */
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

        // Example of the throttle: with lastCacheUpdate at 1,000,000 ms, a call at 1,200,000 sees
        // a gap of 200,000, below 300,000, and returns. A call at 1,300,000 rebuilds.
        if (currentTime - lastCacheUpdate < CACHE_REFRESH_INTERVAL) {
            return
        }

        try {
            // Counts pieces per author key. Authors A, A and B give A → 2 and B → 1, so each
            // author appears once in the cache however many pieces they have.
            val authorStats = mapData.pieces.groupingBy { it.author }.eachCount()

            // The cache is cleared before the rebuild. If an exception stops the loop midway, the
            // cache holds only the authors added so far and lastCacheUpdate is not advanced, so
            // the next call tries again.
            cachedAuthors.clear()

            authorStats.forEach { (authorUuid, pieceCount) ->
                val authorName = try {
                    // Try to get name from map data first
                    val storedName = mapData.pieces.find { it.author == authorUuid }?.authorName
                    // The first stored piece for this author supplies the name. When that name is
                    // blank, uuidToUsername runs against a cache that was just cleared, so it only
                    // sees authors already re-added earlier in this loop.
                    if (!storedName.isNullOrBlank()) {
                        storedName
                    } else {
                        uuidToUsername(authorUuid, server)
                    }
                } catch (e: Exception) {
                    println("Error resolving name for author $authorUuid: ${e.message}")
                    uuidToUsername(authorUuid, server)
                }

                // Every entry from one rebuild shares the same lastUpdated value, the time the
                // rebuild started.
                cachedAuthors.add(
                    AuthorCache(
                        authorUuid = authorUuid,
                        authorName = authorName,
                        pieceCount = pieceCount,
                        lastUpdated = currentTime
                    )
                )
            }

            lastCacheUpdate = currentTime
            println("Updated author cache with ${cachedAuthors.size} authors")
        } catch (e: Exception) {
            println("Failed to update author cache: ${e.message}")
        }
    }

    /**
     * Returns the other half of a double chest, or null. It inspects exactly one position: the
     * neighbour of primaryPos in the direction class_2281.method_9758 gives for the primary's
     * state. That neighbour must be a class_2281 block with a class_2595 block entity.
     */
    private fun findAdjacentChest(world: class_1937, primaryPos: class_2338, primaryChest: class_2595): class_2595? {
        val directions = listOf(class_2281.method_9758(primaryChest.method_11010()))

        for (direction in directions) {
            val adjacentPos = primaryPos.method_10093(direction)
            val adjacentBlockState = world.method_8320(adjacentPos)
            val adjacentBlock = adjacentBlockState.method_26204()

            if (adjacentBlock is class_2281) {
                val adjacentBlockEntity = world.method_8321(adjacentPos)
                // The identity check stops the primary chest from being paired with itself. Only
                // the side that the primary half's facing and type point to is probed, so the half of
                // a neighbouring double chest, or a vertical neighbour, is never paired.
                if (adjacentBlockEntity is class_2595 && adjacentBlockEntity != primaryChest) {
                    val primaryChestType = primaryChest.method_11010().method_11654(class_2281.field_10770)
                    val adjacentChestType = adjacentBlockState.method_11654(class_2281.field_10770)

                    // Only the opposite pair is accepted, field_12574 with field_12571 in either
                    // order. Equal types, or any other value, fall through to null, and the
                    // looked-at chest is then treated as single.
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

    /**
     * For a pair, builds a ChestInventory whose first chest is the field_12574 half. Which half
     * the player looks at therefore does not change the argument order. A lone chest is passed
     * with null and false.
     */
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
            // Example: looking at the field_12571 half, whose neighbour is field_12574, takes this
            // branch. The neighbour is passed first, exactly as if the player had looked at it.
            lookedAtType == class_2745.field_12571 && adjacentType == class_2745.field_12574 -> {
                ChestInventory(adjacentChest, lookedAtChest, true)
            }
            else -> {
                ChestInventory(lookedAtChest, adjacentChest, true)
            }
        }
    }

    /**
     * Casts a ray from cameraPos to endPos, built from the player's rotation and the factor 5.0.
     * It returns an ordered ChestInventory only when the ray hits a class_2281 block whose block
     * entity is a class_2595. A miss, or any other block, gives null.
     */
    fun findChestInventoryLookingAt(player: class_3222): ChestInventory? {
        val world = player.method_51469()
        val cameraPos = player.method_5836(1.0f)
        val rotation = player.method_5828(1.0f)
        val endPos = cameraPos.method_1019(rotation.method_1021(5.0))
        val hitResult = world.method_17742(
            class_3959(cameraPos, endPos, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player)
        )

        // The cast to class_3965 happens only after the hit-type check, so other hit kinds never
        // reach it.
        if (hitResult.method_17783() == class_239.class_240.field_1332) {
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

    /**
     * Only primaryChest is returned, so for a pair the second chest cannot be reached through this
     * method.
     */
    fun findChestLookingAt(player: class_3222): class_2595? {
        val chestInventory = findChestInventoryLookingAt(player)
        return chestInventory?.primaryChest
    }

    /**
     * Turns a stored author key into a display name. It tries, in order: a non-blank override, an
     * online player whose UUID string equals the key, the author cache, the ten-name offline
     * table, and the authorName of the first piece with that key. When all fail it returns the key
     * itself, so callers comparing names ignoring case then compare against the raw UUID text.
     */
    internal fun uuidToUsername(uuid: String, server: MinecraftServer?, overrideName: String? = null): String {
        // Use override if provided
        overrideName?.let {
            // A return inside the inline let leaves uuidToUsername itself, so a non-blank override
            // skips every lookup below.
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
        // Without an override, the cache is consulted before the pieces' stored authorName. A name
        // cached at the last refresh therefore wins over a newer authorName on a piece.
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
     * Recognises only offline-mode keys. Each candidate name is hashed with UUID.nameUUIDFromBytes
     * over "OfflinePlayer:<name>" and compared with the lowercase hyphenated text UUID.toString
     * gives. A key for any name outside the list, or a key written in uppercase, returns null.
     */
    private fun extractUsernameFromOfflineUuid(uuid: String): String? {
        val commonNames = listOf("Dummy", "Test", "Admin", "Player", "Steve", "Alex", "Builder", "Guest", "alder", "Alder")
        for (name in commonNames) {
            val offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:$name").toByteArray()).toString()
            if (offlineUuid == uuid) return name
        }
        return null
    }

    /**
     * Online players are matched ignoring case and give their real UUID. Otherwise the
     * offline-mode UUID of the name exactly as typed is returned, so "Artist" and "artist" give
     * different keys when neither is online. The result is never null.
     */
    private fun usernameToUuid(username: String, server: MinecraftServer?): String {
        val onlinePlayer = server?.method_3760()?.method_14571()?.find {
            it.method_5477().string.equals(username, ignoreCase = true)
        }
        if (onlinePlayer != null) {
            return onlinePlayer.method_5845()
        }
        return UUID.nameUUIDFromBytes(("OfflinePlayer:$username").toByteArray()).toString()
    }
	/**
	 * Used for the startup message in onInitialize; the rest of this class prints to standard
	 * output.
	 */
	private val LOGGER = LogUtils.getLogger()
	private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

	/**
	 * Every field except uuid and name has a default, so JSON that lacks those fields still
	 * decodes.
	 */
	@Serializable
	data class ArtistStats(
		val uuid: String,
		val name: String,
		val mapsTaken: Int = 0,
		val brushesUsed: Int = 0,
		val inksUsed: Int = 0,
		val totalAreaUsed: Int = 0,
		val hexColorsUsed: List<String> = emptyList()
	)

	/**
	 * Records a position and a world name with a timestamp. inventoryData may be null, which the
	 * detailed display treats like a list with no positive count.
	 */
	@Serializable
	data class SavedArtStation(
		val x: Int,
		val y: Int,
		val z: Int,
		val worldName: String,
		val timestamp: Long,
		val inventoryData: List<ItemStackData>? = null,
		val artistStats: List<ArtistStats> = emptyList()
	) {
		/**
		 * Produces text such as (10, 64, -5) in overworld from the stored fields.
		 */
		fun toDisplayString(): String {
			return "($x, $y, $z) in $worldName"
		}

		fun toDetailedDisplayString(): String {
			// When at least one entry has a positive count, this shows the size of the whole list,
			// zero-count entries included. Entries with counts 0 and 3 give "2 items". A null
			// list, or all-zero counts, give "Empty".
			val totalItems = inventoryData?.find { it.count > 0 }?.let { "${inventoryData.size} items" } ?: "Empty"
			return "($x, $y, $z) - $totalItems"
		}
	}

	/**
	 * Captures the chest's filled maps as ItemStackData with their slot numbers. Only the item id,
	 * count, plain-text name, plain-text lore and map ID survive. The map ID goes into nbt as
	 * {map: id}, and serializedStack holds just the id and count. Example: a map with ID 12 named
	 * Sky in slot 5 gives slot 5, count 1, customName Sky and an nbt encoding {map: 12}.
	 */
	fun readChestContents(chest: class_2595): List<ItemStackData> {
		val contents = mutableListOf<ItemStackData>()
		// Slots are visited from 0 upward over method_5439(), so the list is in slot order and the
		// slot numbers are the chest's own indices.
		for (i in 0 until chest.method_5439()) {
			val stack = chest.method_5438(i)
			// Only filled maps are saved
			if (!stack.method_7960() && stack.method_7909() == class_1802.field_8204) {
				val itemId = stack.method_7909().method_40131().method_40237().method_29177().toString()

				// Debug: Print the map's components
				println("DEBUG: Saving map - all components:")
				println("DEBUG: MAP_ID: ${stack.method_58694(class_9334.field_49646)}")
				println("DEBUG: CUSTOM_DATA: ${stack.method_58694(class_9334.field_49628)}")

				// Read the custom name as plain text
				val customName = try {
					val nameComponent = stack.method_58694(class_9334.field_49631)
					if (nameComponent != null) {
						// The name is flattened with .string into plain text. The same is done for
						// each lore line below.
						nameComponent.string
					} else null
				} catch (e: Exception) {
					println("Failed to serialize custom name: ${e.message}")
					null
				}

				// Read the lore lines as plain text
				val lore = try {
					val loreComponent = stack.method_58694(class_9334.field_49632)
					if (loreComponent != null) {
						loreComponent.comp_2400().map { it.string }
					} else null
				} catch (e: Exception) {
					println("Failed to serialize lore: ${e.message}")
					null
				}

				// Store the item id and count as base64-encoded compressed NBT
				val serializedStack = try {
					// Only the registry id and the count go into this compound. A failure here
					// leaves serializedStack null, which sends the writers to their fallback path
					// for this entry.
					val tempNbt = class_2487().apply {
						method_10582("id", stack.method_7909().method_40131().method_40237().method_29177().toString())
						method_10569("count", stack.method_7947())
					}

					// Convert to compressed byte array and encode as base64
					val baos = java.io.ByteArrayOutputStream()
					class_2507.method_10634(tempNbt, baos)
					java.util.Base64.getEncoder().encodeToString(baos.toByteArray())
				} catch (e: Exception) {
					println("Failed to serialize complete ItemStack: ${e.message}")
					null
				}

				// Get the map ID properly from the MAP_ID component
				val mapIdComponent = stack.method_58694(class_9334.field_49646)
				// nbt is null when the stack has no field_49646 component. Such an entry is still
				// saved, but it adds no map ID when pieces collect their IDs through
				// extractMapIdFromNBT.
				val nbtString = if (mapIdComponent != null) {
					// Extract the actual map ID number
					val mapId = mapIdComponent.comp_2315()
					println("DEBUG: Saving map - extracted map ID: $mapId")
					println("DEBUG: Saving map - mapIdComponent: $mapIdComponent")
					// Store the map ID in a proper NBT compound
					val nbtCompound = class_2487().apply {
						method_10569("map", mapId)
					}
					// Encode the compressed NBT as base64
					val baos = java.io.ByteArrayOutputStream()
					class_2507.method_10634(nbtCompound, baos)
					java.util.Base64.getEncoder().encodeToString(baos.toByteArray())
				} else {
					println("DEBUG: Saving map - no MAP_ID component found!")
					println("DEBUG: Saving map - available components: ${stack.method_57353()}")
					null
				}

				// slot records the index i, which both writers use to put the stack back in the
				// same place.
				contents += ItemStackData(
					itemId = itemId,
					count = stack.method_7947(),
					nbt = nbtString,
					customName = customName,
					lore = lore,
					enchantments = null,
					serializedStack = serializedStack,
					slot = i
				)

				println("DEBUG: Saved map with enhanced data:")
				println("DEBUG: - Name (serialized): ${customName?.take(50)}...")
				println("DEBUG: - Lore lines: ${lore?.size ?: 0}")
				println("DEBUG: - Serialized stack present: ${serializedStack != null}")
			}
		}
		return contents
	}

	/**
	 * Any non-empty stack counts, not only maps, so a chest holding one unrelated item is not
	 * empty.
	 */
	fun isChestEmpty(chestInventory: ChestInventory): Boolean {
		for (i in 0 until chestInventory.getTotalSize()) {
			val stack = chestInventory.getStack(i)
			if (!stack.method_7960()) {
				return false
			}
		}
		return true
	}

	/**
	 * Counts occupied slots rather than items: a slot holding a stack of 64 adds 1.
	 */
	fun getChestItemCount(chestInventory: ChestInventory): Int {
		var count = 0
		for (i in 0 until chestInventory.getTotalSize()) {
			val stack = chestInventory.getStack(i)
			if (!stack.method_7960()) {
				count++
			}
		}
		return count
	}

	/**
	 * Does the same per-slot capture as the single-chest overload, but over all getTotalSize()
	 * slots of the ChestInventory. For a pair, the recorded slot numbers cover both chests as
	 * getStack numbers them. The load checks treat slot 27 and above as needing a double chest.
	 */
	fun readChestContents(chestInventory: ChestInventory): List<ItemStackData> {
		val contents = mutableListOf<ItemStackData>()
		val totalSize = chestInventory.getTotalSize()
		println("DEBUG: Reading chest contents - Total slots: $totalSize, Double chest: ${chestInventory.isDoubleChest}")
		for (i in 0 until totalSize) {
			val stack = chestInventory.getStack(i)
			// Only filled maps are saved
			if (!stack.method_7960() && stack.method_7909() == class_1802.field_8204) {
				val itemId = stack.method_7909().method_40131().method_40237().method_29177().toString()

				// Debug: Print the map's components
				println("DEBUG: Saving map - all components:")
				println("DEBUG: MAP_ID: ${stack.method_58694(class_9334.field_49646)}")
				println("DEBUG: CUSTOM_DATA: ${stack.method_58694(class_9334.field_49628)}")

				// Read the custom name as plain text
				val customName = try {
					val nameComponent = stack.method_58694(class_9334.field_49631)
					if (nameComponent != null) {
						nameComponent.string
					} else null
				} catch (e: Exception) {
					println("Failed to serialize custom name: ${e.message}")
					null
				}

				// Read the lore lines as plain text
				val lore = try {
					val loreComponent = stack.method_58694(class_9334.field_49632)
					if (loreComponent != null) {
						loreComponent.comp_2400().map { it.string }
					} else null
				} catch (e: Exception) {
					println("Failed to serialize lore: ${e.message}")
					null
				}

				// Store the item id and count as base64-encoded compressed NBT
				val serializedStack = try {
					val tempNbt = class_2487().apply {
						method_10582("id", stack.method_7909().method_40131().method_40237().method_29177().toString())
						method_10569("count", stack.method_7947())
					}

					// Convert to compressed byte array and encode as base64
					val baos = java.io.ByteArrayOutputStream()
					class_2507.method_10634(tempNbt, baos)
					java.util.Base64.getEncoder().encodeToString(baos.toByteArray())
				} catch (e: Exception) {
					println("Failed to serialize complete ItemStack: ${e.message}")
					null
				}

				// Get the map ID properly from the MAP_ID component
				val mapIdComponent = stack.method_58694(class_9334.field_49646)
				val nbtString = if (mapIdComponent != null) {
					// Extract the actual map ID number
					val mapId = mapIdComponent.comp_2315()
					println("DEBUG: Saving map - extracted map ID: $mapId")
					println("DEBUG: Saving map - mapIdComponent: $mapIdComponent")
					// Store the map ID in a proper NBT compound
					val nbtCompound = class_2487().apply {
						method_10569("map", mapId)
					}
					// Encode the compressed NBT as base64
					val baos = java.io.ByteArrayOutputStream()
					class_2507.method_10634(nbtCompound, baos)
					java.util.Base64.getEncoder().encodeToString(baos.toByteArray())
				} else {
					println("DEBUG: Saving map - no MAP_ID component found!")
					println("DEBUG: Saving map - available components: ${stack.method_57353()}")
					null
				}

				contents += ItemStackData(
					itemId = itemId,
					count = stack.method_7947(),
					nbt = nbtString,
					customName = customName,
					lore = lore,
					enchantments = null,
					serializedStack = serializedStack,
					slot = i
				)

				println("DEBUG: Saved map with enhanced data:")
				println("DEBUG: - Name (serialized): ${customName?.take(50)}...")
				println("DEBUG: - Lore lines: ${lore?.size ?: 0}")
				println("DEBUG: - Serialized stack present: ${serializedStack != null}")
			}
		}
		println("DEBUG: Total maps found: ${contents.size}")
		return contents
	}

	/**
	 * Clears every slot of the chest first, so anything in it is lost before restoration, even
	 * when later entries fail. Each entry then goes back into its recorded slot through the first
	 * path that works: the serializedStack path, a compound stored under nbt, or a plain stack
	 * from itemId and count. A failure in one entry is printed and the loop moves on.
	 */
	fun writeChestContents(chest: class_2595, contents: List<ItemStackData>) {
		// Clear the chest first
		for (i in 0 until chest.method_5439()) {
			chest.method_5447(i, class_1799.field_8037)
		}

		for (itemData in contents) {
			val slotIndex = itemData.slot
			// Entries recorded from a larger chest are dropped here. Slot 40 in a 27-slot chest is
			// skipped with a warning.
			if (slotIndex >= chest.method_5439()) {
				println("Warning: Slot $slotIndex is out of chest bounds, skipping item ${itemData.itemId}")
				continue
			}

			try {
				var stack: class_1799? = null

				// First try to restore from the serialized stack
				if (itemData.serializedStack != null) {
					try {
						val stackBytes = java.util.Base64.getDecoder().decode(itemData.serializedStack)
						// Decodes the base64 and reads the bytes with class_2507.method_10629
						// under class_2505.method_53898(), the pair this class uses for every
						// compound it reads. A malformed string throws and moves to the fallback
						// path.
						val stackNbt = class_2507.method_10629(java.io.ByteArrayInputStream(stackBytes), class_2505.method_53898())

						// Create item from serialized data
						// Create a new ItemStack directly from the item registry and count
						val itemId = stackNbt.method_10558("id").orElse("")
						// A missing id becomes an empty string and a missing count becomes 1, so
						// an entry without a count restores as a single item.
						val count = stackNbt.method_10550("count").orElse(1)
						val item = class_7923.field_41178.method_63535(class_2960.method_60654(itemId))
						// The new stack is built from the registry item for the saved id. The map
						// ID, which serializedStack never holds, is added next from the separate
						// nbt field.
						stack = class_1799(item, count)
						// Apply the map id from the nbt field, and the saved custom name and lore
						if (item == class_1802.field_8204) extractMapIdFromNBT(itemData.nbt)?.let { stack.method_57379(class_9334.field_49646, class_9209(it)) }
						itemData.customName?.let { stack.method_57379(class_9334.field_49631, class_2561.method_43470(it)) }
						if (!itemData.lore.isNullOrEmpty()) stack.method_57379(class_9334.field_49632, class_9290(itemData.lore.map { class_2561.method_43470(it) }))
						println("DEBUG: Restored item from serialized stack: ${itemData.itemId}")

						// Verify the restoration worked correctly
						val customNameComponent = stack.method_58694(class_9334.field_49631)
						println("DEBUG: - Custom Name: ${customNameComponent?.string}")

						val loreComponent = stack.method_58694(class_9334.field_49632)
						println("DEBUG: - Lore: ${loreComponent?.comp_2400()?.size}")

						val mapIdComponent = stack.method_58694(class_9334.field_49646)
						println("DEBUG: - MAP_ID: $mapIdComponent")

						chest.method_5447(slotIndex, stack)
						// Once this path succeeds the loop moves on; the map id, name and lore were
						// applied above.
						continue // Successfully restored, skip to next item
					} catch (e: Exception) {
						println("Failed to restore from serialized stack, falling back to manual restoration: ${e.message}")
						// Fall through to manual restoration below
					}
				}

				// Create base item stack
				val item = class_7923.field_41178.method_63535(class_2960.method_60654(itemData.itemId))
				// Fallback path: the stack is rebuilt from the entry's own itemId and count. It is
				// used when serializedStack is absent or could not be decoded.
				stack = class_1799(item, itemData.count)

				// Restore custom name properly using modern data components
				if (itemData.customName != null) {
					try {
						stack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
					} catch (e: Exception) {
						println("Failed to restore custom name: ${e.message}")
						stack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
					}
				}

				// Restore lore properly using modern data components
				if (!itemData.lore.isNullOrEmpty()) {
					try {
						val loreLines = itemData.lore.map { class_2561.method_43470(it) }
						val loreComponent = class_9290(loreLines)
						stack.method_57379(class_9334.field_49632, loreComponent)
					} catch (e: Exception) {
						println("Failed to restore lore component: ${e.message}")
					}
				}

				// Apply NBT if present
				if (itemData.nbt != null) {
					try {
						// Decode the base64 NBT string
						val nbtBytes = java.util.Base64.getDecoder().decode(itemData.nbt)
						// For a map whose compound has a map key, a new stack is built carrying
						// that ID and the name. Any other compound is attached whole under
						// field_49628. Both branches place their stack and skip the plain
						// placement further down.
						val nbtCompound = class_2507.method_10629(java.io.ByteArrayInputStream(nbtBytes), class_2505.method_53898())

						// Check if this NBT contains map data
						if (item == class_1802.field_8204 && nbtCompound.method_10545("map")) {
							// Get the map ID from the NBT
							val mapId = nbtCompound.method_10550("map").orElse(0)
							println("DEBUG: Loading map - map ID from NBT: $mapId")

							// Create a fresh map ItemStack with the correct map ID component
							val newStack = class_1799(class_1802.field_8204, itemData.count)

							// Apply the map ID component
							val mapIdComponent = class_9209(mapId)
							newStack.method_57379(class_9334.field_49646, mapIdComponent)

							// Apply the custom name
							if (itemData.customName != null) {
								newStack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
							}

							println("DEBUG: Loading map - created stack with MAP_ID: ${newStack.method_58694(class_9334.field_49646)}")
							println("DEBUG: Loading map - stack item: ${newStack.method_7909()}")
							println("DEBUG: Loading map - stack components: ${newStack.method_57353()}")

							chest.method_5447(slotIndex, newStack)

							if (nbtCompound.method_10545("Decorations")) {
								nbtCompound.method_10580("Decorations")
							}

							continue // Skip the rest of the processing for maps
						} else {
							// Apply the NBT data to the item
							val newStack = class_1799(item, itemData.count)

							// The whole decoded compound becomes the stack's field_49628 data, so
							// every key saved in nbt is restored there unchanged.
							val nbtComponent = class_9279.method_57456(nbtCompound)
							newStack.method_57379(class_9334.field_49628, nbtComponent)

							// Reapply custom name to make sure it's not overridden
							if (itemData.customName != null) {
								newStack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
							}

							chest.method_5447(slotIndex, newStack)
							continue // Skip the rest of the processing since we've applied the NBT
						}
					} catch (e: Exception) {
						// If nbt cannot be decoded, the stack already built above, with its name
						// and lore, is placed instead.
						println("Failed to apply NBT data to item: ${e.message}")
						// Fall back to basic item restoration if NBT decoding fails
						// But make sure custom name is still applied
						if (itemData.customName != null) {
							stack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
						}

						chest.method_5447(slotIndex, stack)
						continue // Restored basic item
					}
				}

				// Apply custom name if no NBT was applied
				if (itemData.customName != null) {
					stack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
				}

				// Reached only when nbt is null. It places the stack built from itemId, with its
				// name and lore.
				chest.method_5447(slotIndex, stack)
			} catch (e: Exception) {
				println("Failed to restore item ${itemData.itemId}: ${e.message}")
			}
		}
	}

    /**
     * Write chest contents to inventory with enhanced error handling and double chest support
     */
    fun writeChestContents(chestInventory: ChestInventory, contents: List<ItemStackData>) {
        // Uses the same restoration scheme as the single-chest writer, but works through
        // ChestInventory so a pair is filled as one inventory. It adds one more step: if anything
        // outside the inner handlers throws, a plain stack carrying only the custom name is tried
        // before the slot is left empty.
        val totalSize = chestInventory.getTotalSize()
        println("DEBUG: Writing chest contents - Total slots: $totalSize, Double chest: ${chestInventory.isDoubleChest}")
        println("DEBUG: Items to restore: ${contents.size}")

        // Clear the inventory first
        chestInventory.clear()

        // Place items in their saved slots
        contents.forEach { itemData ->
            val slotIndex = itemData.slot

            // Validate slot index against actual chest size
            if (slotIndex >= totalSize) {
                // With 27 slots in total, an entry recorded in slot 30 is skipped here and the
                // warning reports max 26. return@forEach acts as continue for the lambda.
                println("Warning: Slot $slotIndex is out of chest bounds (max: ${totalSize - 1}), skipping item ${itemData.itemId}")
                return@forEach
            }

            try {
                // Prefer restoring from the serialized ItemStack when available
                if (itemData.serializedStack != null) {
                    try {
                        // Only "id" and "count" are read from the decoded compound. A missing
                        // count becomes 1; the map id, custom name and lore come from the entry's
                        // own fields below.
                        val stackBytes = Base64.getDecoder().decode(itemData.serializedStack)
                        val stackNbt = class_2507.method_10629(
                            ByteArrayInputStream(stackBytes),
                            class_2505.method_53898()
                        )
                        val itemId = stackNbt.method_10558("id").orElse("")
                        val count = stackNbt.method_10550("count").orElse(1)

                        // Create base item stack
                        val item = class_7923.field_41178.method_63535(class_2960.method_60654(itemId))
                        val stack = class_1799(item, count)

                        // Special handling for MAP: restore MAP_ID from custom NBT field
                        if (item == class_1802.field_8204 && itemData.nbt != null) {
                            // A bad nbt string only loses the map ID. The exception is caught
                            // here, and the stack still gets its name and lore and is placed.
                            try {
                                val nbtBytes = Base64.getDecoder().decode(itemData.nbt)
                                val mapNbt = class_2507.method_10629(
                                    ByteArrayInputStream(nbtBytes),
                                    class_2505.method_53898()
                                )
                                if (mapNbt.method_10545("map")) {
                                    val mapId = mapNbt.method_10550("map").orElse(0)
                                    val mapIdComponent = class_9209(mapId)
                                    stack.method_57379(class_9334.field_49646, mapIdComponent)
                                    println("DEBUG: Restored MAP_ID from NBT field: $mapId")
                                }
                            } catch (e: Exception) {
                                println("Failed to restore MAP_ID from NBT field: ${e.message}")
                            }
                        }

                        // Apply the saved custom name and lore
                        itemData.customName?.let { stack.method_57379(class_9334.field_49631, class_2561.method_43470(it)) }
                        if (!itemData.lore.isNullOrEmpty()) stack.method_57379(class_9334.field_49632, class_9290(itemData.lore.map { class_2561.method_43470(it) }))

                        println("DEBUG: Restored item from serialized stack: ${itemData.itemId}")
                        println("DEBUG: - Custom Name: ${stack.method_58694(class_9334.field_49631)?.string}")
                        println("DEBUG: - Lore: ${stack.method_58694(class_9334.field_49632)?.comp_2400()?.size}")
                        println("DEBUG: - MAP_ID: ${stack.method_58694(class_9334.field_49646)}")
                        chestInventory.setStack(slotIndex, stack)
                        return@forEach
                    } catch (e: Exception) {
                        // After this catch, execution continues below with the fallback path for
                        // the same entry.
                        println("Failed to restore from serialized stack, falling back to manual restoration: ${e.message}")
                    }
                }

                // Create item stack (fallback path)
                val item = class_7923.field_41178.method_63535(class_2960.method_60654(itemData.itemId))
                val stack = class_1799(item, itemData.count)

                // Apply custom name if present
                if (itemData.customName != null) {
                    try {
                        stack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
                    } catch (e: Exception) {
                        println("Failed to restore custom name: ${e.message}")
                        stack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
                    }
                }

                // Apply lore if present
                if (itemData.lore != null && itemData.lore.isNotEmpty()) {
                    try {
                        val loreLines = itemData.lore.map { class_2561.method_43470(it) }
                        val loreComponent = class_9290(loreLines)
                        stack.method_57379(class_9334.field_49632, loreComponent)
                    } catch (e: Exception) {
                        println("Failed to restore lore component: ${e.message}")
                    }
                }

                // Apply NBT data if present (for advanced items)
                if (itemData.nbt != null) {
                    try {
                        // Decode Base64 NBT data and apply it to the item stack
                        val nbtBytes = Base64.getDecoder().decode(itemData.nbt)
                        val nbtCompound = class_2507.method_10629(
                            ByteArrayInputStream(nbtBytes),
                            class_2505.method_53898()
                        )

                        // Special handling for maps
                        if (item == class_1802.field_8204 && nbtCompound.method_10545("map")) {
                            val mapId = nbtCompound.method_10550("map").orElse(0)
                            println("DEBUG: Loading map - map ID from NBT: $mapId")

                            // Create new stack with base components
                            val newStack = class_1799(class_1802.field_8204, itemData.count)

                            // Apply MAP_ID component
                            val mapIdComponent = class_9209(mapId)
                            newStack.method_57379(class_9334.field_49646, mapIdComponent)

                            // Apply custom name if exists
                            if (itemData.customName != null) {
                                newStack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
                            }

                            println("DEBUG: Loading map - created stack with MAP_ID: ${newStack.method_58694(class_9334.field_49646)}")
                            println("DEBUG: Loading map - stack item: ${newStack.method_7909()}")
                            println("DEBUG: Loading map - stack components: ${newStack.method_57353()}")

                            chestInventory.setStack(slotIndex, newStack)
                            if (nbtCompound.method_10545("Decorations")) {
                                nbtCompound.method_10580("Decorations")
                            }
                        } else {
                            // Convert NBT to a custom data component
                            val newStack = class_1799(item, itemData.count)

                            // Apply custom data component from NBT
                            val nbtComponent = class_9279.method_57456(nbtCompound)
                            newStack.method_57379(class_9334.field_49628, nbtComponent)

                            // Apply custom name if exists
                            if (itemData.customName != null) {
                                newStack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
                            }

                            chestInventory.setStack(slotIndex, newStack)
                        }
                    } catch (e: Exception) {
                        // On a decode failure, the already-built stack with its name and lore is
                        // placed.
                        println("Failed to apply NBT data to item: ${e.message}")
                        // Apply custom name anyway if present
                        if (itemData.customName != null) {
                            stack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
                        }
                        chestInventory.setStack(slotIndex, stack)
                    }
                } else {
                    // Apply custom name if no NBT but name exists
                    if (itemData.customName != null) {
                        stack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
                    }
                    chestInventory.setStack(slotIndex, stack)
                }

            } catch (e: Exception) {
                // One last attempt builds a plain stack from itemId and count with only the name.
                // If that throws too, the slot stays empty after the earlier clear.
                println("Failed to restore item ${itemData.itemId}: ${e.message}")
                e.printStackTrace()

                // Fallback: try to create basic item without advanced components
                try {
                    val item = class_7923.field_41178.method_63535(class_2960.method_60654(itemData.itemId))
                    val fallbackStack = class_1799(item, itemData.count)

                    // Try to apply custom name only as last resort
                    if (itemData.customName != null) {
                        fallbackStack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
                    }

                    chestInventory.setStack(slotIndex, fallbackStack)
                    println("DEBUG: Used fallback restoration for ${itemData.itemId}")
                } catch (fallbackException: Exception) {
                    println("Even fallback restoration failed for ${itemData.itemId}: ${fallbackException.message}")
                    // Last resort: leave slot empty
                }
            }
        }

        // The count printed is the number of entries passed in, not the number actually placed.
        println("DEBUG: Successfully wrote ${contents.size} items to chest inventory")
    }

    /**
     * Register the /artsnap command tree
     */
    private fun registerArtsnapCommand(dispatcher: CommandDispatcher<class_2168>) {
        // Builds the /artsnap tree. Each string() argument takes one unquoted word or a
        // double-quoted phrase, so a piece name with spaces must be quoted, as in /artsnap save
        // "Sky Tower".
        val artsnapCommand = class_2170.method_9247("artsnap")
            // Default command (no arguments) - shows help and status
            .executes { context ->
                showHelpAndStatus(context)
                // Brigadier receives this 1, and the value showHelpAndStatus returns is discarded.
                // The same holds for every handler below, so a failure shows only through the
                // handler's chat messages.
                1
            }
            // /artsnap save [author_name] <name> - Save map piece from equipped chest
            .then(class_2170.method_9247("save")
                .then(class_2170.method_9244("author", string())
                    .suggests { context, builder ->
                        suggestAllAuthors(context, builder)
                    }
                    .then(class_2170.method_9244("piece_name", string())
                        .executes { context ->
                            executeSaveFromChestWithAuthor(context)
                            1
                        }
                    )
                )
                // Fallback for /artsnap save <name> (uses current player as author)
                .then(class_2170.method_9244("piece_name", string())
                    .executes { context ->
                        executeSaveFromChest(context)
                        1
                    }
                )
            )
            // /artsnap load <author_name> <name> [force] - Instantly load specific map piece
            .then(class_2170.method_9247("load")
                .then(class_2170.method_9244("author", string())
                    .suggests { context, builder ->
                        suggestAuthors(context, builder)
                    }
                    .then(class_2170.method_9244("piece_name", string())
                        .suggests { context, builder ->
                            suggestPieceNamesByAuthor(context, builder)
                        }
                        .executes { context ->
                            executeLoadSpecificPiece(context, false)
                            1
                        }
                        .then(class_2170.method_9247("force")
                            .executes { context ->
                                executeLoadSpecificPiece(context, true)
                                // force is a literal after piece_name. /artsnap load <author>
                                // <piece> force passes true, and the piece is then written even
                                // into a non-empty chest.
                                1
                            }
                        )
                    )
                )
            )
            // /artsnap list [author_name] - List map pieces (all or filtered by author)
            .then(class_2170.method_9247("list")
                .executes { context ->
                    executeListMapPieces(context)
                    1
                }
                .then(class_2170.method_9244("author", string())
                    .suggests { context, builder ->
                        suggestAuthors(context, builder)
                    }
                    .executes { context ->
                        executeListMapPiecesByAuthor(context)
                        1
                    }
                )
            )
            // /artsnap search <query> - Search map pieces by name or author
            .then(class_2170.method_9247("search")
                .then(class_2170.method_9244("query", string())
                    .executes { context ->
                        executeSearchMapPieces(context)
                        1
                    }
                )
            )
            // /artsnap export [all] [author_name] [piece_name] - Export map pieces
            .then(class_2170.method_9247("export")
                .then(class_2170.method_9247("all")
                    .executes { context ->
                        executeExportAll(context)
                        // Brigadier tries a matching literal before argument nodes, so the word
                        // all always reaches this branch. An author named all cannot be exported
                        // through the author forms.
                        1
                    }
                )
                .then(class_2170.method_9244("author", string())
                    .suggests { context, builder ->
                        suggestAuthors(context, builder)
                    }
                    .executes { context ->
                        executeExportAuthor(context)
                        1
                    }
                )
                .then(class_2170.method_9244("author", string())
                    .suggests { context, builder ->
                        suggestAuthors(context, builder)
                    }
                    .then(class_2170.method_9244("piece_name", string())
                        .suggests { context, builder ->
                            suggestPieceNamesByAuthor(context, builder)
                        }
                        .executes { context ->
                            executeExportPiece(context)
                            // Brigadier merges a child with an existing name into that node. The
                            // two author nodes therefore become one node, which both executes on
                            // its own and accepts a following piece_name.
                            1
                        }
                    )
                )
            )
            // /artsnap import <filename> - Import map pieces from file
            .then(class_2170.method_9247("import")
                .then(class_2170.method_9244("filename", string())
                    .suggests { context, builder ->
                        suggestExportFiles(context, builder)
                    }
                    .executes { context ->
                        executeImport(context)
                        1
                    }
                )
            )

        dispatcher.register(artsnapCommand)
    }

    /**
     * Show help and status when no arguments are provided
     */
    private fun showHelpAndStatus(context: CommandContext<class_2168>): Int {
        val source = context.source
        val player = source.method_44023()

        if (player != null) {
            // Load world-specific data
            val world = player.method_51469()
            // Refills mapData from this world's file, so the totals below count this world's
            // pieces.
            loadWorldData(world)

            val totalPieces = mapData.pieces.size
            // Counts pieces whose author key resolves, through uuidToUsername without an override,
            // to a name equal to the player's own ignoring case. A key that cannot be resolved
            // yields the UUID text and is not counted.
            val playerPieces = mapData.pieces.count { piece ->
                uuidToUsername(piece.author, player.method_51469().method_8503()).equals(player.method_5477().string, ignoreCase = true)
            }

            // The § codes set chat colours. The branch for a source without a player shows the
            // same command list without counts and reads no piece data.
            source.method_45068(class_2561.method_43470("§6=== ArtSnap Map Manager ==="))
            source.method_45068(class_2561.method_43470("§7Total map pieces: §e$totalPieces"))
            source.method_45068(class_2561.method_43470("§7Your pieces: §e$playerPieces"))
            source.method_45068(class_2561.method_43470(""))
            source.method_45068(class_2561.method_43470("§6Commands:"))
            source.method_45068(class_2561.method_43470("§7• Save: /artsnap save [author] <name>"))
            source.method_45068(class_2561.method_43470("§7• Load: /artsnap load <author> <name>"))
            source.method_45068(class_2561.method_43470("§7• List: /artsnap list [author]"))
            source.method_45068(class_2561.method_43470("§7• Search: /artsnap search <query>"))
            source.method_45068(class_2561.method_43470("§7• Export: /artsnap export [all|author|author piece]"))
            source.method_45068(class_2561.method_43470("§7• Import: /artsnap import <filename>"))
        } else {
            source.method_45068(class_2561.method_43470("§6=== ArtSnap Map Manager ==="))
            source.method_45068(class_2561.method_43470("§7Commands:"))
            source.method_45068(class_2561.method_43470("§7• Save: /artsnap save [author] <name>"))
            source.method_45068(class_2561.method_43470("§7• Load: /artsnap load <author> <name>"))
            source.method_45068(class_2561.method_43470("§7• List: /artsnap list [author]"))
            source.method_45068(class_2561.method_43470("§7• Search: /artsnap search <query>"))
            source.method_45068(class_2561.method_43470("§7• Export: /artsnap export [all|author|author piece]"))
            source.method_45068(class_2561.method_43470("§7• Import: /artsnap import <filename>"))
        }

        return 1
    }

    /**
     * Suggest authors when typing author argument - shows online players, cached authors and piece authors
     */
    private fun suggestAllAuthors(
        context: CommandContext<class_2168>,
        builder: SuggestionsBuilder
    ): CompletableFuture<Suggestions> {
        // Suggestion providers run while the player types, so each request here reads the world's
        // piece file from disk through loadWorldData before offering names.
        val player = context.source.method_44023()
        if (player == null) {
            return builder.buildFuture()
        }

        // Load world-specific data
        val world = player.method_51469()
        loadWorldData(world)

        // Update cache if needed
        updateAuthorCache(player.method_51469().method_8503())

        // Get all sources of author names
        val onlinePlayers = getOnlinePlayerNames(player.method_51469().method_8503())
        val cachedAuthorNames = cachedAuthors.map { it.authorName }
        // Piece authors resolve with their stored authorName as the override, so a piece saved
        // under a typed name is suggested by that name.
        val pieceAuthors = mapData.pieces.map { piece ->
            uuidToUsername(piece.author, player.method_51469().method_8503(), piece.authorName)
        }.distinct()

        // Combine all sources and remove duplicates
        val allSuggestions = (onlinePlayers + cachedAuthorNames + pieceAuthors).distinct()

        // distinct removes a name that appears in several sources only when the strings match
        // exactly, so "Artist" and "artist" are both kept.
        allSuggestions.forEach { name -> builder.suggest(name) }
        return CompletableFuture.completedFuture(builder.build())
    }


    /**
     * Offers the same names from the same three sources as suggestAllAuthors. The load, list and
     * export branches use this one, while save uses suggestAllAuthors.
     */
    private fun suggestAuthors(context: CommandContext<class_2168>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        val player = context.source.method_44023() ?: return builder.buildFuture()
        val world = player.method_51469()

        loadWorldData(world)
        updateAuthorCache(player.method_51469().method_8503())

        val onlinePlayers = getOnlinePlayerNames(player.method_51469().method_8503())
        val cachedAuthorNames = cachedAuthors.map { it.authorName }
        val pieceAuthors = mapData.pieces.map { piece ->
            uuidToUsername(piece.author, player.method_51469().method_8503(), piece.authorName)
        }.distinct()

        val allSuggestions = (onlinePlayers + cachedAuthorNames + pieceAuthors).distinct()
        allSuggestions.forEach { builder.suggest(it) }
        return CompletableFuture.completedFuture(builder.build())
    }

    /**
     * Needs the author argument already parsed. It looks the typed name up in the author cache
     * ignoring case, otherwise derives a key with usernameToUuid. It then suggests the distinct
     * names of pieces whose author key equals that key exactly.
     */
    private fun suggestPieceNamesByAuthor(context: CommandContext<class_2168>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        val player = context.source.method_44023() ?: return builder.buildFuture()
        val authorName = StringArgumentType.getString(context, "author")
        val world = player.method_51469()

        loadWorldData(world)
        updateAuthorCache(player.method_51469().method_8503())

        val cachedAuthor = cachedAuthors.find { it.authorName.equals(authorName, ignoreCase = true) }
        // Example: with nobody online and no cache hit, typing artist yields the offline key of
        // artist. That key does not equal the one stored for a piece saved as Artist, so that
        // piece's names are not suggested.
        val authorUuid = cachedAuthor?.authorUuid ?: usernameToUuid(authorName, player.method_51469().method_8503())

        val authorPieces = mapData.pieces.filter { piece ->
            if (authorUuid != null) {
                piece.author == authorUuid
            } else {
                val pieceAuthorName = uuidToUsername(piece.author, player.method_51469().method_8503(), piece.authorName)
                pieceAuthorName.equals(authorName, ignoreCase = true)
            }
        }
        val pieceNames = authorPieces.map { it.pieceName }.distinct()
        pieceNames.forEach { builder.suggest(it) }
        return CompletableFuture.completedFuture(builder.build())
    }

    /**
     * A null server, or a missing player list, gives an empty list rather than null.
     */
    private fun getOnlinePlayerNames(server: MinecraftServer?): List<String> {
        return server?.method_3760()?.method_14571()?.map { it.method_5477().string } ?: emptyList()
    }

    /**
     * A source without a player gets no suggestions. A player gets the export folders that hold
     * export.json plus loose .json files, newest first by lastModified.
     */
    private fun suggestExportFiles(context: CommandContext<class_2168>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        val player = context.source.method_44023() ?: return builder.buildFuture()
        if (!exportsDir.exists()) return CompletableFuture.completedFuture(builder.build())

        // Folder exports carry an export.json; single-file exports are plain .json files
        val files = mutableListOf<String>()
        exportsDir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                val metadataFile = File(file, "export.json")
                if (metadataFile.exists()) {
                    files.add(file.name)
                }
            } else if (file.isFile && file.name.endsWith(".json")) {
                files.add(file.name)
            }
        }

        // Newest exports first
        files.sortByDescending { fileName ->
            File(exportsDir, fileName).lastModified()
        }

        files.forEach { builder.suggest(it) }
        return CompletableFuture.completedFuture(builder.build())
    }
    /**
     * Saves the filled maps in the chest the player looks at as a piece owned by the player's
     * UUID. The chest is read before the world's piece file is loaded. The piece is then appended
     * to the freshly loaded list and written back, and saves are forced so the maps' .dat files
     * reach disk. Nothing stops a second piece with the same author and name; the lookups in load
     * and export return the earliest one.
     */
    private fun executeSaveFromChest(context: CommandContext<class_2168>): Int {
        val player = context.source.method_44023() ?: return 0
        val pieceName = StringArgumentType.getString(context, "piece_name")

        val chestInventory = findChestInventoryLookingAt(player)
        if (chestInventory == null) {
            player.method_64398(class_2561.method_43470("§cYou must be looking at a chest to save map contents!"))
            return 0
        }
        val contents = readChestContents(chestInventory)

        if (contents.isEmpty()) {
            player.method_64398(class_2561.method_43470("§cThe chest must contain at least one filled map!"))
            return 0
        }

        // IDs are deduplicated in order of first appearance. Maps 7, 3 and 7 give [7, 3] and
        // primaryMapId 7. Entries without a readable ID are left out, and a chest where no entry
        // has one stores 0.
        val allMapIds = contents.mapNotNull { extractMapIdFromNBT(it.nbt) }.distinct()
        val primaryMapId = allMapIds.firstOrNull() ?: 0

        // worldId is the dimension key. Pieces from different dimensions of the same save
        // therefore differ here, and loading one into another dimension renumbers its map IDs.
        val dimension = player.method_51469().method_27983().method_29177().toString()

        val uuid = player.method_5845()

        val mapPiece = MapPiece(
            author = uuid,
            pieceName = pieceName,
            originalMapId = primaryMapId,
            originalMapIds = allMapIds,
            worldId = dimension,
            chestContents = contents,
            authorName = player.method_5477().string,
            wasDoubleChest = chestInventory.isDoubleChest
        )

        val world = player.method_51469()
        // Loading just before the append keeps pieces that others saved since this player's last
        // command when the list is written back.
        loadWorldData(world)
        mapData.pieces.add(mapPiece)
        saveWorldData(world)

        if (allMapIds.isNotEmpty()) {
            // Each ID gets its own forceSaveMapData call, so a piece with n map IDs triggers n
            // saves in a row.
            forceSaveAllMapData(world, allMapIds)
            player.method_64398(class_2561.method_43470("§7Saved map data for ${allMapIds.size} maps to disk"))
        }

        player.method_64398(class_2561.method_43470("§aSaved map piece '$pieceName' with ${contents.size} maps!"))
        return 1
    }

    /**
     * Same as executeSaveFromChest, except that the author key comes from the typed name through
     * usernameToUuid. The typed name is stored as authorName with its case as written.
     */
    private fun executeSaveFromChestWithAuthor(context: CommandContext<class_2168>): Int {
        val player = context.source.method_44023() ?: return 0
        val authorName = StringArgumentType.getString(context, "author")
        val pieceName = StringArgumentType.getString(context, "piece_name")

        val chestInventory = findChestInventoryLookingAt(player)
        if (chestInventory == null) {
            player.method_64398(class_2561.method_43470("§cYou must be looking at a chest to save map contents!"))
            return 0
        }
        val contents = readChestContents(chestInventory)

        if (contents.isEmpty()) {
            player.method_64398(class_2561.method_43470("§cThe chest must contain at least one filled map!"))
            return 0
        }

        val allMapIds = contents.mapNotNull { extractMapIdFromNBT(it.nbt) }.distinct()
        val primaryMapId = allMapIds.firstOrNull() ?: 0

        val dimension = player.method_51469().method_27983().method_29177().toString()

        val authorUuid = usernameToUuid(authorName, player.method_51469().method_8503()) ?: authorName

        val mapPiece = MapPiece(
            author = authorUuid,
            pieceName = pieceName,
            originalMapId = primaryMapId,
            originalMapIds = allMapIds,
            worldId = dimension,
            chestContents = contents,
            authorName = authorName,
            wasDoubleChest = chestInventory.isDoubleChest
        )

        val world = player.method_51469()
        loadWorldData(world)
        mapData.pieces.add(mapPiece)
        saveWorldData(world)

        if (allMapIds.isNotEmpty()) {
            forceSaveAllMapData(world, allMapIds)
            player.method_64398(class_2561.method_43470("§7Saved map data for ${allMapIds.size} maps to disk"))
        }

        player.method_64398(class_2561.method_43470("§aSaved map piece '$pieceName' by $authorName with ${contents.size} maps!"))
        return 1
    }
	// Commands
	private fun executeLoadSpecificPiece(context: CommandContext<class_2168>, force: Boolean = false): Int {
		// Writes a stored piece into the chest the player looks at. The piece name must match
		// exactly. The author must match either by the key from usernameToUuid or by a resolved
		// name equal ignoring case. Four checks then run in order: double-chest origin, slots 27
		// and up, entry count against chest size, and emptiness unless force is set.
		val player = context.source.method_44023() ?: return 0
		val authorName = StringArgumentType.getString(context, "author")
		val pieceName = StringArgumentType.getString(context, "piece_name")

		val chestInventory = findChestInventoryLookingAt(player)
		if (chestInventory == null) {
			player.method_64398(class_2561.method_43470("§cYou must be looking at a chest to save map contents!"))
			return 0
		}

		val world = player.method_51469()
		loadWorldData(world)  // Load data for current world

		val authorUuid = usernameToUuid(authorName, world.method_8503())
		// For /artsnap load Artist Tower, a piece named Tower is found but one named tower is not,
		// because only the author side ignores case.
		val piece = mapData.pieces.find { p ->
			(p.author == authorUuid && p.pieceName == pieceName) ||
			(uuidToUsername(p.author, world.method_8503(), p.authorName).equals(authorName, ignoreCase = true) && p.pieceName == pieceName)
		}

		if (piece == null) {
			player.method_64398(class_2561.method_43470("§cMap piece '$pieceName' by $authorName not found!"))
			return 0
		}

		// Check for double chest mismatch
		if (piece.wasDoubleChest && !chestInventory.isDoubleChest) {
			player.method_64398(class_2561.method_43470("§cThis map piece was saved from a double chest and requires a double chest to load!"))
			player.method_64398(class_2561.method_43470("§7Please create a double chest by placing another chest adjacent to this one, then try again."))
			return 0
		}

		// Check if piece has items in upper slots (27-53) but chest is single
		val hasUpperSlotItems = piece.chestContents.any { it.slot >= 27 }
		if (hasUpperSlotItems && !chestInventory.isDoubleChest) {
			player.method_64398(class_2561.method_43470("§cThis map piece contains items in double chest slots and requires a double chest to load!"))
			player.method_64398(class_2561.method_43470("§7Please create a double chest by placing another chest adjacent to this one, then try again."))
			return 0
		}

		// Get current world ID
		val currentWorldId = world.method_27983().method_29177().toString()

		// Check chest size
		if (piece.chestContents.size > chestInventory.getTotalSize()) {
			// This compares the number of entries with the total size, not the highest slot.
			// Twenty maps in slots 0 to 19 fit a 27-slot chest.
			player.method_64398(class_2561.method_43470("§cChest is too small! Need ${piece.chestContents.size} slots, but chest only has ${chestInventory.getTotalSize()} slots."))
			return 0
		}

		// Check if chest is empty (if not force loading)
		val isEmpty = isChestEmpty(chestInventory)
		// itemCount counts occupied slots, so one stack of 64 is reported as one item in the
		// warnings below.
		val itemCount = if (!isEmpty) getChestItemCount(chestInventory) else 0

		if (!isEmpty && !force) {
			player.method_64398(class_2561.method_43470("§cChest is not empty!"))
			player.method_64398(class_2561.method_43470("§7Found $itemCount items that would be overwritten."))
			player.method_64398(class_2561.method_43470("§7Please empty the chest first, or use '/artsnap load <author> <piece_name> force' to continue."))
			return 0
		}

		if (!isEmpty && force) {
			player.method_64398(class_2561.method_43470("§cWARNING: Force loading will PERMANENTLY DELETE $itemCount items from this chest!"))
		}

		// Check if we need to remap map IDs
		val contentsToLoad = if (piece.worldId != currentWorldId) {
			remapMapIds(world, piece.chestContents)
		} else {
			piece.chestContents
		}

		// writeChestContents clears the chest before placing anything, which is why the emptiness
		// check above must come first.
		writeChestContents(chestInventory, contentsToLoad)
		player.method_64398(class_2561.method_43470("§aLoaded map piece '$pieceName' by $authorName!"))
		return 1
	}

	/**
	 * Lists every piece in this world's file with its resolved author. Imported pieces also show
	 * an import tag and their source world. Each line gives the entry count and the save time in
	 * Date's default text.
	 */
	private fun executeListMapPieces(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		val world = player.method_51469()
		loadWorldData(world)

		if (mapData.pieces.isEmpty()) {
			player.method_64398(class_2561.method_43470("§6No map pieces saved yet"))
			return 1
		}

		player.method_64398(class_2561.method_43470("§6All map pieces (${mapData.pieces.size}):"))
		mapData.pieces.forEach { piece ->
			val authorUsername = uuidToUsername(piece.author, world.method_8503(), piece.authorName)
			val importTag = if (piece.isImported) "§e[IMPORT]" else ""
			val worldTag = if (piece.isImported && piece.originalWorldId != null) {
				" §7from §8${piece.originalWorldId}"
			} else ""
			// trimIndent strips the shared indentation and the blank first and last lines, leaving
			// one message of two lines.
			player.method_64398(class_2561.method_43470("""
                §e${piece.pieceName} $importTag §7by §a$authorUsername$worldTag
                §7  Maps: §b${piece.chestContents.size} §7| Saved: §8${Date(piece.savedAt)}
            """.trimIndent()))
		}
		return 1
	}

	/**
	 * Each piece's author is compared for equality with the key usernameToUuid gives for the typed
	 * name. That key is an online player's real UUID, or the offline key of the name in the exact
	 * case typed.
	 */
	private fun executeListMapPiecesByAuthor(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		val authorName = StringArgumentType.getString(context, "author")
		val world = player.method_51469()
		loadWorldData(world)

		val authorUuid = usernameToUuid(authorName, world.method_8503())
		val authorPieces = mapData.pieces.filter {
			if (authorUuid != null) {
				it.author == authorUuid
			} else {
				// Fallback: compare usernames
				uuidToUsername(it.author, world.method_8503(), it.authorName).equals(authorName, ignoreCase = true)
			}
		}

		if (authorPieces.isEmpty()) {
			player.method_64398(class_2561.method_43470("§6No map pieces found by '$authorName'"))
			return 1
		}

		player.method_64398(class_2561.method_43470("§6Map pieces by $authorName (${authorPieces.size}):"))
		authorPieces.forEach { piece ->
			val importTag = if (piece.isImported) "§e[IMPORT]" else ""
			val worldTag = if (piece.isImported && piece.originalWorldId != null) {
				" §7from §8${piece.originalWorldId}"
			} else ""
			player.method_64398(class_2561.method_43470("""
				§e${piece.pieceName} $importTag$worldTag
				§7  Maps: §b${piece.chestContents.size} §7| Saved: §8${Date(piece.savedAt)}
			""".trimIndent()))
		}
		return 1
	}

	/**
	 * Lowercases the query and keeps pieces whose name or resolved author name contains it, so sky
	 * matches SkyLine and a piece by Skyler. A quoted empty query matches every piece.
	 */
	private fun executeSearchMapPieces(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		val query = StringArgumentType.getString(context, "query").lowercase()
		val world = player.method_51469()
		loadWorldData(world)

		val matchingPieces = mapData.pieces.filter { piece ->
			val authorUsername = uuidToUsername(piece.author, world.method_8503(), piece.authorName)
			piece.pieceName.lowercase().contains(query) ||
			authorUsername.lowercase().contains(query)
		}

		if (matchingPieces.isEmpty()) {
			player.method_64398(class_2561.method_43470("§6No map pieces found matching '$query'"))
			return 1
		}

		player.method_64398(class_2561.method_43470("§6Found ${matchingPieces.size} map pieces matching '$query':"))
		matchingPieces.forEach { piece ->
			val authorUsername = uuidToUsername(piece.author, world.method_8503(), piece.authorName)
			val importTag = if (piece.isImported) "§e[IMPORT]" else ""
			val worldTag = if (piece.isImported && piece.originalWorldId != null) {
				" §7from §8${piece.originalWorldId}"
			} else ""
			player.method_64398(class_2561.method_43470("""
                §e${piece.pieceName} $importTag §7by §a$authorUsername$worldTag
                §7  Maps: §b${piece.chestContents.size} §7| Saved: §8${Date(piece.savedAt)}
            """.trimIndent()))
		}
		return 1
	}

	/**
	 * Runs a whole export on the calling thread: one request, every piece staged, then the request
	 * finalised. If addToExport throws because a piece's .dat files cannot be verified, the catch
	 * reports it and the request's staging folder is left for cleanupFailedExports.
	 */
	private fun executeExportAll(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		val world = player.method_51469()  // Get the world for username resolution
		loadWorldData(world)

		if (mapData.pieces.isEmpty()) {
			player.method_64398(class_2561.method_43470("§cNo map pieces to export!"))
			return 0
		}

		try {
			// Create export request
			val exportId = ExportManager.createExportRequest(player, ExportType.ALL)
			player.method_64398(class_2561.method_43470("§6Starting export of all map pieces..."))
			player.method_64398(class_2561.method_43470("§7Request ID: §e$exportId"))

			// Process all pieces in one go (synchronous)
			mapData.pieces.forEach { piece ->
				ExportManager.addToExport(exportId, piece, world)
			}

			// Finalize export
			val exportPath = ExportManager.finalizeExport(exportId)

			// finalizeExport returns null after deleting its partial export folder; the staging
			// folder is kept in that case.
			if (exportPath != null) {
				player.method_64398(class_2561.method_43470("§aSuccessfully exported ${mapData.pieces.size} map pieces"))
				player.method_64398(class_2561.method_43470("§7Export directory: §e${exportPath.name}"))
				return 1
			} else {
				player.method_64398(class_2561.method_43470("§cFailed to complete export"))
				return 0
			}

		} catch (e: Exception) {
			player.method_64398(class_2561.method_43470("§cFailed to export: ${e.message}"))
			println("Export error: ${e.message}")
			e.printStackTrace()
			return 0
		}
	}

	/**
	 * Runs the same export sequence as executeExportAll, limited to pieces whose author equals the
	 * key usernameToUuid gives for the typed name.
	 */
	private fun executeExportAuthor(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		val authorName = StringArgumentType.getString(context, "author")
		val world = player.method_51469()  // Get the world for username resolution
		loadWorldData(world)

		val authorUuid = usernameToUuid(authorName, world.method_8503())
		val authorPieces = mapData.pieces.filter {
			if (authorUuid != null) {
				it.author == authorUuid
			} else {
				// Fallback: compare usernames
				uuidToUsername(it.author, world.method_8503(), it.authorName).equals(authorName, ignoreCase = true)
			}
		}

		if (authorPieces.isEmpty()) {
			player.method_64398(class_2561.method_43470("§cNo map pieces found by '$authorName'!"))
			return 0
		}

		try {
			// Create export request
			val exportId = ExportManager.createExportRequest(player, ExportType.AUTHOR)
			player.method_64398(class_2561.method_43470("§6Starting export of map pieces by $authorName..."))
			player.method_64398(class_2561.method_43470("§7Request ID: §e$exportId"))

			// Process all pieces by this author (synchronous)
			authorPieces.forEach { piece ->
				ExportManager.addToExport(exportId, piece, world)
			}

			// Finalize export
			val exportPath = ExportManager.finalizeExport(exportId)

			if (exportPath != null) {
				player.method_64398(class_2561.method_43470("§aSuccessfully exported ${authorPieces.size} map pieces by $authorName"))
				player.method_64398(class_2561.method_43470("§7Export directory: §e${exportPath.name}"))
				return 1
			} else {
				player.method_64398(class_2561.method_43470("§cFailed to complete export"))
				return 0
			}

		} catch (e: Exception) {
			player.method_64398(class_2561.method_43470("§cFailed to export: ${e.message}"))
			println("Export error: ${e.message}")
			e.printStackTrace()
			return 0
		}
	}

	/**
	 * Exports one piece, matched by exact piece name and the author key for the typed name. The
	 * export folder is still named after the request ID, not the piece.
	 */
	private fun executeExportPiece(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		val authorName = StringArgumentType.getString(context, "author")
		val pieceName = StringArgumentType.getString(context, "piece_name")
		val world = player.method_51469()  // Get the world for username resolution
		loadWorldData(world)

		val authorUuid = usernameToUuid(authorName, world.method_8503())
		val piece = mapData.pieces.find { p ->
			if (authorUuid != null) {
				p.author == authorUuid && p.pieceName == pieceName
			} else {
				// Fallback: compare usernames
				uuidToUsername(p.author, world.method_8503(), p.authorName).equals(authorName, ignoreCase = true) && p.pieceName == pieceName
			}
		}

		if (piece == null) {
			player.method_64398(class_2561.method_43470("§cMap piece '$pieceName' by $authorName not found!"))
			return 0
		}

		try {
			// Create export request
			val exportId = ExportManager.createExportRequest(player, ExportType.PIECE)
			player.method_64398(class_2561.method_43470("§6Starting export of map piece '$pieceName' by $authorName..."))
			player.method_64398(class_2561.method_43470("§7Request ID: §e$exportId"))

			// Process the single piece
			ExportManager.addToExport(exportId, piece, world)

			// Finalize export
			val exportPath = ExportManager.finalizeExport(exportId)

			if (exportPath != null) {
				player.method_64398(class_2561.method_43470("§aSuccessfully exported map piece '$pieceName' by $authorName"))
				player.method_64398(class_2561.method_43470("§7Export directory: §e${exportPath.name}"))
				return 1
			} else {
				player.method_64398(class_2561.method_43470("§cFailed to complete export"))
				return 0
			}

		} catch (e: Exception) {
			player.method_64398(class_2561.method_43470("§cFailed to export: ${e.message}"))
			println("Export error: ${e.message}")
			e.printStackTrace()
			return 0
		}
	}


    /**
     * Imports an export into the player's current world. It reads export.json and skips pieces
     * that already exist by name and resolved author. Every remaining map ID gets a new sequential
     * ID above the world's highest, and the entries' nbt is rewritten to match. The matching .dat
     * files are copied under the new numbers, then idcounts.dat is raised. The piece list is saved
     * only after the .dat checks and merge pass.
     */
    private fun executeImport(context: CommandContext<class_2168>): Int {
        val source = context.source
        val player = source.method_44023() ?: return 0
        val filename = StringArgumentType.getString(context, "filename")

        // Build the full path
        val importFile = if (filename.endsWith(".json")) {
            // A name ending in .json is a file directly in the exports folder. Anything else is
            // read as a folder name, so <requestId>_export_<stamp> resolves to that folder's
            // export.json.
            exportsDir.resolve(filename)
        } else {
            exportsDir.resolve(filename).resolve("export.json")
        }

        if (!exportsDir.exists()) {
            player.method_64398(class_2561.method_43470("§cExports directory not found!"))
            return 0
        }

        // Canonical paths resolve .. and links. A name like ../config.json that lands outside the
        // exports folder is refused with the same message as a missing file.
        if (!isInsideExportsDir(importFile)) {
            player.method_64398(class_2561.method_43470("§cImport file '$filename' not found in exports directory!"))
            return 0
        }

        if (!importFile.exists()) {
            player.method_64398(class_2561.method_43470("§cImport file '$filename' not found in exports directory!"))
            player.method_64398(class_2561.method_43470("§7Available exports:"))

            // Shows at most five entries, in listFiles order, which is not sorted.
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
            // Gson returns null for an empty file, which is handled just below. Malformed JSON
            // throws and reaches the outer catch.
            val exportData = GSON.fromJson(json, EnhancedExportData::class.java)

            if (exportData == null) {
                player.method_64398(class_2561.method_43470("§cInvalid export file format!"))
                return 0
            }

            // Get CURRENT world data
            val world = player.method_51469()
            // Refilling mapData from this world makes the duplicate check and the final save work
            // on this world's pieces.
            loadWorldData(world)

            // Track the current world
            val currentWorldId = world.method_27983().method_29177().toString()

            // Save current world state
            player.method_64398(class_2561.method_43470("§7Saving world state before import analysis..."))
            world.method_8503()?.method_3723(true, true, true)

            // Get current map IDs
            val lastFileId = getLastMapIdInWorld(world)
            val idcountsCounter = getIdcountsMapCounter(world)
            val highestId = maxOf(lastFileId, idcountsCounter)
            // The next free ID is one past the larger of the two sources. For example, a last file
            // ID of 41 and a counter of 39 give 42. Only a world with no map yet starts at 0 itself.
            var nextAvailableId = if (highestId == 0 && getWorldDataDirectory(world)?.resolve("map_0.dat")?.exists() != true) 0 else highestId + 1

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
            val allMapIdsFromAllPieces = mutableSetOf<Int>()

            // A piece is skipped when an existing one has the same name ignoring case and an
            // author key that resolves, without override, to the incoming authorUsername ignoring
            // case. Skipped pieces add no IDs, so their .dat files find no mapping later.
            for (enhancedPiece in exportData.pieces) {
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
            // allIdMappings is a single mapping for all pieces, so a map ID shared by two incoming
            // pieces gets the same new ID in both.
            val totalMapsImported = allMapIdsFromAllPieces.size
            nextAvailableId += totalMapsImported // Update next available ID

            player.method_64398(class_2561.method_43470("§7Global ID assignment: $totalMapsImported maps total"))
            player.method_64398(class_2561.method_43470("§7ID mapping sample: ${allIdMappings.entries.take(10).joinToString(", ") { "${it.key}->${it.value}" }}${if (allIdMappings.size > 10) "..." else ""}"))

            // Second: Process each piece and update NBT with new map IDs
            for (enhancedPiece in allPiecesToImport) {
                // Every ID of this piece is in allIdMappings. The mapping below narrows it to the
                // piece's own IDs, which are stored in newGeneratedIds and used to rewrite its
                // entries.
                val pieceMapIds = extractMapIdsFromPiece(enhancedPiece)

                // Create mapping specific to this piece
                val pieceIdMapping = pieceMapIds.associateWith { originalId ->
                    allIdMappings[originalId] ?: originalId
                }

                // Update chest contents with remapped IDs
                val updatedChestContents = enhancedPiece.chestContents.map { itemData ->
                    remapMapIdInNBT(itemData, pieceIdMapping)
                }

                // worldId is set to the current dimension, so a later load here does not renumber
                // again. originalMapId is mapped only when it is one of the piece's nbt IDs, so a
                // stored 0 stays 0. isImported and originalWorldId feed the list output.
                val importedPiece = MapPiece(
                    id = enhancedPiece.id,
                    author = enhancedPiece.author,
                    pieceName = enhancedPiece.pieceName,
                    originalMapId = pieceIdMapping[enhancedPiece.originalMapId] ?: enhancedPiece.originalMapId,
                    originalMapIds = pieceMapIds.map { pieceIdMapping[it] ?: it }.distinct(), // Store pieces' new IDs
                    worldId = currentWorldId,
                    savedAt = enhancedPiece.savedAt,
                    chestContents = updatedChestContents,
                    isImported = true,
                    originalWorldId = enhancedPiece.sourceWorldId,
                    authorName = enhancedPiece.authorUsername,
                    newGeneratedIds = pieceIdMapping, // Store the mapping ONLY for this piece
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
            // For a folder import, importDir is the export folder; for a single .json it is the
            // exports folder itself. The scan also reads one level above that, so .dat files from
            // neighbouring exports can be collected. They are dropped later when their map ID has
            // no mapping.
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
                        // Patterns are tried from most specific down, because find also matches
                        // inside longer names: <requestId>_piece_<pieceId>_map_7 would satisfy
                        // map_(\d+) too. finalizeExport writes the first form, and its lowercase
                        // hex class matches the request UUID used there.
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

                        if (oldMapId != null) {
                            // The old ID is looked up in the global mapping. A file whose ID
                            // belongs to no imported piece is dropped with a warning.
                            val newId = allIdMappings[oldMapId]
                            if (newId == null) {
                                println("WARNING: No ID mapping found for original map ID $oldMapId from file ${file.name}")
                                null
                            } else {
                                ClonedDatFile(
                                    originalMapId = oldMapId,
                                    clonedFileName = file.name,
                                    originalWorldId = exportData.metadata.sourceWorldId,
                                    sourceFilePath = file.absolutePath
                                )
                            }
                        } else {
                            println("Could not parse .dat filename: ${file.name}")
                            null
                        }
                    }

                    // Pass all remapped IDs for verification
                    val targetMapIds = allIdMappings.values.toList()

                    player.method_64398(class_2561.method_43470("§7Verifying target map IDs before merge: $targetMapIds"))

                    // Verify all source .dat files exist before attempting merge
                    val missingSourceFiles = clonedFilesFromExport.filter { clonedFile ->
                        val sourceFile = File(clonedFile.sourceFilePath ?: clonedMapsDir.resolve(clonedFile.clonedFileName).absolutePath)
                        // A file counts as missing when it is absent, unreadable or empty.
                        val exists = sourceFile.exists() && sourceFile.canRead() && sourceFile.length() > 0
                        if (!exists) {
                            player.method_64398(class_2561.method_43470("§cMissing source file: ${clonedFile.clonedFileName} at ${sourceFile.absolutePath}"))
                        }
                        !exists
                    }

                    // Any missing file aborts the import after all of them are listed. The pieces
                    // already appended to mapData are not saved, so they vanish at the next load.
                    if (missingSourceFiles.isNotEmpty()) {
                        player.method_64398(class_2561.method_43470("§cCannot proceed - ${missingSourceFiles.size} source .dat files are missing or corrupted:"))
                        missingSourceFiles.forEach { file ->
                            player.method_64398(class_2561.method_43470("§7  - ${file.clonedFileName}"))
                        }
                        return 0
                    }

                    player.method_64398(class_2561.method_43470("§7All ${clonedFilesFromExport.size} .dat files verified for merge"))
                    player.method_64398(class_2561.method_43470("§7Starting merge of ${clonedFilesFromExport.size} .dat files..."))

                    val mergeSuccess = mergeMapDatFilesEnhanced(world, clonedFilesFromExport, allIdMappings, datFiles)
                    // With nothing to merge (every piece skipped as a duplicate) there is no failure.
                    if (!mergeSuccess.first && clonedFilesFromExport.isNotEmpty()) {
                        // Reached only when nothing merged, because the first value is false only
                        // for a count of zero. A partial merge takes the success branch.
                        player.method_64398(class_2561.method_43470("§cFailed to merge .dat files (${mergeSuccess.second}/${clonedFilesFromExport.size} successful)"))
                        player.method_64398(class_2561.method_43470("§7Map counter will not be updated due to merge failure"))
                        return 0
                    } else {
                        // Partial merges land here too: with three files and one merged, the
                        // message reports 1.
                        player.method_64398(class_2561.method_43470("§aSuccessfully merged ${mergeSuccess.second} .dat files"))

                        // Verify all merged .dat files can be accessed
                        val verificationResult = verifyMapDatFilesExist(world, targetMapIds)
                        // The check covers map_<newId>.dat for every mapped ID, including IDs
                        // whose file was not in the export. It makes up to three attempts, half a
                        // second apart.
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

            // Persists the imported pieces. This is reached after a successful merge, and also
            // when no .dat files or no export folder were found.
            saveWorldData(world)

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
                // The counter becomes the highest new ID, consistent with computing the next free
                // ID above as the highest used plus one. IDs 42 to 44 set it to 44.
                val newCounter = allIdMappings.values.maxOrNull() ?: 0

                player.method_64398(class_2561.method_43470(""))
                player.method_64398(class_2561.method_43470("§6=== Server Integration ==="))
                player.method_64398(class_2561.method_43470("§7Updating map counter after successful import..."))

                // Get current counter for comparison
                val currentIdcounts = getIdcountsMapCounter(world)
                player.method_64398(class_2561.method_43470("§7Current idcounts.dat counter: §e$currentIdcounts"))
                player.method_64398(class_2561.method_43470("§7New counter will be set to: §e$newCounter"))

                // Runs even when some maps failed verification. It comes after saveWorldData, so
                // the pieces are already stored if this update fails.
                val updateSuccess = updateIdcountsDat(world, newCounter)

                if (updateSuccess) {
                    player.method_64398(class_2561.method_43470("§aSuccessfully updated map counter to: §e$newCounter"))

                    // Force server reload of map data
                    player.method_64398(class_2561.method_43470("§7Reloading server map data..."))
                    reloadServerMapData(player.method_51469().method_8503())
                    player.method_64398(class_2561.method_43470("§aServer map data reloaded"))

                    // Verify the imported maps are accessible
                    player.method_64398(class_2561.method_43470("§7Verifying imported maps are accessible..."))
                    // The booleans follow the order of allIdMappings.values, and only the number
                    // of true results is reported.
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

            // The return statements inside this try leave executeImport directly with 0 and bypass
            // this value.
            1
        } catch (e: Exception) {
            player.method_64398(class_2561.method_43470("§cFailed to import: ${e.message}"))
            println("Import error: ${e.message}")
            e.printStackTrace()
            0
        }
    }

    /**
     * Path.startsWith compares whole name elements, so a sibling folder named exports2 does not
     * count as inside exports.
     */
    private fun isInsideExportsDir(file: File): Boolean {
        val base = exportsDir.canonicalFile.toPath()
        return file.canonicalFile.toPath().startsWith(base)
    }
    /**
     * Gets the world data directory for a given world
     */
    internal fun getWorldDataDirectory(world: class_1937): File? {
        // Without a server, the folder name falls back to world.
        val worldName = world.method_8503()?.method_27728()?.method_150() ?: "world"

        // With a server this is the save's own folder; with none, the directory falls back to
        // "world" under the working directory. The result is <save>/data even when nothing on disk matches.
        val runDirectory = world.method_8503()?.method_3831()?.toFile() ?: File(".")

        val worldDirectory = world.method_8503()?.method_27050(class_5218.field_24188)?.toFile() ?: runDirectory.resolve(worldName)

        return worldDirectory.resolve("data")
    }

    /**
     * Gets the last existing map ID in the world by scanning the data folder
     */
    private fun getLastMapIdInWorld(world: class_1937): Int {
        // Scans the world data folder: map_0.dat, map_7.dat and map_12.dat give 12, and names
        // whose middle is not a number are ignored. A missing folder or one without maps gives 0,
        // the same result as a world whose only map is map_0.dat. That is why executeImport also
        // checks for map_0.dat.
        val worldDataDir = getWorldDataDirectory(world) ?: return 0

        val mapFiles = worldDataDir.listFiles { file ->
            file.isFile && file.name.startsWith("map_") && file.name.endsWith(".dat")
        } ?: return 0

        // Extract all map IDs from filenames and find the highest
        val mapIds = mapFiles.mapNotNull { file ->
            file.name.removePrefix("map_").removeSuffix(".dat").toIntOrNull()
        }

        return mapIds.maxOrNull() ?: 0
    }

    /**
     * Gets the current map counter from idcounts.dat without modifying it
     */
    private fun getIdcountsMapCounter(world: class_1937): Int {
        // Reads the map key of the compound in idcounts.dat. A missing file, a missing key and a
        // read error all give 0, so callers cannot tell those cases apart from a real counter of
        // 0.
        val worldDataDir = getWorldDataDirectory(world) ?: return 0
        val idcountsFile = worldDataDir.resolve("idcounts.dat")

        return try {
            if (!idcountsFile.exists()) {
                println("idcounts.dat not found, assuming counter starts at 0")
                return 0
            }

            val fileBytes = idcountsFile.readBytes()
            val nbt = class_2507.method_10629(ByteArrayInputStream(fileBytes), class_2505.method_53898())
            if (nbt != null) {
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
        // Backs up idcounts.dat to idcounts.dat.backup, sets the map key to newCounter, writes the
        // file and reads it back. A missing file gets a fresh compound. The backup is deleted when
        // the value read back matches. It is copied back when the value does not match or when
        // anything throws. The result says which happened.
        val worldDataDir = getWorldDataDirectory(world) ?: return false
        val idcountsFile = worldDataDir.resolve("idcounts.dat")

        return try {
            // Create backup
            val backupFile = File(idcountsFile.absolutePath + ".backup")
            if (idcountsFile.exists()) {
                idcountsFile.copyTo(backupFile, overwrite = true)
                println("Created backup of idcounts.dat")
            }

            // Read current NBT data
            val nbt = if (idcountsFile.exists()) {
                val fileBytes = idcountsFile.readBytes()
                class_2507.method_10629(ByteArrayInputStream(fileBytes), class_2505.method_53898())
            } else {
                class_2487() // Create new if file doesn't exist
            }

            if (nbt != null) {
                // Update the map counter
                nbt.method_10569("map", newCounter)

                // Write back to file
                val outputStream = ByteArrayOutputStream()
                class_2507.method_10634(nbt, outputStream)
                // The file is written in place with writeBytes; the backup taken above is what
                // preserves the old value.
                idcountsFile.writeBytes(outputStream.toByteArray())

                // Verify the file was written correctly
                val verifyCounter = getIdcountsMapCounter(world)
                // The check reads the file again through getIdcountsMapCounter, so any write that
                // cannot be read back as newCounter fails it.
                if (verifyCounter == newCounter) {
                    println("Successfully updated idcounts.dat map counter to: $newCounter")

                    // Delete backup on success
                    if (backupFile.exists()) {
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
        // Runs a sequence of side effects on the calling thread. First a save, then a pass over
        // every map_<n>.dat in the data folder of the world from method_30002, building a one-map
        // stack per ID and reading the ID back. Then three more saves 100 ms apart, and finally
        // the time nudge. The temporary stacks are discarded. Errors in each stage are printed and
        // do not stop the import.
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
                // The three saves block the calling thread for at least 300 ms in total through
                // Thread.sleep.
                repeat(3) {
                    server.method_3723(true, false, true)
                    Thread.sleep(100) // Small delay between saves
                }

                // Nudge the time of day forward and back
                try {
                    // The value read through method_8532 is set one higher and then straight back
                    // through method_29199, so it ends where it started.
                    val worldTime = world.method_8532()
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
        // Returns one boolean per requested ID, in the same order. True needs map_<id>.dat to
        // exist, be readable and parse, and a stack given that ID to read it back unchanged.
        // Without a data folder, every entry is false.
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
        // Copies map_<mapId>.dat into cloned_maps as artsnap_<pieceId>_map_<mapId>.dat, the form
        // executeImport's second pattern parses. The source must pass up to three existence checks
        // a second apart, with saves forced before each retry. The copy must match the source's
        // length; otherwise the result is null.
        return try {
            val worldDataDir = getWorldDataDirectory(world) ?: return null

            val sourceFileName = "map_$mapId.dat"
            val sourceFile = worldDataDir.resolve(sourceFileName)

            // Verify with retries
            println("Verifying source .dat file exists before cloning: $sourceFileName")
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

                val originalDimension = world.method_27983().method_29177().toString()

                // The ClonedDatFile records the current dimension key as its original world.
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
        // A missing server skips the save. mapId appears only in the log, so every call performs
        // the same save regardless of the ID.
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
        // One forceSaveMapData call per ID, so n IDs cause n saves in a row.
        for (mapId in mapIds) {
            forceSaveMapData(world, mapId)
        }
    }

    /**
     * Clones all map .dat files for the specified art piece
     */
    private fun cloneAllMapDatFilesForPiece(world: class_1937, piece: MapPiece): List<ClonedDatFile> {
        // Saves first so the files are on disk, then clones each distinct map ID of the piece. IDs
        // whose clone fails are left out, so the result can be shorter than the ID list.
        val clonedFiles = mutableListOf<ClonedDatFile>()
        val mapIds = piece.chestContents.mapNotNull { extractMapIdFromNBT(it.nbt) }.distinct()

        // Force save all map data before cloning
        if (mapIds.isNotEmpty()) {
            forceSaveAllMapData(world, mapIds)
        }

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
        // Copies each file by its cloned name into exportDir, overwriting. Missing sources and
        // copy errors are printed and not counted, so the return value is the number actually
        // copied.
        var copiedCount = 0

        for (clonedFile in clonedFiles) {
            try {
                val sourceFile = clonedMapsDir.resolve(clonedFile.clonedFileName)
                if (!sourceFile.exists()) {
                    println("Cloned .dat file not found for copying: ${sourceFile.absolutePath}")
                    continue
                }

                val targetFile = exportDir.resolve(clonedFile.clonedFileName)
                sourceFile.copyTo(targetFile, overwrite = true)

                copiedCount++
                println("Copied cloned .dat file to export: ${clonedFile.clonedFileName}")
            } catch (e: Exception) {
                println("Failed to copy cloned .dat file ${clonedFile.clonedFileName}: ${e.message}")
            }
        }

        return copiedCount
    }


    private val logger = LoggerFactory.getLogger("artsnap")

    /**
     * Looks for each file first in cloned_maps, then in the first artsnap_export* folder that
     * holds it. The file is copied over map_<newId>.dat and the ID inside is rewritten. Files
     * without a source or a mapping are skipped. Returns true when at least one file merged.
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
                var sourceFile = clonedMapsDir.resolve(datFile.clonedFileName)
                
                // If not found in cloned_maps, check export directories
                if (!sourceFile.exists()) {
                    val exportDirCandidates = exportsDir.listFiles { file ->
                        file.isDirectory && file.name.startsWith("artsnap_export")
                    }?.toList() ?: emptyList<File>()
                    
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
                
                // The continue inside the elvis skips a file whose old ID has no mapping.
                val newId = idMapping[datFile.originalMapId] ?: continue
                val targetFile = worldDataDir.resolve("map_${newId}.dat")
                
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
     * Copies each listed .dat file into the world data folder as map_<newId>.dat and rewrites the
     * ID inside. The source is looked for in turn at its recorded path, in sourceFiles by name, in
     * cloned_maps, and in the export folders. Entries without a source or a mapping are skipped.
     * Returns whether any file merged, and the count.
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
                    // Export folders are recognised by either naming: artsnap_export*, or the
                    // <36-char id>_export_<8 digits>_<6 digits> form that finalizeExport creates.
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
                
                val newMapId = idMapping[datFile.originalMapId]
                if (newMapId == null) {
                    println("ERROR: No ID mapping found for original map ID ${datFile.originalMapId}")
                    continue
                }
                
                // The copy below uses overwrite=true, so it replaces any existing map file with
                // the same number.
                val targetFile = worldDataDir.resolve("map_${newMapId}.dat")
                
                println("Copying ${sourceFile.name} (${sourceFile.length()} bytes) -> map_${newMapId}.dat")
                
                sourceFile.copyTo(targetFile, overwrite = true)
                
                if (!targetFile.exists()) {
                    println("ERROR: Failed to copy ${sourceFile.name} to ${targetFile.absolutePath}")
                    continue
                }
                
                // updateMapIdInDatFile prints its own errors, so a file whose rewrite failed is
                // still counted as merged here.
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
     * Rewrites the map key inside the compound's data child when one exists, otherwise at the top
     * level, and writes the whole file back in place. Read or write errors are printed, and the
     * copied file keeps its bytes.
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
                    // If reading the data child throws, the catch below prints the error and the
                    // file stays as copied.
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
     * Collects the set of map IDs from the entries' nbt fields. Entries with no nbt, or no
     * readable ID, add nothing.
     */
    private fun extractMapIdsFromPiece(piece: EnhancedMapPiece): Set<Int> {
        return piece.chestContents.mapNotNull { itemStack ->
            extractMapIdFromNBT(itemStack.nbt)
        }.toSet()
    }
    
    /**
     * Gives the IDs new numbers in ascending order of the old ones. {17, 5, 9} starting from 42
     * gives 5 → 42, 9 → 43 and 17 → 44. An empty set gives an empty map.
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
    
    /**
     * Returns the same entry when it has no readable ID or when the mapping keeps its ID.
     * Otherwise it returns a copy with only nbt rewritten; serializedStack holds no ID and is left
     * alone.
     */
    private fun remapMapIdInNBT(itemStack: ItemStackData, idMapping: Map<Int, Int>): ItemStackData {
        val originalMapId = extractMapIdFromNBT(itemStack.nbt)
        if (originalMapId == null) return itemStack
        
        val newMapId = idMapping[originalMapId] ?: originalMapId
        if (newMapId == originalMapId) return itemStack
        
        val updatedNBT = updateMapIdInNbtString(itemStack.nbt, newMapId)
        
        return itemStack.copy(nbt = updatedNBT)
    }
    
    /**
     * Returns the input unchanged when it is null, lacks a map key or cannot be decoded, so a
     * failed rewrite leaves the old ID in place.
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

    /**
     * /savemapcontents <author> <piece_name>, without suggestions; the author is stored as typed.
     */
    private fun registerSaveMapContentsCommand(dispatcher: CommandDispatcher<class_2168>) {
        val command = class_2170.method_9247("savemapcontents")
            .then(class_2170.method_9244("author", StringArgumentType.string())
                .then(class_2170.method_9244("piece_name", StringArgumentType.string())
                    .executes { ctx -> executeSaveMapContents(ctx) }))
        
        dispatcher.register(command)
    }

    /**
     * The --force literal after piece_name sets force, like force under /artsnap load.
     */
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

    /**
     * Saves to the config-folder store instead of the world's file. The author is stored as the
     * typed text, not a UUID, and worldId and originalWorldId both come from config.worldId.
     * Unlike the /artsnap save paths, it does not force saves for the maps' .dat files.
     */
    private fun executeSaveMapContents(context: CommandContext<class_2168>): Int {
        val source = context.source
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
        
        val primaryMapId = allMapIds.firstOrNull()
        val mapPiece = MapPiece(
            author = author,
            pieceName = pieceName,
            originalMapId = primaryMapId ?: 0,
            originalMapIds = allMapIds,
            worldId = config.worldId,
            originalWorldId = config.worldId,
            chestContents = mapContents,
            authorName = author,
            wasDoubleChest = chestInventory.isDoubleChest
        )
        
        // Reloading just before the append keeps pieces written since the last read. The result is
        // written with saveMapData.
        loadMapData()
        mapData.pieces.add(mapPiece)
        saveMapData()

        source.method_45068(
            class_2561.method_43470("Saved map piece '$pieceName' by $author with ${mapContents.size} maps!")
        )
        return 1
    }

    /**
     * Reads the config-folder store and writes a piece into the chest the player looks at. It runs
     * the same double-chest, upper-slot and emptiness checks as executeLoadSpecificPiece, but no
     * entry-count check.
     */
    private fun executeLoadMapContents(context: CommandContext<class_2168>, force: Boolean = false): Int {
        val source = context.source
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

        // Refilling mapData from the config-folder file replaces whatever an earlier /artsnap
        // command loaded from a world file.
        loadMapData()
        // Takes the first piece whose name matches and whose author is the UUID or, like
        // executeLoadSpecificPiece, resolves to the typed username in any case.
        val mapPiece = mapData.pieces.find { 
            if (authorUuid != null) {
                // Compare UUIDs, or usernames for pieces stored under a typed name
                (it.author == authorUuid || uuidToUsername(it.author, source.method_9211(), it.authorName).equals(author, ignoreCase = true)) && it.pieceName == pieceName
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
            // Only pieces saved under a different config.worldId are renumbered. Pieces from
            // /savemapcontents carry the value that was current when they were saved.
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
    

    /**
     * Matches the lowercased query against the raw author field and the piece name. For pieces
     * from /savemapcontents, the author is the typed name. Unlike /artsnap search, it returns 0
     * when nothing matches.
     */
    private fun executeSearchMapContents(context: CommandContext<class_2168>): Int {
        val source = context.source
        val query = StringArgumentType.getString(context, "query").lowercase()
        
        loadMapData()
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
     * Reads the map key from a base64 compound, such as the one readChestContents stores. Null
     * input, a decode error or a compound without map all give null, so callers can skip those
     * entries with mapNotNull.
     */
    internal fun extractMapIdFromNBT(nbtString: String?): Int? {
        if (nbtString == null) return null

        return try {
            val nbtBytes = Base64.getDecoder().decode(nbtString)
            val nbtCompound = class_2507.method_10629(
                ByteArrayInputStream(nbtBytes),
                class_2505.method_53898()
            )
            // orElse(null) turns a missing map key into null rather than 0.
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
        // Without a data folder, every ID is reported missing.
        val worldDataDir = getWorldDataDirectory(world) ?: return Pair(false, mapIds)
        var missingFiles = mapIds.toMutableList()

        // The first attempt checks at once. Each later one sleeps retryDelayMs, forces saves for
        // the still-missing IDs and checks only those. With maxRetries 3 and 1000 ms, that is at
        // most 2000 ms of sleeping on the calling thread. An empty ID list passes on the first
        // attempt, while maxRetries 0 returns false with the list unchanged.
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
                if (!datFile.exists() || !datFile.canRead() || datFile.length() == 0L) {
                    currentlyMissing.add(mapId)
                    println("Missing .dat file: map_${mapId}.dat (exists: ${datFile.exists()}, readable: ${datFile.canRead()}, size: ${datFile.length()})")
                }
            }

            missingFiles = currentlyMissing

            if (missingFiles.isEmpty()) {
                println("All ${mapIds.size} .dat files verified successfully")
                // A return inside the inline repeat lambda leaves verifyMapDatFilesExist itself.
                return Pair(true, emptyList())
            }
        }

        println("Failed to verify ${missingFiles.size} .dat files after $maxRetries attempts: $missingFiles")
        return Pair(false, missingFiles)
    }

    /**
     * For each entry whose nbt has a map key, builds a copy of the compound with every key kept
     * and map replaced by getNextAvailableMapId. Entries without nbt or a map key, or whose nbt
     * fails to decode, are returned unchanged. Only the nbt field changes; no .dat file is
     * touched.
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
                    // Keys are copied into a new compound rather than edited in place, so the
                    // decoded compound stays as it was read.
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

                    // Counts up past the IDs used by stored pieces. With existing IDs {3, 4, 6},
                    // an original 3 becomes 5 and an original 7 stays 7.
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
     * Returns one above the larger of the highest map_<n>.dat number and the highest ID in any
     * stored piece. Files up to 40 and pieces up to 45 give 46; with neither, the result is 1.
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
        val tempFile = File(file.absolutePath + ".tmp")
        val backupFile = File(file.absolutePath + ".bak")

        try {
            // 1. Back up the existing file, then write to a temporary file
            if (file.exists()) {
                file.copyTo(backupFile, overwrite = true)
            }
            tempFile.writeText(content)

            // 2. Verify the write succeeded
            if (tempFile.length() == 0L) {
                // Empty content also ends here, because writing an empty string leaves a
                // zero-length file.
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
            if (backupFile.exists() && !file.exists()) {
                backupFile.renameTo(file)
            }
            throw e
        }
    }
    

    /**
     * Runs once at startup when config.cleanupOldClones is set. It keeps the ten newest export
     * folders by lastModified, deletes cloned .dat files older than seven days, then removes stale
     * staging folders. Any exception is printed and startup continues.
     */
    private fun cleanupOldFiles() {
        if (!config.cleanupOldClones) return
        
        try {
            // Keep only 10 most recent exports
            if (exportsDir.exists()) {
                val exportDirs = exportsDir.listFiles { file ->
                    file.isDirectory && (file.name.startsWith("artsnap_export") || 
                        file.name.matches(Regex("[a-f0-9-]{36}_export_\\d{8}_\\d{6}")))
                }?.toList() ?: emptyList()
                
                // Only folders matching the export name patterns count. With 13 of them, the three
                // oldest go, and loose .json exports are never touched.
                if (exportDirs.size > 10) {
                    // Sort by modification time and remove oldest ones
                    val sortedDirs = exportDirs.sortedByDescending { it.lastModified() }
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
                // 7*24*60*60*1000 is 604,800,000 ms, which still fits in an Int before it is
                // subtracted from the Long time.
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
            println("Error during file cleanup: ${e.message}")
        }
    }

    // Creates export requests, stages map files into a piece folder, and finalizes a packaged export.
    object ExportManager {

        /**
         * Starts an export. A random UUID names the request and its staging folder is created.
         * metadata.json records the requesting player's UUID, the dimension key and the export
         * type. finalizeExport reads that file back, so this must run first. The ID it returns is
         * passed to addToExport and finalizeExport.
         */
        fun createExportRequest(player: class_3222, type: ExportType): String {
            val requestId = UUID.randomUUID().toString()

            // Create staging directory for this request
            val requestStagingDir = stagingDir.resolve(requestId)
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
            metadataFile.writeText(Artsnap.GSON.toJson(request))

            println("Created export request: $requestId for player: ${player.method_5477().string}")
            return requestId
        }

        /**
         * Stages one piece under pieces/<pieceId>. It forces saves, then requires every
         * map_<id>.dat of the piece to pass up to three checks a second apart. The files are
         * copied into maps/ and piece.json is written. Missing files throw before piece.json is
         * written. A copy whose length differs is logged and left out of the returned list of
         * relative paths.
         */
        fun addToExport(requestId: String, piece: MapPiece, world: class_1937): List<String> {
            val requestStagingDir = stagingDir.resolve(requestId)
            val pieceStagingDir = requestStagingDir.resolve("pieces/${piece.id}")

            // Create piece staging directory
            pieceStagingDir.mkdirs()

            // A fresh Artsnap() gives access to the member helpers. onInitialize does not run for
            // it, and it shares the companion's piece list, cache and config.
            val artsnap = Artsnap()
            val mapIds = piece.chestContents.mapNotNull {
                artsnap.extractMapIdFromNBT(it.nbt)
            }.distinct()

            val copiedFiles = mutableListOf<String>()

            // A piece whose entries carry no map ID still gets a piece.json and exports with no
            // .dat files.
            if (mapIds.isEmpty()) {
                println("No map IDs found in piece: ${piece.pieceName}")
            } else {
                println("Preparing to export ${mapIds.size} map files for piece: ${piece.pieceName}")

                // Force save all map data to ensure .dat files exist
                artsnap.forceSaveAllMapData(world, mapIds)

                // Verify all .dat files exist
                println("Verifying .dat files exist before export...")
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
                // A source that is absent, unreadable or empty is only logged here, since the
                // verification above has already required each file.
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
                authorUsername = artsnap.uuidToUsername(piece.author, world.method_8503(), piece.authorName),
                pieceName = piece.pieceName,
                originalMapId = piece.originalMapId,
                sourceWorldId = piece.worldId,
                savedAt = piece.savedAt,
                chestContents = piece.chestContents,
                clonedDatFiles = emptyList(), // Populated in finalizeExport
                wasDoubleChest = piece.wasDoubleChest
            )

            // clonedDatFiles is left empty here; finalizeExport fills it from the files it
            // actually copies.
            val pieceFile = pieceStagingDir.resolve("piece.json")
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
                val request = Artsnap.GSON.fromJson(metadataFile.readText(), ExportRequest::class.java)

                // Process pieces and place their .dat files at the root of the export directory
                val piecesDir = requestStagingDir.resolve("pieces")
                val enhancedPieces = mutableListOf<EnhancedMapPiece>()
                val allDatFiles = mutableListOf<PackagedDatFile>()

                if (piecesDir.exists()) {
                    // Piece folders without piece.json are passed over. The listFiles order
                    // decides the order of pieces in the export.
                    piecesDir.listFiles { file -> file.isDirectory }?.forEach { pieceDir ->
                        val pieceFile = pieceDir.resolve("piece.json")
                        if (pieceFile.exists()) {
                            val piece = Artsnap.GSON.fromJson(pieceFile.readText(), EnhancedMapPiece::class.java)

                            // Copy this piece's staged .dat files into the export directory
                            val mapsDir = pieceDir.resolve("maps")
                            val pieceDatFiles = mutableListOf<String>()

                            mapsDir.listFiles { file -> file.name.endsWith(".dat") }?.forEach { datFile ->
                                // Use the original map ID from the filename
                                val originalMapId = datFile.name.removePrefix("map_").removeSuffix(".dat").toIntOrNull()
                                // The original ID comes from the staged name: map_12.dat gives 12,
                                // and a name without a number is skipped.
                                if (originalMapId != null) {
                                    val fileName = "${requestId}_piece_${piece.id}_map_${originalMapId}.dat"
                                    val exportedFile = exportDir.resolve(fileName)

                                    datFile.copyTo(exportedFile, overwrite = true)

                                    pieceDatFiles.add(fileName)

                                    // Calculate checksum for integrity
                                    val checksum = calculateChecksum(exportedFile)
                                    // allDatFiles gathers files for every piece processed so far.
                                    // The piece update below therefore filters it by sourcePieceId
                                    // to keep only this piece's entries.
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
                                        originalWorldId = request.worldId
                                    )
                                }
                            )
                            enhancedPieces.add(updatedPiece)
                        }
                    }
                }

                // Create export metadata
                val exportMetadata = ExportMetadata(
                    exportedBy = request.requestingPlayer,
                    sourceWorldId = request.worldId,
                    totalPieces = enhancedPieces.size,
                    description = "Export of ${request.exportType} - Request $requestId"
                )

                // Create the packaged export structure
                val packagedPieces = enhancedPieces.map { piece ->
                    PackagedPiece(
                        piece = piece,
                        datFiles = piece.clonedDatFiles.map { it.clonedFileName }
                    )
                }

                val exportPackage = ExportPackage(
                    requestId = requestId,
                    metadata = request,
                    pieces = packagedPieces,
                    datFiles = allDatFiles
                )

                // Save both export.json (full data) and manifest.json (package structure)
                val exportData = EnhancedExportData(
                    metadata = exportMetadata,
                    pieces = enhancedPieces
                )
                val exportJson = exportDir.resolve("export.json")
                // executeImport reads export.json. manifest.json records the same pieces and files
                // as a package, adding file sizes and checksums.
                artsnap.atomicWrite(exportJson, Artsnap.GSON.toJson(exportData))

                // Save manifest.json
                val manifestFile = exportDir.resolve("manifest.json")
                artsnap.atomicWrite(manifestFile, Artsnap.GSON.toJson(exportPackage))

                println("Finalized export: $exportDirName with ${enhancedPieces.size} pieces and ${allDatFiles.size} dat files")

                // Only clean up staging directory on successful completion
                try {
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
         * Hex MD5 of the whole file. Each of the 16 digest bytes becomes two lowercase hex digits,
         * giving 32 characters. A read failure gives unknown.
         */
        private fun calculateChecksum(file: File): String {
            return try {
                val bytes = file.readBytes()
                val digest = MessageDigest.getInstance("MD5")
                val hash = digest.digest(bytes)
                hash.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                println("Failed to calculate checksum for ${file.name}: ${e.message}")
                "unknown"
            }
        }


        // Cleanup method for failed exports
        fun cleanupFailedExports() {
            // Deletes staging subfolders whose lastModified is more than 86,400,000 ms (one day)
            // in the past. This removes folders left by exports that threw or returned null.
            try {
                // Clean up old staging directories (older than 24 hours)
                if (stagingDir.exists()) {
                    val cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000) // 24 hours ago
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

/**
 * Matches blocks by substring of their string form. The block at pos must contain lectern, and the
 * block directly above must contain chest. At least one of twelve positions derived from pos must
 * contain item_frame. Any block whose string holds those words qualifies.
 */
fun isArtStation(world: class_1937, pos: class_2338): Boolean {
	val state = world.method_8320(pos)
	if (state.method_26204().toString().contains("lectern")) {
		val stateAbove = world.method_8320(class_2338(pos.method_10263(), pos.method_10264() + 1, pos.method_10260()))
		if (stateAbove.method_26204().toString().contains("chest")) {
			// Four offsets of pos, then the same four shifted through method_10084, then again
			// through method_10074.
			val neighbors: List<class_2338> = listOf(
				pos.method_10095(),
				pos.method_10072(),
				pos.method_10078(),
				pos.method_10067(),
				pos.method_10095().method_10084(),
				pos.method_10072().method_10084(),
				pos.method_10078().method_10084(),
				pos.method_10067().method_10084(),
				pos.method_10095().method_10074(),
				pos.method_10072().method_10074(),
				pos.method_10078().method_10074(),
				pos.method_10067().method_10074(),
			)

			for (neighborPos in neighbors) {
				// The first matching neighbour returns true; if none matches, the method falls
				// through to false.
				if (world.method_8320(neighborPos).method_26204().toString().contains("item_frame")) {
					return true
				}
			}
		}
	}
	return false
}
