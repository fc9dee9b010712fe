/*
 * Per-author piece count, stamped by default with creation time in epoch milliseconds.
 */
package org.telberel.artsnap

data class AuthorCache(
    val authorUuid: String,
    val authorName: String,
    val pieceCount: Int,
    val lastUpdated: Long = System.currentTimeMillis()
)
