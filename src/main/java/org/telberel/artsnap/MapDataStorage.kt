/*
 * Wraps a mutable list of MapPiece records, empty by default.
 */
package org.telberel.artsnap

data class MapDataStorage(
    val pieces: MutableList<MapPiece> = mutableListOf()
)
