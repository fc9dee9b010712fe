package org.telberel.artsnap

import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.io.File
import java.util.concurrent.CompletableFuture
import net.fabricmc.api.ModInitializer
import net.minecraft.class_2168
import net.minecraft.class_2561
import net.minecraft.server.MinecraftServer

object Artsnap : ModInitializer {

    /**
     * The path is relative, so it resolves against the process working directory.
     */
    internal val exportsDir = File("config/artsnap/exports")
    /**
     * This is only set by loadWorldData, so every reader below calls that first; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mapData: MapDataStorage
    private val cachedAuthors: MutableList<AuthorCache> = mutableListOf()

    private fun suggestAuthors(context: CommandContext<class_2168>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        // A source without a player gets no suggestions rather than an error.
        val player = context.source.method_44023() ?: return builder.buildFuture()
        val world = player.method_51469()

        loadWorldData(world)
        updateAuthorCache(player.method_51469().method_8503())

        val onlinePlayers = getOnlinePlayerNames(player.method_51469().method_8503())
        val cachedAuthorNames = cachedAuthors.map { it.authorName }
        val pieceAuthors = mapData.pieces.map { piece ->
            uuidToUsername(piece.author, player.method_51469().method_8503(), piece.authorName)
        }.distinct()

        // distinct() is case-sensitive, so "Steve" and "steve" from different sources are both
        // suggested.
        val allSuggestions = (onlinePlayers + cachedAuthorNames + pieceAuthors).distinct()
        allSuggestions.forEach { builder.suggest(it) }
        return CompletableFuture.completedFuture(builder.build())
    }

    private fun suggestPieceNamesByAuthor(context: CommandContext<class_2168>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        val player = context.source.method_44023() ?: return builder.buildFuture()
        val authorName = StringArgumentType.getString(context, "author")
        val world = player.method_51469()

        loadWorldData(world)
        updateAuthorCache(player.method_51469().method_8503())

        // The cache is matched case-insensitively first, and only then is the name looked up on
        // the server.
        val cachedAuthor = this.cachedAuthors.find { it.authorName.equals(authorName, ignoreCase = true) }
        val authorUuid = cachedAuthor?.authorUuid ?: usernameToUuid(authorName, player.method_51469().method_8503())

        // With a known UUID, pieces match on the stored author exactly. Otherwise they match by
        // resolved name, ignoring case. This also covers pieces whose author holds a raw name.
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

    private fun getOnlinePlayerNames(server: MinecraftServer?): List<String> {
        return server?.method_3760()?.method_14571()?.map { it.method_5477().string } ?: emptyList()
    }

    private fun suggestExportFiles(context: CommandContext<class_2168>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        val player = context.source.method_44023() ?: return builder.buildFuture()
        // With no exports directory there is nothing to suggest.
        if (!exportsDir.exists()) return CompletableFuture.completedFuture(builder.build())

        // Folder exports carry an export.json; single-file exports are plain .json files
        val files = mutableListOf<String>()
        // listFiles() returns null on an I/O error, which also yields no suggestions.
        exportsDir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                // A directory only counts as an export if it holds export.json.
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

        // Non-empty contents do not guarantee any map IDs, so allMapIds may be empty and
        // primaryMapId falls back to 0.
        val allMapIds = contents.mapNotNull { extractMapIdFromNBT(it.nbt) }.distinct()
        val primaryMapId = allMapIds.firstOrNull() ?: 0

        val dimension = player.method_51469().method_27983().method_29177().toString()

        val uuid = player.method_5845()

        val mapPiece = MapPiece(
            author = uuid,
            pieceName = pieceName,
            mapId = primaryMapId,
            mapIds = allMapIds,
            dimension = dimension,
            items = contents,
            authorName = player.method_5477().string,
            isDoubleChest = chestInventory.isDoubleChest
        )

        val world = player.method_51469()
        // Reload just before appending, so the piece is added to the stored list and saved
        // together with it.
        loadWorldData(world)
        mapData.pieces.add(mapPiece)
        saveWorldData(world)

        val mapIds = contents.mapNotNull { extractMapIdFromNBT(it.nbt) }.distinct()
        if (mapIds.isNotEmpty()) {
            // Only runs when at least one map ID was found.
            forceSaveAllMapData(world, mapIds)
            player.method_64398(class_2561.method_43470("§7Saved map data for ${mapIds.size} maps to disk"))
        }

        // contents.size counts entries, not distinct maps. Two copies of one map report 2 here but
        // 1 in the map-data message.
        player.method_64398(class_2561.method_43470("§aSaved map piece '$pieceName' with ${contents.size} maps!"))
        return 1
    }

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

        // If the name does not resolve, the typed name itself is stored as the author. Later
        // lookups for that author then match by name.
        val authorUuid = usernameToUuid(authorName, player.method_51469().method_8503()) ?: authorName

        val mapPiece = MapPiece(
            author = authorUuid,
            pieceName = pieceName,
            mapId = primaryMapId,
            mapIds = allMapIds,
            dimension = dimension,
            items = contents,
            authorName = authorName,
            isDoubleChest = chestInventory.isDoubleChest
        )

        val world = player.method_51469()
        loadWorldData(world)
        mapData.pieces.add(mapPiece)
        saveWorldData(world)

        val mapIds = contents.mapNotNull { extractMapIdFromNBT(it.nbt) }.distinct()
        if (mapIds.isNotEmpty()) {
            forceSaveAllMapData(world, mapIds)
            player.method_64398(class_2561.method_43470("§7Saved map data for ${mapIds.size} maps to disk"))
        }

        player.method_64398(class_2561.method_43470("§aSaved map piece '$pieceName' by $authorName with ${contents.size} maps!"))
        return 1
    }
}
