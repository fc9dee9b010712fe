package org.telberel.artsnap

// Data class to store pixel data of a map
data class MapPixelData(
    val width: Int,
    val height: Int,
    val scale: Int,
    val xCenter: Int,
    val zCenter: Int,
    val colors: List<Int>
)
