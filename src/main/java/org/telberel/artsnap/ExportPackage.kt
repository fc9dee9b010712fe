package org.telberel.artsnap

/**
 * Complete export package
 */
data class ExportPackage(
    val requestId: String, // Link to original request
    val metadata: ExportRequest, // Original request info
    val pieces: List<PackagedPiece>,
    val datFiles: List<PackagedDatFile>
)
