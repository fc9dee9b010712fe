// Stand-in for Minecraft's SaveProperties (intermediary class_5219).
package net.minecraft;

import java.util.function.Supplier;

/**
 * An interface in Minecraft; here a class whose level name comes from a supplier.
 */
public class class_5219 {
    private final Supplier<String> levelName;

    public class_5219(Supplier<String> levelName) {
        this.levelName = levelName;
    }

    /** getLevelName */
    public String method_150() {
        return levelName.get();
    }
}
