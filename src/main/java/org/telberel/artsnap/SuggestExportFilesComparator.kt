/*
 * Sorts export file names newest first by modification time of their files in Artsnap.exportsDir.
 */
package org.telberel.artsnap

class SuggestExportFilesComparator : Comparator<String> {
    override fun compare(
        filename1: String,
        filename2: String
    ): Int {
        val timestamp2 = Artsnap.exportsDir.resolve(filename2).lastModified()
        val timestamp1 = Artsnap.exportsDir.resolve(filename1).lastModified()

        // Arguments reversed, so the later timestamp sorts earlier.
        return compareValues(timestamp2, timestamp1)
    }
}
