// Stand-in for Minecraft's NbtComponent (intermediary class_9279): custom data held as a compound.
package net.minecraft;

public record class_9279(class_2487 nbt) {
    /** of */
    public static class_9279 method_57456(class_2487 nbt) {
        return new class_9279(nbt);
    }
}
