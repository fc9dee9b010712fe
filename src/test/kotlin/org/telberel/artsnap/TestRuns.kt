package org.telberel.artsnap

import java.nio.file.Path
import standin.StandInServer

/** A fresh run folder under target/test-runs, seeded, and the stand-in server started on it as README's start command does. */
fun startedHost(name: String, seed: (Path) -> Unit = {}): StandInServer {
    val run = Path.of("target", "test-runs", name)
    run.toFile().deleteRecursively()
    seed(run)
    return StandInServer(run, "Steve").apply { start() }
}
