// Stand-in for Minecraft's NbtSizeTracker (intermediary class_2505): no limit is kept.
package net.minecraft;

public final class class_2505 {
    private class_2505() {
    }

    /** ofUnlimitedBytes */
    public static class_2505 method_53898() {
        return new class_2505();
    }
}
