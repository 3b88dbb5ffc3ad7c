/*
 * Walks the sports calendar from the launcher against StubServers. Cards come from guide and
 * calendar events, and their buttons start live channels. A station chosen once is reused without
 * asking again, and unticking a source changes which events are shown.
 */
package com.torlanor.player

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class SportsCalendarTest {
    /**
     * The stubs are installed when the test is constructed, before the setup step logs in through
     * them.
     */
    private val servers = StubServers().install()
    private lateinit var launcher: MainActivity
    private val screen get() = launcher.window.decorView

    /**
     * Clears the session first, so that the launcher shows its login form.
     */
    @Before fun open() {
        Screens.newProcess()
        launcher = Screens.home()
        Screens.tapTile(screen, "Calendrier sports")
        // Cards load from a worker, so the test waits for the first ones before it starts.
        Screens.waitFor { cards().isNotEmpty() }
    }

    @After fun close() = servers.close()

    /** Each card's lines: start time, sport and source, title, stations, button. */
    private fun cards() = Screens.views(screen).filterIsInstance<SportsEventCard>().map { Screens.texts(it) }

    private fun watch(title: String): String {
        // Index 2 of a card's texts is its title, following the line order given for cards.
        Screens.views(screen).filterIsInstance<SportsEventCard>().first { Screens.texts(it)[2] == title }
            .let { card -> Screens.views(card).filterIsInstance<Button>().single().performClick() }
        Screens.settle()
        // Returns the url extra of the intent that the launcher started last.
        return Screens.started(launcher).getStringExtra("url")!!
    }

    @Test fun dayOfGuideAndCalendarEventsPlaysChannelsAndRemembersStations() {
        val titles = cards().map { it[2] }
        assertTrue(titles.containsAll(listOf("Paris SG - Marseille", "Chelsea - Arsenal", "Lakers - Celtics", "Tennis : Masters de Paris", "Snooker : Masters")))
        // Cards must be ordered by the first five characters of their start time.
        val times = cards().map { it[0].take(5) }
        assertEquals(times.sorted(), times)
        assertTrue(watch("Paris SG - Marseille").endsWith("/live/demo/secret/111.ts"))
        assertTrue(watch("Chelsea - Arsenal").endsWith("/live/demo/secret/112.ts"))

        // This event has no fixed station, so its button opens a choice dialog instead of starting
        // playback.
        Screens.views(screen).filterIsInstance<SportsEventCard>().first { Screens.texts(it)[2] == "Lakers - Celtics" }
            .let { card -> Screens.views(card).filterIsInstance<Button>().single().performClick() }
        val choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        choice.clickOnItem(choice.items.map { it.toString() }.indexOf("FR: Eurosport 1"))
        assertTrue(Screens.started(launcher).getStringExtra("url")!!.endsWith("/live/demo/secret/112.ts"))
        // The dialog count stays the same on the second watch, so the chosen station was reused
        // without asking.
        val dialogs = ShadowAlertDialog.getShownDialogs().size
        assertTrue(watch("Lakers - Celtics").endsWith("/live/demo/secret/112.ts"))
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size)
    }

    @Test fun channelRemovedFromTheSourcesNoLongerFeedsTheCalendar() {
        Screens.tap(screen, "Sources")
        Screens.waitFor { Screens.views(screen).any { it is CheckBox } }
        val boxes = Screens.views(screen).filterIsInstance<CheckBox>()
        // The boxes start with the given ticked states, in the order they appear on screen.
        assertEquals(listOf(false, false, true, true, false), boxes.map { it.isChecked })
        // Clicking toggles that channel, and the calendar is rebuilt after going back.
        boxes.first { it.text == "FR: Eurosport 1" }.performClick()
        Screens.tap(screen, "← Retour")
        Screens.waitFor { cards().isNotEmpty() }
        val titles = cards().map { it[2] }
        assertTrue(titles.contains("Tennis : Masters de Paris"))
        assertFalse(titles.contains("Snooker : Masters"))
    }
}
