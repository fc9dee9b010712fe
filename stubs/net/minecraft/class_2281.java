// Stand-in for Minecraft's ChestBlock (intermediary class_2281).
package net.minecraft;

import java.util.List;

public class class_2281 extends class_2248 {
    /** CHEST_TYPE */
    public static final class_2769<class_2745> field_10770 = new class_2769<>("type");
    /** Stand-in server only: FACING, the side the chest opens to. */
    public static final class_2769<class_2350> FACING = new class_2769<>("facing");
    private static final List<class_2350> CLOCKWISE = List.of(class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039);

    public class_2281(String id) {
        super(id);
    }

    /** getFacing: the side of the other half of a double chest, the facing turned clockwise for LEFT, else anticlockwise. */
    public static class_2350 method_9758(class_2680 state) {
        int turn = state.method_11654(field_10770) == class_2745.field_12574 ? 1 : 3;
        return CLOCKWISE.get((CLOCKWISE.indexOf(state.method_11654(FACING)) + turn) % 4);
    }
}
