/*
 * Checks the artsnap export and import commands end to end against one server run in
 * target/test-runs/exports. With one instance per class, the host and the exported folder are made
 * once, when the class is built, and every test reads or imports that same export. All tests but
 * the first switch to a save of their own with !world, so pieces and maps from one test don't land
 * in another's world. Export checks read export.json and manifest.json from the folder named in
 * the command output. Import checks read the renumbered map files, idcounts.dat, the piece store
 * and the command text.
 */
package org.telberel.artsnap

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.StandInServer

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExportImportTest {
    /**
     * startedHost wipes the run folder before starting, so each run of this class begins with no
     * config, exports or saves.
     */
    private val host = startedHost("exports")
    private val run = File("target/test-runs/exports")
    private val exports = File(run, "config/artsnap/exports")

    /** A double-chest piece of maps 0, 1 and 2 in the save "world", exported with export all. */
    private val exported: File = run {
        // Slot 30 lies past the 27 slots of one chest half, which is why !double has to come
        // before it.
        listOf("!map 0 A", "!map 1 B", "!double", "!map 30 C", "/artsnap save tri").forEach { host.run(it) }
        val output = host.run("/artsnap export all")
        assertContains(output, "Successfully exported 1 map pieces")
        // The output names the export folder relative to the exports directory. The !! makes the
        // setup fail at once if that line is missing.
        File(exports, Regex("Export directory: (.+)").find(output)!!.groupValues[1])
    }

    private fun json(file: File): JsonObject = JsonParser.parseString(file.readText()).asJsonObject

    /**
     * Reads map_<id>.dat of a save folder with StandInServer.read and returns the "map" number
     * under its "data" entry. The import tests compare it with the file's own number, so a file
     * that was renamed but kept its old number would fail.
     */
    private fun mapId(world: String, id: Int): Int =
        StandInServer.read(File(run, "$world/data/map_$id.dat").toPath()).method_10562("data").get().method_10550("map").get()

    @Test
    fun `export writes export json, a manifest with MD5 checksums and the map files, and empties staging`() {
        val piece = json(File(exported, "export.json"))["pieces"].asJsonArray.single().asJsonObject
        assertEquals("tri", piece["pieceName"].asString)
        assertTrue(piece["wasDoubleChest"].asBoolean)
        val datFiles = json(File(exported, "manifest.json"))["datFiles"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(0, 1, 2), datFiles.map { it["originalMapId"].asInt }.sorted())
        for (dat in datFiles) {
            val bytes = File(exported, dat["fileName"].asString).readBytes()
            // Each digest byte prints as two lower-case hex digits. A negative byte such as -1
            // prints as "ff", because Java's %x treats a Byte as unsigned, so the 16-byte MD5
            // gives the 32-character form the manifest must hold.
            assertEquals(MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }, dat["checksum"].asString)
            assertEquals(bytes.size.toLong(), dat["fileSize"].asLong)
        }
        // Sorting both lists makes the check independent of order: the clone names listed with the
        // piece must be exactly the files the manifest describes.
        assertEquals(piece["clonedDatFiles"].asJsonArray.map { it.asJsonObject["clonedFileName"].asString }.sorted(), datFiles.map { it["fileName"].asString }.sorted())
        // list() gives null if staging doesn't exist, and !! turns that into a failure, so the
        // folder must exist and be empty.
        assertEquals(0, File(run, "config/artsnap/staging").list()!!.size)
    }

    @Test
    fun `export by author and by piece, refusing unknown ones and an empty world`() {
        // Back in the save that holds tri, whose author shows as Steve, the player that
        // startedHost starts.
        host.run("!world world")
        assertContains(host.run("/artsnap export Steve"), "Successfully exported 1 map pieces by Steve")
        assertContains(host.run("/artsnap export Steve tri"), "Successfully exported map piece 'tri' by Steve")
        assertEquals("No map pieces found by 'Nobody'!", host.run("/artsnap export Nobody"))
        assertEquals("Map piece 'nope' by Steve not found!", host.run("/artsnap export Steve nope"))
        host.run("!world empty")
        assertEquals("No map pieces to export!", host.run("/artsnap export all"))
    }

    @Test
    fun `import numbers the maps after the world's own, merges their files and keeps the double chest`() {
        // Maps 0 and 1 already exist in this save. !clear empties the chest but keeps their
        // numbers taken, so the imported maps must start above 1.
        listOf("!world other", "!map 0", "!map 1", "!clear").forEach { host.run(it) }
        val output = host.run("/artsnap import ${exported.name}")
        assertContains(output, "Piece 'tri': IDs 0->2, 1->3, 2->4")
        // The counter ends at the highest new number, 4.
        assertContains(output, "Successfully updated map counter to: 4")
        assertEquals(listOf(2, 3, 4), (2..4).map { mapId("other", it) })
        assertEquals(4, StandInServer.read(File(run, "other/data/idcounts.dat").toPath()).method_10550("map").get())
        assertContains(host.run("/artsnap list"), "tri [IMPORT] by Steve")

        // The piece came from a double chest, so loading it into this save's single chest is
        // refused until !double.
        assertContains(host.run("/artsnap load Steve tri"), "requires a double chest to load!")
        host.run("!double")
        assertContains(host.run("/artsnap load Steve tri"), "Loaded map piece 'tri' by Steve!")
        assertEquals(
            "slot 0: minecraft:filled_map x1 map id 2 name \"A\"\nslot 1: minecraft:filled_map x1 map id 3 name \"B\"\n" +
                "slot 30: minecraft:filled_map x1 map id 4 name \"C\"", host.run("!chest")
        )
        // A map made after the import gets 5, so the counter write took effect and a new map can't
        // reuse an imported number.
        assertEquals("Put minecraft:filled_map x1 map id 5 in slot 5", host.run("!map 5"))
    }

    @Test
    fun `import into a world whose only map is 0 starts at 1 and keeps that map`() {
        // Map 0 is the highest existing number here, so the imported maps start at 1. In the empty
        // save "again" they keep 0, 1 and 2.
        listOf("!world third", "!map 0 own").forEach { host.run(it) }
        val own = File(run, "third/data/map_0.dat").readBytes()
        assertContains(host.run("/artsnap import ${exported.name}"), "Piece 'tri': IDs 0->1, 1->2, 2->3")
        // The save's own map file must stay byte for byte as it was, rather than be overwritten by
        // the piece's map 0.
        assertTrue(own.contentEquals(File(run, "third/data/map_0.dat").readBytes()))
        assertEquals(listOf(1, 2, 3), (1..3).map { mapId("third", it) })
    }

    @Test
    fun `import into a save whose level name differs from its folder keeps its pieces and maps in the folder`() {
        // The folder is "shown" and the level name is "Shown Name": everything must be written
        // under the folder, and no folder named after the level may appear.
        listOf("!world shown Shown Name", "!map 0").forEach { host.run(it) }
        assertContains(host.run("/artsnap import ${exported.name}"), "Piece 'tri': IDs 0->1, 1->2, 2->3")
        assertEquals(listOf(1, 2, 3), (1..3).map { mapId("shown", it) })
        assertEquals("tri", json(File(run, "shown/data/artsnap/map_data.json"))["pieces"].asJsonArray.single().asJsonObject["pieceName"].asString)
        assertFalse(File(run, "Shown Name").exists())
    }

    @Test
    fun `import of an export json file, and again as duplicates`() {
        host.run("!world again")
        // The quotes keep the slash inside one argument, since Brigadier's unquoted strings don't
        // accept '/'.
        val first = host.run("/artsnap import \"${exported.name}/export.json\"")
        assertContains(first, "Piece 'tri': IDs 0->0, 1->1, 2->2")
        assertContains(first, "Successfully imported 1 map pieces")
        // Importing the same export again finds tri by Steve already stored, skips it and adds no
        // second entry to the list.
        val again = host.run("/artsnap import ${exported.name}")
        assertContains(again, "Successfully imported 0 map pieces")
        assertContains(again, "Skipped 1 pieces due to conflicts:\n  - tri by Steve")
        assertEquals(1, Regex("tri ").findAll(host.run("/artsnap list")).count())
    }

    @Test
    fun `import refuses unknown names, paths outside exports and an export with a broken map file`() {
        host.run("!world refused")
        val unknown = host.run("/artsnap import nothing")
        // An unknown name lists the exports, folders with a trailing slash. A path climbing out of
        // the exports folder gets the bare message with no listing.
        assertContains(unknown, "Import file 'nothing' not found in exports directory!\nAvailable exports:")
        assertContains(unknown, "  - ${exported.name}/")
        assertEquals("Import file '../../x' not found in exports directory!", host.run("/artsnap import ../../x"))

        // A copy under another name, so the shared export stays intact for the other tests.
        val broken = File(exports, "broken").also { exported.copyRecursively(it) }
        // Emptying the one file whose name ends in _map_1.dat breaks one of the three source
        // files, matching the count of 1 in the message.
        broken.listFiles { f -> f.name.endsWith("_map_1.dat") }!!.single().writeBytes(ByteArray(0))
        val output = host.run("/artsnap import broken")
        // Deleted before any assert, so a failing check can't leave the broken copy in the exports
        // folder for the tab test.
        broken.deleteRecursively()
        assertContains(output, "Cannot proceed - 1 source .dat files are missing or corrupted:")
        // No map file and no piece may appear in the save, because the import stops before writing
        // anything.
        assertFalse(File(run, "refused/data/map_0.dat").exists())
        assertEquals("No map pieces saved yet", host.run("/artsnap list"))
    }

    @Test
    fun `tab suggests the exports, newest first`() {
        // Plain JSON files, one a minute older and one a minute newer than the export folder,
        // bracket it in the order by modification time.
        val older = File(exports, "older.json").apply { writeText("{}") }
        older.setLastModified(exported.lastModified() - 60_000)
        val newer = File(exports, "newer.json").apply { writeText("{}") }
        newer.setLastModified(exported.lastModified() + 60_000)
        // A folder without export.json must not be offered.
        File(exports, "no-export-json").mkdirs()
        val names = host.run("!tab /artsnap import ").lines()
        // Deleted before the asserts, so a failure leaves no extra files in the exports folder.
        older.delete(); newer.delete()
        assertEquals("newer.json", names.first())
        assertEquals("older.json", names.last())
        assertFalse("no-export-json" in names)
        assertTrue(exported.name in names)
    }
}
