// Stand-in for Minecraft's Items (intermediary class_1802); only the items the mod and the stand-in server use.
package net.minecraft;

public final class class_1802 {
    /** AIR */
    public static final class_1792 field_8162 = new class_1792("minecraft:air");
    /** FILLED_MAP */
    public static final class_1792 field_8204 = new class_1792("minecraft:filled_map");

    private class_1802() {
    }
}
