package org.telberel.artsnap

import java.util.UUID

/**
 * Saved map piece with its author and chest contents
 */
data class EnhancedMapPiece(
    val id: String = UUID.randomUUID().toString(), // Unique identifier
    val author: String, // Identifier of the original creator
    val authorUsername: String, // Username of the original creator
    val pieceName: String, // Display name of the piece
    val originalMapId: Int, // Original map ID for reference
    val sourceWorldId: String, // World ID where this piece originated
    val savedAt: Long = System.currentTimeMillis(), // Timestamp when saved
    val chestContents: List<ItemStackData>, // The saved chest contents
    val mapPixelData: MapPixelData? = null, // Optional map pixel data
    val clonedDatFiles: List<ClonedDatFile> = emptyList(), // Cloned .dat files embedded in the map piece
    val wasDoubleChest: Boolean = false // Whether this was saved from a double chest
)
