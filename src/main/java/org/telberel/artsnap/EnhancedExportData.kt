/*
 * Bundles export metadata with the list of map pieces in one export.
 */
package org.telberel.artsnap

data class EnhancedExportData(
    val metadata: ExportMetadata,
    val pieces: List<EnhancedMapPiece>
)
