// Stand-in for Minecraft's BlockPos (intermediary class_2338); a value, equal by its coordinates.
package net.minecraft;

public record class_2338(int method_10263, int method_10264, int method_10260) {
    /** offset */
    public class_2338 method_10093(class_2350 direction) {
        return new class_2338(method_10263 + direction.dx, method_10264 + direction.dy, method_10260 + direction.dz);
    }

    /** north */
    public class_2338 method_10095() {
        return method_10093(class_2350.field_11043);
    }

    /** south */
    public class_2338 method_10072() {
        return method_10093(class_2350.field_11035);
    }

    /** east */
    public class_2338 method_10078() {
        return method_10093(class_2350.field_11034);
    }

    /** west */
    public class_2338 method_10067() {
        return method_10093(class_2350.field_11039);
    }

    /** up */
    public class_2338 method_10084() {
        // Built directly rather than through method_10093, because this stub's class_2350 has only
        // the four horizontal directions.
        return new class_2338(method_10263, method_10264 + 1, method_10260);
    }

    /** down */
    public class_2338 method_10074() {
        return new class_2338(method_10263, method_10264 - 1, method_10260);
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + method_10263 + ", y=" + method_10264 + ", z=" + method_10260 + "}";
    }
}
