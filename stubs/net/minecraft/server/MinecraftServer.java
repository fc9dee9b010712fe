// Stand-in for Minecraft's dedicated server (net.minecraft.server.MinecraftServer): a run directory, one open save
// (<run>/<folder>, whose level.dat may give it another name), its players, and the feedback they are sent.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5219;

public class MinecraftServer {
    private final Path runDir;
    private final class_3324 playerManager = new class_3324();
    private final Map<String, class_3218> worlds = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private final Map<String, String> displayNames = new HashMap<>();
    private String levelName = "world";

    public MinecraftServer(Path runDir) {
        this.runDir = runDir;
    }

    /** Stand-in server only: opens another save. */
    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    /** Stand-in server only: the name that the open save's level.dat gives it, where it differs from its folder. */
    public void setDisplayName(String displayName) {
        displayNames.put(levelName, displayName);
    }

    /** Stand-in server only: a message sent to a player or a command source. */
    public void feedback(String message) {
        feedback.add(message);
    }

    /** Stand-in server only: the messages sent since the last call. */
    public List<String> takeFeedback() {
        List<String> taken = new ArrayList<>(feedback);
        feedback.clear();
        return taken;
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getSaveProperties */
    public class_5219 method_27728() {
        return new class_5219(() -> displayNames.getOrDefault(levelName, levelName));
    }

    /** getSavePath: that path in the open save's folder. */
    public Path method_27050(class_5218 path) {
        return runDir.resolve(levelName).resolve(path.relativePath);
    }

    /** getRunDirectory */
    public Path method_3831() {
        return runDir;
    }

    /** saveAll: maps are written when made, so there is nothing more to write. */
    public boolean method_3723(boolean suppressLogs, boolean flush, boolean force) {
        return true;
    }

    /** getOverworld: the open save. */
    public class_3218 method_30002() {
        return worlds.computeIfAbsent(levelName, name -> new class_3218(this));
    }
}
