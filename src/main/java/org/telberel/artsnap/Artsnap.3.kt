package org.telberel.artsnap

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType.string
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.concurrent.CompletableFuture
import net.fabricmc.api.ModInitializer
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2505
import net.minecraft.class_2507
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_7923
import net.minecraft.class_9209
import net.minecraft.class_9279
import net.minecraft.class_9290
import net.minecraft.class_9334

/**
 * Registers and serves the /artsnap command. Both the piece storage and the author cache live in
 * the companion, so they are shared by every instance.
 */
class Artsnap : ModInitializer {

    companion object {
        /**
         * Set only by loadWorldData, so every reader here calls loadWorldData first; reading it
         * before any load throws UninitializedPropertyAccessException.
         */
        private lateinit var mapData: MapDataStorage
        /**
         * Lives in the companion, so the list is shared across instances and persists between
         * suggestion calls.
         */
        private val cachedAuthors = mutableListOf<AuthorCache>()
    }

    /**
     * Write chest contents to inventory with enhanced error handling and double chest support
     */
    fun writeChestContents(chestInventory: ChestInventory, contents: List<ItemStackData>) {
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
                println("Warning: Slot $slotIndex is out of chest bounds (max: ${totalSize - 1}), skipping item ${itemData.itemId}")
                return@forEach
            }

            try {
                // Prefer restoring from the serialized ItemStack when available
                if (itemData.serializedStack != null) {
                    try {
                        // Only "id" and "count" are read from the decoded compound. A missing
                        // count becomes 1, and the other fields of the serialized stack are not
                        // applied here.
                        val stackBytes = Base64.getDecoder().decode(itemData.serializedStack)
                        val stackNbt = class_2507.method_10629(
                            ByteArrayInputStream(stackBytes),
                            class_2505.method_53898()
                        )
                        val itemId = stackNbt.method_10558("id").orElse("")
                        val count = stackNbt.method_10550("count").orElse(1)

                        // Create base item stack
                        val item = class_7923.field_41178.method_63535(class_2960.method_60654(itemId)) as class_1792
                        val stack = class_1799(item, count)

                        // Special handling for MAP: restore MAP_ID from custom NBT field
                        if (item == class_1802.field_8204 && itemData.nbt != null) {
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

                        println("DEBUG: Restored item from serialized stack: ${itemData.itemId}")
                        println("DEBUG: - Custom Name: ${stack.method_58694(class_9334.field_49631)?.string}")
                        println("DEBUG: - Lore: ${stack.method_58694(class_9334.field_49632)?.comp_2400()?.size}")
                        println("DEBUG: - MAP_ID: ${stack.method_58694(class_9334.field_49646)}")
                        chestInventory.setStack(slotIndex, stack)
                        // Skips the manual path, so each slot is set once per item on success.
                        return@forEach
                    } catch (e: Exception) {
                        // Reached for a bad Base64 string, unreadable NBT or a failed item lookup.
                        // The manual path below runs next.
                        println("Failed to restore from serialized stack, falling back to manual restoration: ${e.message}")
                    }
                }

                // Create item stack (fallback path)
                val item = class_7923.field_41178.method_63535(class_2960.method_60654(itemData.itemId)) as class_1792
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
                println("Failed to restore item ${itemData.itemId}: ${e.message}")
                e.printStackTrace()

                // Fallback: try to create basic item without advanced components
                try {
                    val item = class_7923.field_41178.method_63535(class_2960.method_60654(itemData.itemId)) as class_1792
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

        println("DEBUG: Successfully wrote ${contents.size} items to chest inventory")
    }

    /**
     * Register the /artsnap command tree
     */
    private fun registerArtsnapCommand(dispatcher: CommandDispatcher<class_2168>) {
        // Every executes lambda returns 1 whatever its handler returned, so the command always
        // reports success to Brigadier.
        val artsnapCommand = class_2170.method_9247("artsnap")
            // Default command (no arguments) - shows help and status
            .executes { context ->
                showHelpAndStatus(context)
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
        // Null when the command source is not a player. Only the player branch loads world data
        // and shows piece counts.
        val player = source.method_44023()

        if (player != null) {
            // Load world-specific data
            val world = player.method_51469()
            loadWorldData(world)

            // Counts pieces in the data loaded for this player's world only.
            val totalPieces = mapData.pieces.size
            // Counts pieces whose author resolves to this player's current name, ignoring case.
            val playerPieces = mapData.pieces.count { piece ->
                uuidToUsername(piece.author, player.method_51469().method_8503()).equals(player.method_5477().string, ignoreCase = true)
            }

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
        val player = context.source.method_44023()
        // Without a player there is no world to load, so no suggestions are offered.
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
        // piece.authorName is passed along so a name can still be shown when the author cannot be
        // resolved from the server.
        val pieceAuthors = mapData.pieces.map { piece ->
            uuidToUsername(piece.author, player.method_51469().method_8503(), piece.authorName)
        }.distinct()

        // Combine all sources and remove duplicates
        val allSuggestions = (onlinePlayers + cachedAuthorNames + pieceAuthors).distinct()

        // Online players come first, then cached authors, then piece authors. distinct() keeps the
        // first occurrence and compares case-sensitively, so ["Alex"] + ["alex", "Alex"] yields
        // "Alex" and "alex".
        allSuggestions.forEach { name -> builder.suggest(name) }
        // Completes immediately, so all suggestion work runs synchronously on the calling thread.
        return CompletableFuture.completedFuture(builder.build())
    }

}
