package org.telberel.artsnap

import net.minecraft.class_1799
import net.minecraft.class_2595

/**
 * Simple data class to represent a chest (or double chest) inventory
 */
data class ChestInventory(
    val primaryChest: class_2595,
    val secondaryChest: class_2595? = null,
    val isDoubleChest: Boolean = secondaryChest != null
) {

    /**
     * Get the total size of this inventory
     */
    fun getTotalSize(): Int = if (isDoubleChest) 54 else 27

    /**
     * Get item stack from specified slot
     */
    fun getStack(slot: Int): class_1799 {
        return when {
            // Slots 27-53 map to the secondary chest at slot minus 27; for example, slot 30 is
            // secondary slot 3.
            isDoubleChest && slot >= 27 -> {
                // Slot is in secondary chest (slots 27-53)
                secondaryChest!!.method_5438(slot - 27)
            }
            else -> {
                // Slot is in primary chest (slots 0-26)
                primaryChest.method_5438(slot)
            }
        }
    }

    /**
     * Set item stack at specified slot
     */
    fun setStack(slot: Int, stack: class_1799) {
        // Without a double chest, every slot goes to the primary chest, including 27 and above.
        when {
            isDoubleChest && slot >= 27 -> {
                // Set in secondary chest (slots 27-53)
                secondaryChest!!.method_5447(slot - 27, stack)
            }
            else -> {
                // Set in primary chest (slots 0-26)
                primaryChest.method_5447(slot, stack)
            }
        }
    }

    /**
     * Clear all items in the inventory
     */
    fun clear() {
        // Clear primary chest
        for (slot in 0 until primaryChest.method_5439()) {
            // Clearing uses each chest's own reported size, not the fixed 27 or 54 from
            // getTotalSize.
            primaryChest.method_5447(slot, class_1799.field_8037)
        }

        // Clear secondary chest if this is a double chest
        if (isDoubleChest) {
            // Requires secondaryChest to be non-null whenever isDoubleChest is true, otherwise the
            // !! throws.
            for (slot in 0 until secondaryChest!!.method_5439()) {
                secondaryChest.method_5447(slot, class_1799.field_8037)
            }
        }
    }

    /**
     * Get the size of the primary chest
     */
    fun getPrimarySize(): Int = primaryChest.method_5439()

    /**
     * Get the size of the secondary chest (if it exists)
     */
    fun getSecondarySize(): Int = if (isDoubleChest) secondaryChest!!.method_5439() else 0
}
