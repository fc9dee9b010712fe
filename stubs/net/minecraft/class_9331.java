// Stand-in for Minecraft's ComponentType (intermediary class_9331): the key of an item stack component.
package net.minecraft;

public final class class_9331<T> {
    private final String id;

    public class_9331(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
