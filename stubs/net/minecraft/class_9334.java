// Stand-in for Minecraft's DataComponentTypes (intermediary class_9334): the components the mod reads and sets.
package net.minecraft;

public final class class_9334 {
    /** MAP_ID */
    public static final class_9331<class_9209> field_49646 = new class_9331<>("minecraft:map_id");
    /** CUSTOM_DATA */
    public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data");
    /** CUSTOM_NAME */
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name");
    /** LORE */
    public static final class_9331<class_9290> field_49632 = new class_9331<>("minecraft:lore");

    private class_9334() {
    }
}
