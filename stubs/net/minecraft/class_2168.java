// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): the player, or the console when null.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;

    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    /** getPlayer */
    public class_3222 method_44023() {
        return player;
    }

    /** sendFeedback */
    public void method_45068(class_2561 message) {
        server.feedback(message.getString());
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }
}
