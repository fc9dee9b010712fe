/*
 * Holds one item stack as plain data: id, count, name, lore, enchantments, NBT text and slot.
 */
package org.telberel.artsnap

/**
 * Only itemId and count are required; slot defaults to 0, the rest to null.
 */
data class ItemStackData(
    val itemId: String,
    val count: Int,
    val nbt: String? = null,
    val customName: String? = null,
    val lore: List<String>? = null,
    val enchantments: Map<String, Int>? = null,
    val fullNbt: String? = null,
    val serializedStack: String? = null,
    val slot: Int = 0
)
