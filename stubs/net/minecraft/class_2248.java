// Stand-in for Minecraft's Block (intermediary class_2248): a block is its identifier here.
package net.minecraft;

public class class_2248 {
    private final String id;

    public class_2248(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
