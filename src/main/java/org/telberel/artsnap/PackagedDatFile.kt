/*
 * Holds one packaged dat file's name, source map id and piece id, size and checksum.
 */
package org.telberel.artsnap

data class PackagedDatFile(
    val fileName: String,
    val originalMapId: Int,
    val sourcePieceId: String,
    val fileSize: Long,
    val checksum: String
)
