/*
 * Settings record; unless given, worldId is a new random UUID per instance.
 */
package org.telberel.artsnap

import java.util.UUID

data class ArtSnapConfig(
    val worldId: String = UUID.randomUUID().toString(),
    val version: String = "1.0",
    val cloneDatFiles: Boolean = true,
    val cleanupOldClones: Boolean = true
)
