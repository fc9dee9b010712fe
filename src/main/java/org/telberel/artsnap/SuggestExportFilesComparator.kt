package org.telberel.artsnap

class SuggestExportFilesComparator<T>() : Comparator<String> {
    override fun compare(
        filename1: String,
        filename2: String
    ): Int {
        // Every comparison reads timestamps from disk, so sorting rereads files repeatedly.
        val timestamp2 = if (filename2.endsWith(".json"))
            Artsnap.exportsDir.resolve(filename2).lastModified()
        else
            Artsnap.exportsDir.resolve(filename2).lastModified()

        val timestamp1 = if (filename1.endsWith(".json"))
            Artsnap.exportsDir.resolve(filename1).lastModified()
        else
            Artsnap.exportsDir.resolve(filename1).lastModified()

        // Swapped order puts the newest export first; names resolve against Artsnap.exportsDir.
        return compareValues(timestamp2, timestamp1)
    }
}
