/*
 * Drives the config-wide map commands on a server run in target/test-runs/contents, each test in
 * its own save. Checks read config/artsnap/map_data.json, the store these commands share across
 * saves, and config.json, whose worldId a saved piece must carry. Since one file holds the pieces
 * of all tests, each check picks its piece by name. The last test starts a separate server on the
 * datagen folder, without start(), and only reads the generator report.
 */
package org.telberel.artsnap

import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.StandInServer

/** The config-wide store: /savemapcontents, /loadmapcontents and /searchmaps, apart from the world's /artsnap store. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MapContentsTest {
    private val host = startedHost("contents")
    private val artsnap = File("target/test-runs/contents/config/artsnap")

    /**
     * Runs each line in order and joins the outputs with newlines, so a setup sequence takes one
     * call.
     */
    private fun run(vararg lines: String) = lines.joinToString("\n") { host.run(it) }

    private fun storedPieces() = JsonParser.parseString(File(artsnap, "map_data.json").readText()).asJsonObject["pieces"].asJsonArray
        .map { it.asJsonObject }

    @Test
    fun `savemapcontents stores the chest's maps under the typed author with the config's world id`() {
        run("!world tower", "!map 0", "!map 1", "!item 2 minecraft:stone")
        // The stone in slot 2 is not a map, so the count is 2. The author is the one typed, Alex,
        // not the player.
        assertEquals("Saved map piece 'tower' by Alex with 2 maps!", host.run("/savemapcontents Alex tower"))
        val piece = storedPieces().single { it["pieceName"].asString == "tower" }
        assertEquals("Alex", piece["author"].asString)
        assertEquals(JsonParser.parseString(File(artsnap, "config.json").readText()).asJsonObject["worldId"], piece["worldId"])
        // Only the map slots are stored, so the stone's slot 2 is left out.
        assertEquals(listOf(0, 1), piece["chestContents"].asJsonArray.map { it.asJsonObject["slot"].asInt })
    }

    @Test
    fun `loadmapcontents restores a piece, refusing a full chest without --force`() {
        run("!world spire", "!map 0", "!map 4 Top", "/savemapcontents Alex spire", "!clear")
        assertEquals("Loaded map piece 'spire' by Alex!", host.run("/loadmapcontents Alex spire"))
        // The second map made gets number 1 and keeps its slot 4 and its name.
        assertEquals("slot 0: minecraft:filled_map x1 map id 0\nslot 4: minecraft:filled_map x1 map id 1 name \"Top\"", host.run("!chest"))
        // Unlike /artsnap load, the override here is the flag --force.
        assertContains(host.run("/loadmapcontents Alex spire"), "Warning: Chest is not empty!\nFound 2 items that will be overwritten.")
        assertContains(host.run("/loadmapcontents Alex spire --force"), "Loaded map piece 'spire' by Alex!")
    }

    @Test
    fun `save and load refuse without a chest, a map, a known piece or a double chest for a double-chest piece`() {
        // Saves a double-chest piece with one map in slot 27, then switches to a single chest and
        // turns the view away from it.
        run("!world refusals", "!double", "!map 27", "/savemapcontents Alex wide", "!single", "!look sky")
        assertEquals("You must be looking at a chest to save map contents!", host.run("/savemapcontents Alex x"))
        assertEquals("You must be looking at a chest to load map contents!", host.run("/loadmapcontents Alex wide"))
        run("!look chest", "!clear")
        assertEquals("The chest must contain at least one filled map!", host.run("/savemapcontents Alex x"))
        // Bob has no piece named wide, so the lookup uses author and name together.
        assertEquals("Map piece 'wide' by Bob not found!", host.run("/loadmapcontents Bob wide"))
        assertContains(host.run("/loadmapcontents Alex wide"), "requires a double chest to load!")
    }

    @Test
    fun `the three commands keep to the config store when artsnap commands run between them`() {
        run("!world apart", "!map 0 Top", "/artsnap save sunset", "/savemapcontents Alex keep", "/artsnap list", "!clear")
        // Filtering to the two names ignores pieces that other tests put in the shared file.
        // sunset, saved with /artsnap, must be absent from it.
        assertEquals(listOf("keep"), storedPieces().map { it["pieceName"].asString }.filter { it == "keep" || it == "sunset" })
        assertEquals("Loaded map piece 'keep' by Alex!", host.run("/loadmapcontents Alex keep"))
        // The result is ignored: the tab run only has to leave the next commands on the config
        // store.
        host.run("!tab /artsnap load ")
        assertEquals("Found 1 map piece(s):\n  - 'keep' by Alex (1 maps)", host.run("/searchmaps kee"))
        // The world's own store sees only sunset.
        assertContains(host.run("/artsnap list"), "All map pieces (1):")
    }

    @Test
    fun `searchmaps matches the stored author or piece name in any case`() {
        run("!world search", "!map 0", "/savemapcontents Zed lighthouse")
        // LIGHT matches part of the piece name and zed matches the author, in either case.
        assertEquals("Found 1 map piece(s):\n  - 'lighthouse' by Zed (1 maps)", host.run("/searchmaps LIGHT"))
        assertEquals("Found 1 map piece(s):\n  - 'lighthouse' by Zed (1 maps)", host.run("/searchmaps zed"))
        assertEquals("No map pieces found matching 'zzz'", host.run("/searchmaps zzz"))
    }

    @Test
    fun `the datagen run starts the generator, which creates its pack`() {
        assertEquals(
            "Data generation: org.telberel.artsnap.client.ArtsnapDataGenerator made 1 pack(s)",
            StandInServer(Path.of("target/test-runs/datagen"), "Steve").runDataGenerators()
        )
    }
}
