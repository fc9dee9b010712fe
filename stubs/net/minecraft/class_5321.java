// Stand-in for Minecraft's RegistryKey (intermediary class_5321); not the real class.
package net.minecraft;

public final class class_5321<T> {
    private final class_2960 id;

    public class_5321(class_2960 id) {
        this.id = id;
    }

    /** getValue: the key's identifier. */
    public class_2960 method_29177() {
        return id;
    }
}
