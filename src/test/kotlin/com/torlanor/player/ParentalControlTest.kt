/*
 * Checks parental PINs, lockout after failed tries, the content kinds and folders that are locked,
 * and how ContentAccess combines them with the unlocked session. Every call uses the application
 * context and the account "compte".
 */
package com.torlanor.player

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val account = "compte"

    @Test fun pinFormatAndVerification() {
        // Only 4 to 8 digits form a valid PIN.
        assertEquals(listOf(false, true, true, false, false), listOf("123", "1234", "12345678", "123456789", "12a4").map(ParentalControl::validPin))
        assertFalse(ParentalControl.verify(context, account, "1234"))
        ParentalControl.setPin(context, account, "1234")
        assertTrue(ParentalControl.verify(context, account, "1234"))
        assertFalse(ParentalControl.verify(context, account, "4321"))
        // Without a PIN, verify fails, and an empty account is never enabled.
        assertFalse(ParentalControl.enabled(context, ""))
    }

    /**
     * Four wrong codes leave no block. The fifth blocks for 60 s, and during the block even the
     * right code fails. Setting a new PIN lifts the block.
     */
    @Test fun fiveFailuresBlockForAMinuteEvenTheRightPin() {
        ParentalControl.setPin(context, account, "1234")
        repeat(4) { assertFalse(ParentalControl.verify(context, account, "0000")) }
        assertEquals(0L, ParentalControl.blockedSeconds(context, account))
        assertFalse(ParentalControl.verify(context, account, "0000"))
        assertEquals(60L, ParentalControl.blockedSeconds(context, account))
        assertFalse(ParentalControl.verify(context, account, "1234"))
        ParentalControl.setPin(context, account, "5678")
        assertTrue(ParentalControl.verify(context, account, "5678"))
    }

    /**
     * Kinds saved before any PIN protect nothing. The first PIN selects every kind, unknown kinds
     * such as "bogus" are dropped, and changing the PIN keeps the selection.
     */
    @Test fun kindsAndFoldersDecideWhatIsLocked() {
        ParentalControl.setProtected(context, account, setOf("live"))
        assertFalse(ParentalControl.protect(context, account, "live"))
        ParentalControl.setPin(context, account, "1234")
        assertEquals(ParentalControl.kinds.toSet(), ParentalControl.selected(context, account))
        ParentalControl.setProtected(context, account, setOf("movie", "bogus"))
        assertEquals(setOf("movie"), ParentalControl.selected(context, account))
        ParentalControl.setPin(context, account, "9999")
        assertEquals(setOf("movie"), ParentalControl.selected(context, account))

        val item = { folders: List<String> -> JSONObject().put("category_ids", JSONArray(folders)) }
        assertFalse(ParentalControl.protectItem(context, account, "series", item(listOf("5"))))
        ParentalControl.toggleFolder(context, account, "live", "5")
        // A folder locked for live also counts for replay, since both read the same folder set.
        assertTrue(ParentalControl.folderProtected(context, account, "replay", "5"))
        assertTrue(ParentalControl.protectItem(context, account, "live", item(listOf("4", "5"))))
        assertFalse(ParentalControl.protectItem(context, account, "live", item(listOf("4"))))
        // For live, an item with no folders is protected, while an item with only unlocked folders
        // is not.
        assertTrue(ParentalControl.protectItem(context, account, "live", item(emptyList())))
        // Toggling the folder through replay unlocks it again, so after kinds are cleared nothing
        // is protected.
        ParentalControl.toggleFolder(context, account, "replay", "5")
        assertTrue(ParentalControl.anyProtected(context, account))
        ParentalControl.setProtected(context, account, emptySet())
        assertFalse(ParentalControl.anyProtected(context, account))

        ParentalControl.setProtected(context, account, setOf("movie"))
        ParentalControl.disable(context, account)
        // After disable, the account is not enabled and no kind is protected, even though movie
        // was selected.
        assertFalse(ParentalControl.enabled(context, account) || ParentalControl.protect(context, account, "movie"))
    }

    @Test fun contentAccessReadsFoldersAndHonoursTheUnlockedSession() {
        val item = JSONObject().put("category_id", "3").put("category_ids", JSONArray(listOf("3", "null", "4")))
        // ids merges category_id and category_ids without duplicates and drops the "null" entry.
        assertEquals(listOf("3", "4"), ContentAccess.ids(item))
        assertEquals(listOf("3", "4", "9"), ContentAccess.ids(ContentAccess.withFolder(item, "9")))
        // begin sets the current account in the locked state, so once the PIN exists a movie in
        // these folders is blocked.
        ParentalSession.begin(account)
        ParentalControl.setPin(context, account, "1234")
        assertTrue(ContentAccess.blocked(context, "movie", item))
        ParentalSession.unlock(account)
        assertFalse(ContentAccess.blocked(context, "movie", item))
        ParentalSession.begin(account)
        assertTrue(ContentAccess.blocked(context, "movie", item))
        // Clears the current account so no unlocked state is left for other tests.
        ParentalSession.begin("")
    }
}
