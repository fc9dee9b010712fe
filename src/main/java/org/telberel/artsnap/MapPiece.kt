/*
 * Records one saved piece: its author, name, source map ids and world, and the chest items stored
 * with it.
 */
package org.telberel.artsnap

import java.util.UUID

/**
 * Unless given, id is a fresh random UUID string, savedAt is the current epoch-millisecond time,
 * and import fields default to false, null or empty.
 */
data class MapPiece(
    val id: String = UUID.randomUUID().toString(),
    val author: String,
    val pieceName: String,
    val originalMapId: Int,
    val originalMapIds: List<Int> = emptyList(),
    val worldId: String,
    val savedAt: Long = System.currentTimeMillis(),
    val chestContents: List<ItemStackData>,

    val isImported: Boolean = false,
    val originalWorldId: String? = null,
    val authorName: String? = null,
    val newGeneratedIds: Map<Int, Int> = emptyMap(),

    val wasDoubleChest: Boolean = false
)
