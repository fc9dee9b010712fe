// Stand-in for Minecraft's RaycastContext (intermediary class_3959): a ray from start to end.
package net.minecraft;

public final class class_3959 {
    final class_243 start;
    final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, Object entity) {
        this.start = start;
        this.end = end;
    }

    /** ShapeType */
    public enum class_3960 {
        /** OUTLINE */
        field_17559
    }

    /** FluidHandling */
    public enum class_242 {
        /** NONE */
        field_1348
    }
}
