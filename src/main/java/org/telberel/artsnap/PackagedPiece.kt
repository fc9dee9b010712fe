/*
 * Pairs an EnhancedMapPiece with a list of strings for its dat files.
 */
package org.telberel.artsnap

data class PackagedPiece(
    val piece: EnhancedMapPiece,
    val datFiles: List<String>
)
