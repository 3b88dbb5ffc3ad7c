/*
 * Checks folder ordering rules and per-account, per-kind folder preferences stored through the
 * application context.
 */
package com.torlanor.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FolderPreferencesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val folders = listOf("a", "b", "c").map { JSONObject().put("category_id", it) }
    /**
     * Reads the live folders for account "compte" in their stored order, without hidden ones
     * unless asked.
     */
    private fun ids(showHidden: Boolean = false) =
        FolderPreferences.sorted(context, "compte", "live", folders, showHidden).map { it.getString("category_id") }

    @Test fun orderRulesKeepSavedIdsFirstAndClampMoves() {
        // Saved ids that still exist come first, without duplicates, and the unknown x is dropped.
        // The remaining current ids follow, with the repeated a kept once.
        assertEquals(listOf("c", "a", "b"), FolderOrderRules.orderedIds(listOf("a", "b", "c", "a"), listOf("c", "x", "c")))
        assertEquals(listOf("b", "a", "c"), FolderOrderRules.moved(listOf("a", "b", "c"), "b", -1))
        // A move past either end stops at that end, and an unknown id leaves the list unchanged.
        assertEquals(listOf("a", "b", "c"), FolderOrderRules.moved(listOf("a", "b", "c"), "c", 5))
        assertEquals(listOf("a", "b"), FolderOrderRules.moved(listOf("a", "b"), "z", 1))
    }

    /**
     * Trace: moving c up gives a, c, b. Hiding c leaves a, b. Moving b up by 2 puts it first,
     * which shows with hidden folders. The movie kind keeps its own default order. Toggling c
     * again unhides it, and reset clears both the order and the hidden set.
     */
    @Test fun foldersMoveHideShowAndResetPerKind() {
        FolderPreferences.move(context, "compte", "live", folders, "c", -1)
        assertEquals(listOf("a", "c", "b"), ids())
        FolderPreferences.toggleHidden(context, "compte", "live", "c")
        assertEquals(listOf("a", "b"), ids())
        FolderPreferences.move(context, "compte", "live", folders, "b", -2)
        assertEquals(listOf("b", "a", "c"), ids(showHidden = true))
        assertEquals(listOf("a", "b", "c"), FolderPreferences.sorted(context, "compte", "movie", folders).map { it.getString("category_id") })
        FolderPreferences.toggleHidden(context, "compte", "live", "c")
        assertEquals(listOf("b", "a", "c"), ids())
        FolderPreferences.toggleHidden(context, "compte", "live", "a")
        FolderPreferences.reset(context, "compte", "live")
        assertEquals(listOf("a", "b", "c"), ids())
    }
}
