/*
 * Checks what starting the server does to config/artsnap before any command runs. The seed lambda
 * runs after the run folder is wiped and before start(), filling exports, cloned_maps and staging
 * with entries of chosen ages. The tests then check what start kept and what it created.
 */
package org.telberel.artsnap

import com.google.gson.JsonParser
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StartTest {
    /**
     * One day in milliseconds, 86,400,000, the unit for the file ages below.
     */
    private val day = 24 * 60 * 60 * 1000L
    private val now = System.currentTimeMillis()
    private val artsnap = File("target/test-runs/start/config/artsnap")

    private val host = startedHost("start") { run ->
        val dir = run.resolve("config/artsnap").toFile()
        // 12 export folders, export 0 the newest
        for (i in 0 until 12) {
            // The index sits at characters 34 and 35 of each name, right after the 34-character
            // prefix. The ages step back one minute per index.
            File(dir, "exports/00000000-0000-0000-0000-0000000000%02d_export_20260101_000000".format(i)).apply { mkdirs() }
                .setLastModified(now - i * 60_000L)
        }
        File(dir, "cloned_maps").mkdirs()
        // Eight and six days old, one on each side of a week.
        File(dir, "cloned_maps/artsnap_old_map_1.dat").apply { writeText("x") }.setLastModified(now - 8 * day)
        File(dir, "cloned_maps/artsnap_new_map_2.dat").apply { writeText("x") }.setLastModified(now - 6 * day)
        // Twenty-five hours old, just past one day, against a folder made now.
        File(dir, "staging/old-request").apply { mkdirs() }.setLastModified(now - 25 * 60 * 60 * 1000L)
        File(dir, "staging/new-request").mkdirs()
    }

    @Test
    fun `start makes the config with a world id and the folders, and registers the commands`() {
        val config = JsonParser.parseString(File(artsnap, "config.json").readText()).asJsonObject
        assertTrue(config["worldId"].asString.isNotBlank())
        assertTrue(File(artsnap, "exports").isDirectory && File(artsnap, "cloned_maps").isDirectory && File(artsnap, "staging").isDirectory)
        // Completing a bare slash lists exactly these four roots.
        assertEquals("artsnap\nsavemapcontents\nloadmapcontents\nsearchmaps", host.run("!tab /"))
    }

    @Test
    fun `start keeps the 10 newest exports and removes week-old clones and day-old staging folders`() {
        // Takes the two index digits from each kept name. Getting 0 to 9 means the ten newest
        // stayed and 10 and 11 were removed.
        val exports = File(artsnap, "exports").list()!!.map { it.substring(34, 36).toInt() }.sorted()
        assertEquals((0 until 10).toList(), exports)
        assertEquals(listOf("artsnap_new_map_2.dat"), File(artsnap, "cloned_maps").list()!!.toList())
        assertEquals(listOf("new-request"), File(artsnap, "staging").list()!!.toList())
        assertFalse(File(artsnap, "staging/old-request").exists())
    }
}
