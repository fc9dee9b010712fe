// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): one offline-mode player of the stand-in server.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3222 {
    private final MinecraftServer server;
    private final String name;
    private class_243 eye = new class_243(0.5, 65.62, 0.5);
    private class_243 view = new class_243(0, 0, 1);

    public class_3222(MinecraftServer server, String name) {
        this.server = server;
        this.name = name;
    }

    /** Stand-in server only: turns the player to look along this vector. */
    public void look(class_243 direction) {
        view = direction;
    }

    /** getServerWorld: the save the server has open. */
    public class_3218 method_51469() {
        return server.method_30002();
    }

    /** getCameraPosVec */
    public class_243 method_5836(float tickDelta) {
        return eye;
    }

    /** getRotationVec */
    public class_243 method_5828(float tickDelta) {
        return view;
    }

    /** getUuidAsString: the offline-mode UUID of "OfflinePlayer:<name>". */
    public String method_5845() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** getName */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** sendMessage */
    public void method_64398(class_2561 message) {
        server.feedback(message.getString());
    }
}
