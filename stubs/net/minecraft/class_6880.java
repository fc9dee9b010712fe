// Stand-in for Minecraft's RegistryEntry (intermediary class_6880); not the real class.
package net.minecraft;

public final class class_6880<T> {
    private final class_5321<T> key;

    public class_6880(class_5321<T> key) {
        this.key = key;
    }

    /** registryKey */
    public class_5321<T> method_40237() {
        return key;
    }
}
