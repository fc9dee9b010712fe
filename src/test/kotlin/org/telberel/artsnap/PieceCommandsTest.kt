/*
 * Checks the /artsnap commands that save, load, list and search pieces in a save's own store, on a
 * server run in target/test-runs/pieces. Each test starts its own save with !world and sets up the
 * chest with ! lines before the command under test. storedPieces then reads that save's
 * data/artsnap/map_data.json. Two tests reach into the server directly, one to give a map lore and
 * one to build a row of chest halves, which the ! lines can't do.
 */
package org.telberel.artsnap

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import net.minecraft.class_2338
import net.minecraft.class_2561
import net.minecraft.class_2595
import net.minecraft.class_2745
import net.minecraft.class_9290
import net.minecraft.class_9334
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.StandInServer

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PieceCommandsTest {
    private val host = startedHost("pieces")

    private fun storedPieces(world: String): List<JsonObject> =
        JsonParser.parseString(File("target/test-runs/pieces/$world/data/artsnap/map_data.json").readText())
            .asJsonObject["pieces"].asJsonArray.map { it.asJsonObject }

    private fun run(vararg lines: String) = lines.joinToString("\n") { host.run(it) }

    @Test
    fun `a double-chest piece is saved and loaded back with its slots, map ids, names and lore`() {
        // The stone stack in slot 2 lets the save show that it keeps maps only. Slot 30 exists
        // only after !double.
        run("!world sunset", "!map 0 Sunset A", "!map 1", "!item 2 minecraft:stone 5", "!double", "!map 30 Sunset B")
        // Fetches the chest entity at StandInServer.CHEST and gives the map in slot 0 the text
        // "first light", which the save must store as its lore.
        val chest = host.server.method_30002().method_8321(StandInServer.CHEST) as class_2595
        chest.method_5438(0).method_57379(class_9334.field_49632, class_9290(listOf(class_2561.method_43470("first light"))))
        assertContains(host.run("/artsnap save sunset"), "Saved map piece 'sunset' with 3 maps!")

        val piece = storedPieces("sunset").single()
        // The author is stored as the UUID that UUID.nameUUIDFromBytes makes from
        // "OfflinePlayer:Steve", not as the name; commands still print Steve.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".toByteArray()).toString(), piece["author"].asString)
        assertEquals(true, piece["wasDoubleChest"].asBoolean)
        val items = piece["chestContents"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(0, 1, 30), items.map { it["slot"].asInt })
        // A map without a name has no customName key, which ?. turns into null.
        assertEquals(listOf("Sunset A", null, "Sunset B"), items.map { it["customName"]?.asString })
        assertEquals("first light", items[0]["lore"].asJsonArray.single().asString)

        run("!clear")
        assertContains(host.run("/artsnap load Steve sunset"), "Loaded map piece 'sunset' by Steve!")
        // After !clear the load must give back the same slots, map numbers, names and lore, and no
        // stone.
        assertEquals(
            """
            slot 0: minecraft:filled_map x1 map id 0 name "Sunset A" lore [first light]
            slot 1: minecraft:filled_map x1 map id 1
            slot 30: minecraft:filled_map x1 map id 2 name "Sunset B"
            """.trimIndent(), host.run("!chest")
        )
    }

    @Test
    fun `a half in a row of double chests is paired with its own other half`() {
        run("!world row")
        val world = host.server.method_30002()
        // Places four halves at x -1 to 2, alternating between the two chest types, so each half
        // has a neighbour on both sides. An existing block entity is reused, and a new one is made
        // only where there is none.
        for ((x, type) in listOf(-1 to class_2745.field_12574, 0 to class_2745.field_12571, 1 to class_2745.field_12574, 2 to class_2745.field_12571)) {
            val pos = class_2338(x, 65, 2)
            world.setBlock(pos, StandInServer.chestState(type), world.method_8321(pos) ?: class_2595(world, pos))
        }
        run("!map 0 Own", "!map 27 Next", "/artsnap save row")
        val items = storedPieces("row").single()["chestContents"].asJsonArray.map { it.asJsonObject }
        // Only the map named Own comes back, now at slot 27, so the looked-at half was read as the
        // second half of its pair, and the map named Next was not saved.
        assertEquals(listOf(27 to "Own"), items.map { it["slot"].asInt to it["customName"].asString })
    }

    @Test
    fun `save refuses without a chest in view or a filled map in it`() {
        run("!world nosave", "!item 0 minecraft:stone", "!look sky")
        assertEquals("You must be looking at a chest to save map contents!", host.run("/artsnap save x"))
        run("!look chest")
        // The stone alone doesn't count: a filled map is required.
        assertEquals("The chest must contain at least one filled map!", host.run("/artsnap save x"))
    }

    @Test
    fun `load refuses an unknown piece, a full chest without force and a double-chest piece in a single chest`() {
        // A double-chest piece with maps in slots 0 and 27.
        run("!world wall", "!map 0", "!double", "!map 27", "/artsnap save wall")
        assertEquals("Map piece 'nope' by Steve not found!", host.run("/artsnap load Steve nope"))
        run("!item 3 minecraft:stone")
        val refused = host.run("/artsnap load Steve wall")
        assertContains(refused, "Chest is not empty!")
        // Three items: the two maps and the stone.
        assertContains(refused, "Found 3 items that would be overwritten.")

        assertContains(host.run("/artsnap load Steve wall force"), "Loaded map piece 'wall' by Steve!")
        // The forced load replaces the whole chest, so the stone in slot 3 is gone.
        assertEquals("slot 0: minecraft:filled_map x1 map id 0\nslot 27: minecraft:filled_map x1 map id 1", host.run("!chest"))

        run("!single")
        // force skips only the full-chest check, not the double-chest one.
        assertContains(host.run("/artsnap load Steve wall force"), "requires a double chest to load!")
    }

    @Test
    fun `help, list, list by author and search show the pieces of the world`() {
        run("!world gallery")
        // "Your pieces" counts only the player's own, so Alex's tower is not in it.
        assertContains(host.run("/artsnap"), "Total map pieces: 0\nYour pieces: 0")
        run("!map 0", "/artsnap save dawn", "/artsnap save Alex tower")
        assertContains(host.run("/artsnap"), "Total map pieces: 2\nYour pieces: 1")
        // Without the slash, the line gets the command list but no totals.
        val console = host.run("artsnap")
        assertContains(console, "Commands:")
        assertFalse(console.contains("Total"))

        val all = host.run("/artsnap list")
        assertContains(all, "All map pieces (2):")
        assertContains(all, "dawn  by Steve")
        assertContains(all, "tower  by Alex")
        val byAlex = host.run("/artsnap list Alex")
        assertContains(byAlex, "Map pieces by Alex (1):\ntower")
        assertFalse(byAlex.contains("dawn"))
        // The query is echoed in lower case and matches the piece name. Searching steve matches
        // the author instead.
        assertContains(host.run("/artsnap search TOW"), "Found 1 map pieces matching 'tow':\ntower  by Alex")
        assertContains(host.run("/artsnap search steve"), "Found 1 map pieces matching 'steve':\ndawn  by Steve")
        assertEquals("No map pieces found matching 'zzz'", host.run("/artsnap search zzz"))
    }

    @Test
    fun `tab suggests the authors, and the piece names of the typed author`() {
        run("!world tabs", "!map 0", "/artsnap save dawn", "/artsnap save Alex tower")
        for (command in listOf("save", "load", "list")) {
            // save, load and list all suggest the same authors in the same order; export adds all
            // in front.
            assertEquals("Steve\nAlex", host.run("!tab /artsnap $command "), command)
        }
        assertEquals("all\nSteve\nAlex", host.run("!tab /artsnap export "))
        // Once an author is typed, only that author's piece names are offered.
        assertEquals("tower", host.run("!tab /artsnap load Alex "))
        assertEquals("dawn", host.run("!tab /artsnap export Steve "))
    }
}
