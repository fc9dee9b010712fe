// Stand-in for Minecraft's HitResult (intermediary class_239).
package net.minecraft;

public class class_239 {
    private final class_240 type;

    public class_239(class_240 type) {
        this.type = type;
    }

    /** getType */
    public class_240 method_17783() {
        return type;
    }

    /** HitResult.Type */
    public enum class_240 {
        /** BLOCK */
        field_1332,
        /** MISS */
        field_1333
    }
}
