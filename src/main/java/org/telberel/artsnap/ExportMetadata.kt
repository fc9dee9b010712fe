package org.telberel.artsnap

/**
 * Export metadata
 */
data class ExportMetadata(
    val exportVersion: String = "1.0",
    val exportedAt: Long = System.currentTimeMillis(),
    val exportedBy: String,
    val sourceWorldId: String,
    val totalPieces: Int,
    val description: String? = null
)
