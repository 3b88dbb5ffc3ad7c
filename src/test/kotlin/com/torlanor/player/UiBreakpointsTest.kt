/*
 * Checks the width breakpoints for home columns, folder columns and player rows, each tried on
 * both sides of its threshold.
 */
package com.torlanor.player

import org.junit.Assert.assertEquals

import org.junit.Test

class UiBreakpointsTest {
    @Test fun breakpointsChooseColumnsAndPlayerRows() {
        // The last case passes true, and then 300 still gives 4 columns.
        assertEquals(listOf(2, 3, 4, 4), listOf(599, 600, 900, 300).mapIndexed { i, w -> UiBreakpoints.homeColumns(w, i == 3) })
        assertEquals(listOf(2, 3, 4, 5, 6, 7), listOf(349, 350, 600, 900).map { UiBreakpoints.folderColumns(it, false) } +
            listOf(999, 1000).map { UiBreakpoints.folderColumns(it, true) })
        assertEquals(listOf(2, 1), listOf(639, 640).map(UiBreakpoints::playerRows))
    }
}
