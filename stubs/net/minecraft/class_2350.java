// Stand-in for Minecraft's Direction (intermediary class_2350): the four horizontal directions.
package net.minecraft;

public enum class_2350 {
    /** NORTH */
    field_11043(0, 0, -1),
    /** SOUTH */
    field_11035(0, 0, 1),
    /** EAST */
    field_11034(1, 0, 0),
    /** WEST */
    field_11039(-1, 0, 0);

    final int dx;
    final int dy;
    final int dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }
}
