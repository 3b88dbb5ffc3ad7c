/*
 * Drives the player screen end to end against StubServers. A catalogue search opens the player,
 * the main looper is advanced so that media plays, and the PlaybackControls labels and the
 * language dialog show what the activity did. Saved positions, remembered track choices and the
 * signed-in account all carry over from one PlayerActivity instance to the next. The retry and
 * live cases get their stream by asking the server through resolvePath and resolveBody.
 */
package com.torlanor.player

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * The stubs are installed when the test is constructed, before the sign-in step runs, so the
     * login request reaches them. They are closed after each test.
     */
    private val servers = StubServers().install()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun signIn() = Screens.signIn()

    @After fun close() = servers.close()

    /** Searches the stand-in's catalogue, opens [title] and returns what "Regarder" started. */
    private fun search(kind: String, query: String, title: String, vararg then: String): Intent {
        val search = Robolectric.buildActivity(VodSearchActivity::class.java, Intent().putExtra("kind", kind)).setup().get()
        val screen = search.window.decorView
        Screens.field(screen, "Titre / nom").setText(query)
        Screens.tap(screen, "Rechercher")
        // Results arrive from a worker, so the test waits for the title before tapping "Regarder".
        Screens.waitFor { Screens.texts(screen).contains(title) }
        Screens.tap(screen, "Regarder")
        // Each extra step, such as an episode label, is waited for and then tapped in order.
        then.forEach { step -> Screens.waitFor { Screens.texts(screen).contains(step) }; Screens.tap(screen, step) }
        // The intent that the search screen started is handed straight to PlayerActivity by the
        // tests.
        return Screens.started(search)
    }

    private fun play(intent: Intent): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()

    private fun controls(player: ActivityController<PlayerActivity>) =
        Screens.views(player.get().window.decorView).filterIsInstance<PlaybackControls>().single()

    /**
     * Opens the language dialog from the controls and reads every item. It clicks the item ending
     * with entry, then closes the dialog. An empty entry only reads the list.
     */
    private fun choose(player: ActivityController<PlayerActivity>, entry: String): List<String> {
        controls(player).languages.performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val items = dialog.items.map { it.toString() }
        // endsWith lets a match succeed even when the item carries the "✓ " mark of the current
        // choice.
        if (entry.isNotEmpty()) dialog.clickOnItem(items.indexOfFirst { it.endsWith(entry) })
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        return items
    }

    @Test fun filmResumesTracksAreRememberedAndEpisodesFollowOn() {
        val film = search("movie", "convoi", "Le Dernier Convoi")
        assertEquals("/api/play", film.getStringExtra("resolvePath"))
        val first = play(film)
        val bar = controls(first)
        // A duration of "1:30:00" and a Pause label together show that playback has started.
        Screens.waitFor { bar.durationLabel.text == "1:30:00" && bar.playPause.text == "❚❚ Pause" }
        // Advancing the looper ten minutes moves playback far enough for the position to be worth
        // resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        choose(first, "Audio · English")
        // The position and the English audio choice must be stored by the time this instance is
        // torn down, because the next instance reads them.
        first.pause().stop().destroy()

        val again = play(film)
        val resumed = controls(again)
        Screens.waitFor { resumed.durationLabel.text == "1:30:00" }
        // Only the "10:0" prefix is checked, because the exact seconds depend on how far the
        // looper ran.
        assertTrue(resumed.positionLabel.text.startsWith("10:0"))
        assertTrue(choose(again, "").contains("✓ Audio · English"))
        again.pause().stop().destroy()

        val episode = search("series", "gardiens", "Les Gardiens du phare", "Saison 1 · La tempête")
        val series = play(episode)
        val heading = Screens.text(series.get().window.decorView, "Saison 1 · La tempête")
        Screens.waitFor { controls(series).durationLabel.text == "25:00" }
        // The English audio picked on the film is already marked for this episode.
        assertTrue(choose(series, "").contains("✓ Audio · English"))
        // Running 26 minutes past the 25:00 episode moves the same heading view on to the next
        // episode, which lasts 27:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(26))
        Screens.waitFor { heading.text == "Saison 2 · Le retour" && controls(series).durationLabel.text == "27:00" }
        // The finished episode's progress reads 0 for the signed-in account.
        assertEquals(0L, PlaybackProgressStore.read(context, ParentalSession.currentAccount(), "series", "3012"))
    }

    @Test fun retryAsksTheServerForAFreshAddress() {
        val body = JSONObject().put("kind", "movie").put("id", "203").put("extension", "mp4")
        // The given url leads to a failing stream, so the first attempt shows the error message.
        val player = play(Intent(context, PlayerActivity::class.java)
            .putExtra("url", servers.base + "/provider/movie/demo/expired/203.mp4")
            .putExtra("streamKind", "movie").putExtra("mediaId", "203")
            .putExtra("resolvePath", "/api/play").putExtra("resolveBody", body.toString()))
        val screen = player.get().window.decorView
        Screens.waitFor { Screens.texts(screen).contains("Lecture impossible. Réessayez.") }
        // Retrying asks /api/play again with the same body, and the fresh address then plays the
        // 1:38:00 film.
        Screens.tap(screen, "Réessayer")
        Screens.waitFor { controls(player).durationLabel.text == "1:38:00" && controls(player).playPause.text == "❚❚ Pause" }
    }

    @Test fun liveModeDisablesSeeking() {
        val body = JSONObject().put("kind", "live").put("id", "111")
        // No url is given, so the live stream address can only come from resolving.
        val player = play(Intent(context, PlayerActivity::class.java).putExtra("streamKind", "live")
            .putExtra("resolvePath", "/api/play").putExtra("resolveBody", body.toString()))
        val bar = controls(player)
        Screens.waitFor { bar.playPause.text == "❚❚ Pause" }
        assertEquals("DIRECT", bar.positionLabel.text)
        assertEquals("En direct", bar.durationLabel.text)
        // Live mode replaces both time labels with fixed words and disables every seeking control
        // as well as the rate button.
        assertFalse(bar.timeline.isEnabled || bar.rewind.isEnabled || bar.forward.isEnabled || bar.rate.isEnabled)
    }
}
