package org.telberel.artsnap

import java.util.UUID

/**
 * Export request made by a player
 */
data class ExportRequest(
    val requestId: String = UUID.randomUUID().toString(), // Unique ID for this export
    val requestingPlayer: String, // Player who requested this export
    val timestamp: Long = System.currentTimeMillis(),
    val worldId: String,
    val exportType: ExportType
)
