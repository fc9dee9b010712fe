// Stand-in for Minecraft's Property (intermediary class_2769): the key of a block state value.
package net.minecraft;

public final class class_2769<T> {
    private final String name;

    public class_2769(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
