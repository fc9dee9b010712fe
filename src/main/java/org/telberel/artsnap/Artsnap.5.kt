package org.telberel.artsnap

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import java.util.Date

import me.lucko.fabric.api.permissions.v0.Permissions
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.minecraft.class_2168
import net.minecraft.class_2170.method_9244 as argument
import net.minecraft.class_2170.method_9247 as literal
import net.minecraft.class_2561

/**
 * Fabric entry point. It wires lifecycle events, player callbacks and the /artsnap command tree.
 * Commands return 1 on success and 0 on failure, and that value is Brigadier's command result.
 */
class Artsnap : ModInitializer {
	/**
	 * Stays false until SERVER_STARTED runs. The join, message and respawn listeners read this
	 * field on every call, so events before start-up see false and later events see the value from
	 * the save.
	 */
	private var spawnSet = false
	private lateinit var achievements: AchievementSystem

	/**
	 * Dependency loading is the first step, before any listener or command is registered.
	 */
	override fun onInitialize() {
		JarDependencyLoader.loadDependencies()

		// Register world lifecycle events
		ServerLifecycleEvents.SERVER_STARTED.register { server ->
			val overworld = server.overworld
			loadWorldData(overworld)

			// mapData is lateinit. Reading it before it is assigned throws, so this line must stay
			// after loadWorldData.
			achievements = AchievementSystem(mapData)

			SpawnProtection.loadSettings(overworld)
			spawnSet = SpawnProtection.hasCustomSpawn(overworld)

			AchievementConfig.loadConfig(overworld)

			// These commands go straight onto the live dispatcher at start-up, not through
			// CommandRegistrationCallback like the /artsnap tree below.
			server.commandManager.dispatcher.register(SpawnProtection.createCommands())
			server.commandManager.dispatcher.register(AchievementConfig.createCommands())
		}

		// A failed reload keeps the previously loaded achievement config.
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register { server, success ->
			if (success) {
				val overworld = server.overworld
				AchievementConfig.loadConfig(overworld)
			}
		}

		// Register event listeners
		PlayerJoinCallback.EVENT.register { _, player, joinsCount ->
			SpawnProtection.onPlayerJoin(player, player.server, spawnSet, joinsCount)
		}

		PlayerMessageCallback.EVENT.register { sender, message, server ->
			SpawnProtection.processAutoGiveMap(sender, message, server, spawnSet, AuthorResolver::resolve)
		}

		PlayerRespawnCallback.EVENT.register { oldServerPlayer, newServerPlayer, alive ->
			SpawnProtection.onPlayerRespawn(oldServerPlayer, newServerPlayer, alive, spawnSet)
		}

		// Register Module 1 commands
		CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
			dispatcher.register(literal("artsnap")
				.requires(Permissions.require("artsnap.commands", 2))
				.then(literal("save")
					.then(
						argument("piece_name", StringArgumentType.string())
							.executes { context ->
								executeSavePiece(context)
							}
							.then(
								argument("force", StringArgumentType.word())
									.executes { context ->
										val force = StringArgumentType.getString(context, "force")
										// Save takes "force" or "true" in any case. Any other word
										// means no force.
										val forceBoolean = force.lowercase() == "force" || force.lowercase() == "true"
										executeSavePiece(context, forceBoolean)
									}
							)
					)
				)
				.then(literal("load").then(argument("author", StringArgumentType.string()).then(argument("piece_name", StringArgumentType.string())
					.executes { context -> executeLoadSpecificPiece(context) }
					.then(argument("force", StringArgumentType.word())
						.executes { context ->
							val force = StringArgumentType.getString(context, "force") == "force"
							// Unlike save, load takes only the exact lowercase word "force".
							// "FORCE" or "true" loads without force.
							executeLoadSpecificPiece(context, force)
						})
				)))
				.then(literal("list")
					.executes(::executeListMapPieces)
					.then(argument("author", StringArgumentType.string())
						.executes(::executeListMapPiecesByAuthor)
					)
				)
				.then(literal("search")
					.then(argument("query", StringArgumentType.string())
						.executes(::executeSearchMapPieces)
					)
				)
				.then(literal("export")
					.then(literal("all").executes(::executeExportAll))
					.then(literal("author").then(argument("author", StringArgumentType.string()).executes(::executeExportAuthor)))
					.then(literal("piece").then(argument("author", StringArgumentType.string()).then(argument("piece_name", StringArgumentType.string()).executes(::executeExportPiece))))
				)
			)
		}

		// Register Module 2 commands
		CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
			ArtsnapExit(dispatcher)
		}

		// Register Module 3 ASP commands (if ServerCore is available)
		if (isServerCoreAvailable()) {
			// The module is loaded by reflection and built with this instance. Any failure is
			// swallowed, so the scoreboard functions are then absent without any message.
			try {
				val functionPoolClass = NativeServiceDiscovery.loadClass("org.telberel.artsnap.ASP.AchievementFunctionPool.AchievementFunctionPool")
				val functionsConstructor = functionPoolClass.getConstructor(Artsnap::class.java)
				val functions = functionsConstructor.newInstance(this)
				NativeServiceDiscovery.registerScoreboardServiceFunctions(functions)
				NativeServiceDiscovery.registerFunction(functions, "skipInitialUpdate")
				NativeServiceDiscovery.registerFunction(functions, "updateScoreboardOrder", 0)
				NativeServiceDiscovery.registerFunction(functions, "forceRefreshScoreboard")
				NativeServiceDiscovery.registerFunction(functions, "handlePlayerError")
				NativeServiceDiscovery.registerFunction(functions, "forceReloadConfig")
				NativeServiceDiscovery.registerFunction(functions, "showStatisticsPage", 1)
				NativeServiceDiscovery.registerFunction(functions, "showBuildingPage", 1)
				NativeServiceDiscovery.registerFunction(functions, "showExplorationPage", 1)
				NativeServiceDiscovery.registerFunction(functions, "showAchievementPage", 1)
				NativeServiceDiscovery.registerFunction(functions, "getQuickStats", 1)
			} catch (e: Exception) {
			}

			// Registered only when ServerCore is detected. A missing class or a failing register
			// call is swallowed.
			CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
				try {
					val achievementsClass = NativeServiceDiscovery.loadClass("org.telberel.artsnap.ASP.AchievementCommands")
					val registerMethod = achievementsClass.getMethod("register", CommandDispatcher::class.java)
					registerMethod.invoke(null, dispatcher)
				} catch (e: Exception) {
				}
			}
		}
	}

	/**
	 * mapData lives here, so it is shared by every Artsnap instance and replaced whenever
	 * loadWorldData runs.
	 */
	companion object {
		// Mod configuration
		const val MOD_ID = "artsnap"

		// Saved map pieces of the loaded world
		private lateinit var mapData: MapDataStorage

		// Function to detect if ServerCore is available
		fun isServerCoreAvailable(): Boolean {
			return NativeServiceDiscovery.isServerCoreAvailable()
		}
	}

	// Commands
	private fun executeLoadSpecificPiece(context: CommandContext<class_2168>, force: Boolean = false): Int {
		// A source that yields no player fails with 0 before any argument is read.
		val player = context.source.method_44023() ?: return 0
		val authorName = StringArgumentType.getString(context, "author")
		val pieceName = StringArgumentType.getString(context, "piece_name")

		val chestInventory = findChestInventoryLookingAt(player)
		if (chestInventory == null) {
			player.method_64398(class_2561.method_43470("§cYou must be looking at a chest to save map contents!"))
			return 0
		}

		val world = player.method_51469()
		// World data is reloaded on every command, so mapData matches the player's current world
		// and not the one loaded at start-up.
		loadWorldData(world)  // Load data for current world

		val authorUuid = usernameToUuid(authorName, world.method_8503())
		// A piece matches on author UUID or on the resolved username (any case), but the piece
		// name must match exactly. The first match wins.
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
		if (piece.chestContents.size > chestInventory.totalSize) {
			// The check counts stored entries, not the highest slot index. For example, 30 entries
			// against a 27-slot chest fail here.
			player.method_64398(class_2561.method_43470("§cChest is too small! Need ${piece.chestContents.size} slots, but chest only has ${chestInventory.totalSize} slots."))
			return 0
		}

		// Check if chest is empty (if not force loading)
		val isEmpty = isChestEmpty(chestInventory)
		// The count is only computed when it will be shown in a message.
		val itemCount = if (!isEmpty) getChestItemCount(chestInventory) else 0

		if (!isEmpty && !force) {
			player.method_64398(class_2561.method_43470("§cChest is not empty!"))
			player.method_64398(class_2561.method_43470("§7Found $itemCount items that would be overwritten."))
			player.method_64398(class_2561.method_43470("§7Please empty the chest first, or use '/artsnap load <author> <piece_name> force' to continue."))
			return 0
		}

		// Force only adds a warning. The chest is then overwritten by writeChestContents below.
		if (!isEmpty && force) {
			player.method_64398(class_2561.method_43470("§cWARNING: Force loading will PERMANENTLY DELETE $itemCount items from this chest!"))
		}

		// Check if we need to remap map IDs
		val contentsToLoad = if (piece.worldId != currentWorldId) {
			// Map IDs belong to one world, so contents from another world get new IDs before they
			// are written. Same-world pieces are written as stored.
			remapMapIds(world, piece.chestContents)
		} else {
			piece.chestContents
		}

		writeChestContents(chestInventory, contentsToLoad)
		player.method_64398(class_2561.method_43470("§aLoaded map piece '$pieceName' by $authorName!"))
		return 1
	}

	private fun executeListMapPieces(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		val world = player.method_51469()
		loadWorldData(world)

		// An empty list counts as success (1), while the export commands treat no pieces as a
		// failure (0).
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
			player.method_64398(class_2561.method_43470("""
                §e${piece.pieceName} $importTag §7by §a$authorUsername$worldTag
                §7  Maps: §b${piece.chestContents.size} §7| Saved: §8${Date(piece.savedAt)}
            """.trimIndent()))
		}
		return 1
	}

	private fun executeListMapPiecesByAuthor(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		val authorName = StringArgumentType.getString(context, "author")
		val world = player.method_51469()
		loadWorldData(world)

		val authorUuid = usernameToUuid(authorName, world.method_8503())
		val authorPieces = mapData.pieces.filter {
			// Once the name resolves to a UUID, only UUIDs are compared, with no username
			// fallback. This differs from load, which accepts either.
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

	private fun executeSearchMapPieces(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		// The query is lowercased, so the search ignores case. Messages echo the lowercased form.
		val query = StringArgumentType.getString(context, "query").lowercase()
		val world = player.method_51469()
		loadWorldData(world)

		// The username is resolved once here and again when printing, so each match triggers two
		// lookups.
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

	private fun executeExportAll(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		val world = player.method_51469()  // Get the world for username resolution
		loadWorldData(world)

		if (mapData.pieces.isEmpty()) {
			player.method_64398(class_2561.method_43470("§cNo map pieces to export!"))
			return 0
		}

		// The request is created, filled and finalized on the command thread, so a large export
		// blocks until it finishes.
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

			// A null path from finalizeExport means the export did not complete. Exceptions are
			// caught below and sent to both the player and the console.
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
			// Errors go to stdout and the stack trace, not to a mod logger.
			println("Export error: ${e.message}")
			e.printStackTrace()
			return 0
		}
	}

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

	private fun executeExportPiece(context: CommandContext<class_2168>): Int {
		val player = context.source.method_44023() ?: return 0
		val authorName = StringArgumentType.getString(context, "author")
		val pieceName = StringArgumentType.getString(context, "piece_name")
		val world = player.method_51469()  // Get the world for username resolution
		loadWorldData(world)

		val authorUuid = usernameToUuid(authorName, world.method_8503())
		// Same UUID-first rule as the author listing. The username is only compared when no UUID
		// resolves, and the piece name always matches exactly.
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

}
