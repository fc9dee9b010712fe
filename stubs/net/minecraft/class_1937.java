// Stand-in for Minecraft's World (intermediary class_1937): blocks and block entities by position, air elsewhere.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class class_1937 {
    private static final class_2680 AIR = new class_2680(new class_2248("minecraft:air"), Map.of());
    private static final class_5321<class_1937> OVERWORLD = new class_5321<>(class_2960.method_60654("minecraft:overworld"));

    private final MinecraftServer server;
    private final Map<class_2338, class_2680> states = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    protected long timeOfDay;

    public class_1937(MinecraftServer server) {
        this.server = server;
    }

    /** Stand-in server only: places a block (null: air) and its block entity (or none). */
    public void setBlock(class_2338 pos, class_2680 state, class_2586 blockEntity) {
        if (state == null) states.remove(pos); else states.put(pos, state);
        if (blockEntity == null) blockEntities.remove(pos); else blockEntities.put(pos, blockEntity);
    }

    /** getBlockState */
    public class_2680 method_8320(class_2338 pos) {
        return states.getOrDefault(pos, AIR);
    }

    /** getBlockEntity */
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /** getServer */
    public MinecraftServer method_8503() {
        return server;
    }

    /** getRegistryKey: every save here is an overworld. */
    public class_5321<class_1937> method_27983() {
        return OVERWORLD;
    }

    /** raycast: walks the ray in small steps and hits the first block that is not air. */
    public class_239 method_17742(class_3959 context) {
        for (int step = 0; step <= 100; step++) {
            class_243 at = context.start.method_1019(context.end.method_1019(context.start.method_1021(-1)).method_1021(step / 100.0));
            class_2338 pos = new class_2338((int) Math.floor(at.x()), (int) Math.floor(at.y()), (int) Math.floor(at.z()));
            if (states.containsKey(pos)) {
                return new class_3965(pos);
            }
        }
        return new class_239(class_239.class_240.field_1333);
    }

    /** getTimeOfDay */
    public long method_8532() {
        return timeOfDay;
    }
}
