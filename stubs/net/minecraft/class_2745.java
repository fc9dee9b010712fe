// Stand-in for Minecraft's ChestType (intermediary class_2745).
package net.minecraft;

public enum class_2745 {
    /** SINGLE */
    field_12569,
    /** LEFT */
    field_12574,
    /** RIGHT */
    field_12571
}
