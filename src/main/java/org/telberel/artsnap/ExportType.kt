package org.telberel.artsnap

/**
 * Export type - what to export
 */
enum class ExportType {
    /**
     * Reordering these entries changes each constant's ordinal value.
     */
    ALL,      // Export all archived pieces
    AUTHOR,   // Export all pieces from one author
    PIECE     // Export single piece
}
