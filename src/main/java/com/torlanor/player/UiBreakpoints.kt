/*
 * Maps a dp width and TV flag to grid column or row counts.
 */
package com.torlanor.player

/** Shared responsive grid definitions. */
object UiBreakpoints {
    fun homeColumns(widthDp: Int, tv: Boolean): Int = when {
        tv -> 4
        widthDp < 600 -> 2
        widthDp < 900 -> 3
        else -> 4
    }

    fun folderColumns(widthDp: Int, tv: Boolean): Int = when {
        // On TV only 1000 dp matters: 999 gives 6 columns, 1000 gives 7.
        tv -> if (widthDp >= 1000) 7 else 6
        widthDp < 350 -> 2
        widthDp < 600 -> 3
        widthDp < 900 -> 4
        else -> 5
    }

    fun playerRows(widthDp: Int): Int = if (widthDp < 640) 2 else 1
}
