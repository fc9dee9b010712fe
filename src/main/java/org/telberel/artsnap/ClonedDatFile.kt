/*
 * Links an original map id and world to its cloned file name.
 */
package org.telberel.artsnap

data class ClonedDatFile(
    val originalMapId: Int,
    val clonedFileName: String,
    val originalWorldId: String,
    val sourceFilePath: String? = null
)
