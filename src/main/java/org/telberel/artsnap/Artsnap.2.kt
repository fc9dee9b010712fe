package org.telberel.artsnap

import com.mojang.logging.LogUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_2487
import net.minecraft.class_2505
import net.minecraft.class_2507
import net.minecraft.class_2561
import net.minecraft.class_2595
import net.minecraft.class_2960
import net.minecraft.class_7923
import net.minecraft.class_9209
import net.minecraft.class_9279
import net.minecraft.class_9290
import net.minecraft.class_9334

class Artsnap : ModInitializer {
	private val LOGGER = LogUtils.getLogger()
	/**
	 * ignoreUnknownKeys lets JSON with fields not declared in these classes still decode instead
	 * of throwing.
	 */
	private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

	/**
	 * Every field after name has a default, so JSON that omits counts or colours decodes as zero
	 * or an empty list.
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
	 * inventoryData is nullable and separate from an empty list; both show as "Empty" in
	 * toDetailedDisplayString.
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
		fun toDisplayString(): String {
			val dateStr = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(java.util.Date(timestamp))
			return "($x, $y, $z) in $worldName"
		}

		fun toDetailedDisplayString(): String {
			// Reports the size of the whole list once any entry has a count above zero, e.g. three
			// entries with one count of 2 gives "3 items"; a null list or all-zero counts gives
			// "Empty".
			val totalItems = inventoryData?.find { it.count > 0 }?.let { "${inventoryData.size} items" } ?: "Empty"
			return "($x, $y, $z) - $totalItems"
		}
	}

	/**
	 * slot has no default, so JSON without a slot field fails to decode. nbt and serializedStack
	 * hold base64 text of compressed NBT, not raw SNBT.
	 */
	@Serializable
	data class ItemStackData(
		val itemId: String,
		val count: Int,
		val nbt: String? = null,
		val customName: String? = null,
		val lore: List<String>? = null,
		val map: String? = null,
		val enchantments: List<String>? = null,
		val serializedStack: String? = null,
		val slot: Int
	)

	override fun onInitialize() {
		LOGGER.info("ArtSnap mod initialized successfully!")

		// Initialize the key binding
		ArtsnapClient.registerKeyBindings()

		/**
		 * The property is compared case-insensitively; when it is unset the result is null, so the
		 * receiver is registered.
		 */
		if (System.getProperty("net.fabricmc.api.environment")?.lowercase() != "client") {
			ServerPlayNetworking.registerGlobalReceiver(ArtSnapHelpMessagePacket.TYPE) { payload, context ->
				// Handle the packet on the server side
			}
		}
	}

	/**
	 * Keeps only non-empty stacks whose item equals class_1802.field_8204; every other stack in
	 * the chest is dropped from the result.
	 */
	fun readChestContents(chest: class_2595): List<ItemStackData> {
		val contents = mutableListOf<ItemStackData>()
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
						// The name is kept as a plain string, so styling on the component is not
						// carried into the saved data.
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
					// Only the id and count go into this compound; no other component of the stack
					// is included.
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
						// The id is written under the key "map", which writeChestContents looks up
						// with method_10545("map").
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

				// slot is the index in this chest, and writeChestContents puts the item back at
				// that same index.
				contents += ItemStackData(
					itemId = itemId,
					count = stack.method_7947(),
					nbt = nbtString,
					customName = customName,
					lore = lore,
					map = null,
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

	fun isChestEmpty(chestInventory: ChestInventory): Boolean {
		for (i in 0 until chestInventory.totalSize) {
			val stack = chestInventory.getStack(i)
			if (!stack.method_7960()) {
				return false
			}
		}
		return true
	}

	fun getChestItemCount(chestInventory: ChestInventory): Int {
		var count = 0
		for (i in 0 until chestInventory.totalSize) {
			val stack = chestInventory.getStack(i)
			if (!stack.method_7960()) {
				count++
			}
		}
		return count
	}

	/**
	 * Follows the class_2595 overload step for step; a change to one needs the same change in the
	 * other.
	 */
	fun readChestContents(chestInventory: ChestInventory): List<ItemStackData> {
		val contents = mutableListOf<ItemStackData>()
		val totalSize = chestInventory.totalSize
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
					map = null,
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
	 * Every slot is emptied before writing, so slots with no entry in contents end up empty.
	 */
	fun writeChestContents(chest: class_2595, contents: List<ItemStackData>) {
		// Clear the chest first
		for (i in 0 until chest.method_5439()) {
			chest.method_5447(i, class_1799.field_8037)
		}

		for (itemData in contents) {
			val slotIndex = itemData.slot
			// Entries at or past the chest size are skipped with a warning; the others are still
			// written.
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
						val stackNbt = class_2507.method_10629(java.io.ByteArrayInputStream(stackBytes), class_2505.method_53898())

						// Create item from serialized data
						// Create a new ItemStack directly from the item registry and count
						val itemId = stackNbt.method_10558("id").orElse("")
						val count = stackNbt.method_10550("count").orElse(1)
						val item = class_7923.field_41178.method_63535(class_2960.method_60654(itemId))
						stack = class_1799(item, count)
						println("DEBUG: Restored item from serialized stack: ${itemData.itemId}")

						// Verify the restoration worked correctly
						val customNameComponent = stack.method_58694(class_9334.field_49631)
						println("DEBUG: - Custom Name: ${customNameComponent?.string}")

						val loreComponent = stack.method_58694(class_9334.field_49632)
						println("DEBUG: - Lore: ${loreComponent?.comp_2400()?.size}")

						val mapIdComponent = stack.method_58694(class_9334.field_49646)
						println("DEBUG: - MAP_ID: $mapIdComponent")

						chest.method_5447(slotIndex, stack)
						// Once this path succeeds the loop moves on, so the nbt, customName and
						// lore fields of this entry are not applied.
						continue // Successfully restored, skip to next item
					} catch (e: Exception) {
						println("Failed to restore from serialized stack, falling back to manual restoration: ${e.message}")
						// Fall through to manual restoration below
					}
				}

				// Create base item stack
				val item = class_7923.field_41178.method_63535(class_2960.method_60654(itemData.itemId))
				// This stack is the fallback written in the catch below if the nbt cannot be
				// decoded.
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
						// Reverses the base64 and compressed-NBT encoding done in
						// readChestContents.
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

							// For items other than field_8204 the whole decoded compound is stored
							// as the field_49628 component.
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
						println("Failed to apply NBT data to item: ${e.message}")
						// Fall back to basic item restoration if NBT decoding fails
						// But make sure custom name is still applied
						if (itemData.customName != null) {
							stack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
						}

						// Base64 or NBT errors land here; the stack built earlier, with lore if it
						// was applied, is written instead.
						chest.method_5447(slotIndex, stack)
						continue // Restored basic item
					}
				}

				// Apply custom name if no NBT was applied
				if (itemData.customName != null) {
					stack.method_57379(class_9334.field_49631, class_2561.method_43470(itemData.customName))
				}

				chest.method_5447(slotIndex, stack)
			} catch (e: Exception) {
				println("Failed to restore item ${itemData.itemId}: ${e.message}")
			}
		}
	}
}

/**
 * Always holds 54 slots, so totalSize is 54 and isDoubleChest is true for every instance.
 */
class ChestInventory {
	val slots = MutableList<class_1799>(54) { class_1799.field_8037 }
    val isDoubleChest: Boolean get() = slots.size == 54

    val totalSize: Int get() = slots.size

    /**
     * An index outside 0..53 gives the empty stack instead of throwing.
     */
    fun getStack(index: Int): class_1799 {
        return if (index in slots.indices) slots[index] else class_1799.field_8037
    }

    /**
     * An index outside 0..53 is ignored without any error.
     */
    fun setStack(index: Int, stack: class_1799) {
        if (index in slots.indices) {
            slots[index] = stack
        }
    }

    fun isEmpty(): Boolean {
        return slots.all { it.method_7960() }
    }

    fun getItemCount(): Int {
        return slots.count { !it.method_7960() }
    }
}

/**
 * Matches on substrings of block toString(), so any block whose text contains "lectern", "chest"
 * or "item_frame" passes each check.
 */
fun isArtStation(world: class_1937, pos: class_2338): Boolean {
	val state = world.method_8320(pos)
	if (state.method_26204().toString().contains("lectern")) {
		// The block one y above pos must match "chest".
		val response = world.method_8320(class_2338(pos.method_10263(), pos.method_10264() + 1, pos.method_10260()))
		if (response.method_26204().toString().contains("chest")) {
			// Four offsets of pos, each also taken shifted by method_10084 and by method_10074:
			// twelve positions in all.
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

			for (neighboringBlock in neighbors) {
				// The first match returns true; the rest are not checked.
				if (world.method_8320(neighboringBlock).method_26204().toString().contains("item_frame")) {
					return true
				}
			}
		}
	}
	return false
}
