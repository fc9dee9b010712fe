// Stand-in for Minecraft's Item (intermediary class_1792): an item is its identifier here; not the real class.
package net.minecraft;

public class class_1792 {
    private final class_6880<class_1792> entry;

    public class_1792(String id) {
        this.entry = new class_6880<>(new class_5321<>(class_2960.method_60654(id)));
    }

    /** getRegistryEntry */
    public class_6880<class_1792> method_40131() {
        return entry;
    }

    @Override
    public String toString() {
        return entry.method_40237().method_29177().toString();
    }
}
