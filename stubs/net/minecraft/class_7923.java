// Stand-in for Minecraft's Registries (intermediary class_7923): the item registry only.
package net.minecraft;

public final class class_7923 {
    /** ITEM: knows air and filled_map; the stand-in server adds the items it hands out. */
    public static final class_7922<class_1792> field_41178 = new class_7922<>(class_1802.field_8162);

    static {
        field_41178.register("minecraft:air", class_1802.field_8162);
        field_41178.register("minecraft:filled_map", class_1802.field_8204);
    }

    private class_7923() {
    }
}
