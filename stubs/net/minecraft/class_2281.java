// Stand-in for Minecraft's ChestBlock (intermediary class_2281).
package net.minecraft;

public class class_2281 extends class_2248 {
    /** CHEST_TYPE */
    public static final class_2769<class_2745> field_10770 = new class_2769<>("type");

    public class_2281(String id) {
        super(id);
    }
}
