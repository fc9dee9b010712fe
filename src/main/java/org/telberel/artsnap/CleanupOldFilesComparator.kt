/*
 * Orders files newest first by lastModified; missing files report 0 and sort last.
 */
package org.telberel.artsnap

import java.io.File

class CleanupOldFilesComparator : Comparator<File> {
    override fun compare(
        file1: File,
        file2: File
    ): Int {
        return compareValues(file2.lastModified(), file1.lastModified())
    }
}
