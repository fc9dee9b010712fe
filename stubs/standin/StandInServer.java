// The stand-in server: the host's part of Fabric Loader and a dedicated Minecraft server, written to run the mod
// here. It starts the entry points that fabric.mod.json names, builds the commands, and reads a console on standard
// input, with one offline player standing before a chest. Not a real server: no ticking, networking or rendering.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.class_9209;
import net.minecraft.class_9290;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Reads console lines and routes each through run: a leading ! goes to hostAction, which edits the
 * chest at CHEST and SECOND_HALF or writes map files into the open save's data folder, while any
 * other line goes to the Brigadier dispatcher, as the player when it starts with / and as the
 * console otherwise. Feedback collected on the server is then returned with § codes removed. start
 * has to run before run, so that the commands are registered and the chest is placed.
 */
public final class StandInServer {
    public static final class_2338 CHEST = new class_2338(0, 65, 2);
    public static final class_2338 SECOND_HALF = CHEST.method_10078();
    private static final class_2281 CHEST_BLOCK = new class_2281("minecraft:chest");
    private static final String HELP = "Host actions: !map <slot> [name], !item <slot> <item id> [count], !double, !single, "
            + "!clear, !look chest|sky, !chest, !tab <partial command>, !world <name> [level name], !quit";

    public final MinecraftServer server;
    private final class_3222 player;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public StandInServer(Path runDir, String playerName) {
        FabricLoader.getInstance().setGameDir(runDir);
        server = new MinecraftServer(runDir);
        player = new class_3222(server, playerName);
        server.method_3760().method_14571().add(player);
    }

    /** Arguments: the run folder (default run) and the player's name (default Steve). */
    public static void main(String[] args) throws Exception {
        StandInServer host = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"), args.length > 1 ? args[1] : "Steve");
        if (System.getProperty("fabric-api.datagen") != null) {
            System.out.println(host.runDataGenerators());
            return;
        }
        host.start();
        System.out.println("Stand-in server started. /<command> runs as the player, a line without / as the console. " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("!quit"); line = in.readLine()) {
            String output = host.run(line);
            if (!output.isEmpty()) {
                System.out.println(output);
            }
        }
    }

    /** Starts the "main" entry points, fires CommandRegistrationCallback and places the chest. */
    public void start() throws Exception {
        // Only the "main" entry points run in this stub, whereas Fabric Loader on a dedicated
        // server also runs the "server" entry points after them.
        for (Object entrypoint : entrypoints("main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        // The registry access and the environment are both passed as null here, where Fabric API
        // passes real objects, so a callback that uses either of them fails in this stub.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        placeChest();
    }

    /** Runs the "fabric-datagen" entry points instead of the server, and says what packs they made. */
    public String runDataGenerators() throws Exception {
        List<String> report = new ArrayList<>();
        for (Object entrypoint : entrypoints("fabric-datagen")) {
            FabricDataGenerator generator = new FabricDataGenerator();
            ((DataGeneratorEntrypoint) entrypoint).onInitializeDataGenerator(generator);
            report.add("Data generation: " + entrypoint.getClass().getName() + " made " + generator.packs().size() + " pack(s)");
        }
        return report.isEmpty() ? "Data generation: no fabric-datagen entry points" : String.join("\n", report);
    }

    private List<Object> entrypoints(String kind) throws Exception {
        List<Object> result = new ArrayList<>();
        // Entry points are found by reading every fabric.mod.json on the class path, and each
        // entry must be a plain class name with a public no-argument constructor. Fabric Loader
        // also accepts object entries with an adapter and method or field references, which
        // getAsString and newInstance here cannot handle.
        Enumeration<URL> mods = StandInServer.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonArray entries = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray(kind);
                for (JsonElement entry : entries == null ? new JsonArray() : entries) {
                    result.add(Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance());
                }
            }
        }
        return result;
    }

    /** One console line: /command as the player, command as the console, !action for the host; returns the feedback. */
    public String run(String line) {
        try {
            if (line.startsWith("!")) {
                try {
                    hostAction(line.substring(1));
                } catch (RuntimeException e) {
                    server.feedback("Could not do " + line + " (" + e.getMessage() + "). " + HELP);
                }
            } else {
                boolean asPlayer = line.startsWith("/");
                dispatcher.execute(asPlayer ? line.substring(1) : line, new class_2168(server, asPlayer ? player : null));
            }
        } catch (CommandSyntaxException e) {
            server.feedback("Unknown or incomplete command: " + line);
        } catch (Exception e) {
            e.printStackTrace();
            server.feedback("An unexpected error occurred: " + e);
        }
        return String.join("\n", server.takeFeedback()).replaceAll("§.", "");
    }

    private void hostAction(String action) throws IOException {
        String[] words = action.strip().split(" +");
        class_1937 world = server.method_30002();
        switch (words[0]) {
            case "map" -> putMap(Integer.parseInt(words[1]), String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            case "item" -> {
                class_2960 id = class_2960.method_60654(words[2]);
                class_1792 item = class_7923.field_41178.method_63535(id);
                if (item == class_1802.field_8162) {
                    item = class_7923.field_41178.register(id.toString(), new class_1792(id.toString()));
                }
                put(Integer.parseInt(words[1]), new class_1799(item, words.length > 3 ? Integer.parseInt(words[3]) : 1));
            }
            case "double" -> {
                world.setBlock(CHEST, chestState(class_2745.field_12574), world.method_8321(CHEST));
                world.setBlock(SECOND_HALF, chestState(class_2745.field_12571), new class_2595(world, SECOND_HALF));
                server.feedback("Placed the second chest half: a double chest, slots 27-53 in the second half");
            }
            case "single" -> {
                world.setBlock(SECOND_HALF, null, null);
                world.setBlock(CHEST, chestState(class_2745.field_12569), world.method_8321(CHEST));
                server.feedback("Removed the second chest half: a single chest");
            }
            case "clear" -> {
                for (class_2595 half : halves()) {
                    for (int slot = 0; slot < half.method_5439(); slot++) {
                        half.method_5447(slot, class_1799.field_8037);
                    }
                }
                server.feedback("Emptied the chest");
            }
            case "look" -> {
                player.look(words[1].equals("sky") ? new class_243(0, 1, 0) : new class_243(0, 0, 1));
                server.feedback("Looking at the " + words[1]);
            }
            case "chest" -> showChest();
            case "tab" -> {
                String partial = action.substring("tab ".length());
                List<String> suggestions = dispatcher.getCompletionSuggestions(partial.startsWith("/") ? partial.substring(1) : partial,
                        new class_2168(server, player));
                server.feedback(suggestions.isEmpty() ? "(no suggestions)" : String.join("\n", suggestions));
            }
            case "world" -> {
                server.setLevelName(words[1]);
                if (words.length > 2) {
                    server.setDisplayName(String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                }
                placeChest();
                server.feedback("Now in the save " + words[1] + " (level name " + server.method_27728().method_150() + ")");
            }
            default -> server.feedback(HELP);
        }
    }

    private void placeChest() {
        class_1937 world = server.method_30002();
        if (world.method_8321(CHEST) == null) {
            world.setBlock(CHEST, chestState(class_2745.field_12569), new class_2595(world, CHEST));
        }
    }

    /** A chest half of that type, facing north towards the player. */
    public static class_2680 chestState(class_2745 type) {
        return new class_2680(CHEST_BLOCK, Map.of(class_2281.field_10770, type, class_2281.FACING, class_2350.field_11043));
    }

    private List<class_2595> halves() {
        List<class_2595> halves = new ArrayList<>();
        for (class_2338 pos : List.of(CHEST, SECOND_HALF)) {
            if (server.method_30002().method_8321(pos) instanceof class_2595 chest) {
                halves.add(chest);
            }
        }
        return halves;
    }

    private boolean hasSlot(int slot) {
        if (slot >= 0 && slot / 27 < halves().size()) {
            return true;
        }
        server.feedback("No such slot: the chest has " + halves().size() * 27 + " slots");
        return false;
    }

    /** A new filled map: the next id after idcounts.dat (0 without one); map_<id>.dat and idcounts.dat written. */
    private void putMap(int slot, String name) throws IOException {
        if (!hasSlot(slot)) {
            return;
        }
        Path data = server.method_27050(class_5218.field_24188).resolve("data");
        Files.createDirectories(data);
        Path idcounts = data.resolve("idcounts.dat");
        int id = Files.exists(idcounts) ? read(idcounts).method_10550("map").orElse(-1) + 1 : 0;
        class_2487 mapState = new class_2487();
        mapState.method_10582("dimension", "minecraft:overworld");
        mapState.method_10569("scale", 0);
        class_2487 mapFile = new class_2487();
        mapFile.method_10566("data", mapState);
        write(data.resolve("map_" + id + ".dat"), mapFile);
        class_2487 counts = new class_2487();
        counts.method_10569("map", id);
        write(idcounts, counts);

        class_1799 stack = new class_1799(class_1802.field_8204, 1);
        stack.method_57379(class_9334.field_49646, new class_9209(id));
        if (!name.isEmpty()) {
            stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        }
        put(slot, stack);
    }

    private void put(int slot, class_1799 stack) {
        if (!hasSlot(slot)) {
            return;
        }
        halves().get(slot / 27).method_5447(slot % 27, stack);
        server.feedback("Put " + describe(stack) + " in slot " + slot);
    }

    private void showChest() {
        List<class_2595> halves = halves();
        boolean empty = true;
        for (int slot = 0; slot < halves.size() * 27; slot++) {
            class_1799 stack = halves.get(slot / 27).method_5438(slot % 27);
            if (!stack.method_7960()) {
                server.feedback("slot " + slot + ": " + describe(stack));
                empty = false;
            }
        }
        if (empty) {
            server.feedback("The chest (" + halves.size() * 27 + " slots) is empty");
        }
    }

    private static String describe(class_1799 stack) {
        StringBuilder text = new StringBuilder(stack.method_7909() + " x" + stack.method_7947());
        class_9209 mapId = stack.method_58694(class_9334.field_49646);
        class_2561 name = stack.method_58694(class_9334.field_49631);
        class_9290 lore = stack.method_58694(class_9334.field_49632);
        if (mapId != null) {
            text.append(" map id ").append(mapId.comp_2315());
        }
        if (name != null) {
            text.append(" name \"").append(name.getString()).append('"');
        }
        if (lore != null) {
            text.append(" lore ").append(lore.comp_2400().stream().map(class_2561::getString).toList());
        }
        return text.toString();
    }

    public static class_2487 read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return class_2507.method_10629(in, class_2505.method_53898());
        }
    }

    private static void write(Path file, class_2487 compound) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            class_2507.method_10634(compound, out);
        }
    }
}
