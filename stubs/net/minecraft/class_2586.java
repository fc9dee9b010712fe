// Stand-in for Minecraft's BlockEntity (intermediary class_2586): a block entity knows its world and position.
package net.minecraft;

public class class_2586 {
    private final class_1937 world;
    private final class_2338 pos;

    public class_2586(class_1937 world, class_2338 pos) {
        this.world = world;
        this.pos = pos;
    }

    /** getPos */
    public class_2338 method_11016() {
        return pos;
    }

    /** getCachedState: the state the block has now. */
    public class_2680 method_11010() {
        return world.method_8320(pos);
    }
}
