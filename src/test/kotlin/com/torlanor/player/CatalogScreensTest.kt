/*
 * Robolectric UI tests that drive the launcher's home screen against stub servers and check both
 * the texts shown and the extras of the intents each tap starts. The stub servers are installed
 * when the test instance is built, and each test begins with Screens.newProcess. The folder helper
 * opens home and taps a category tile, then a folder tile, all inside one decor view. It also
 * keeps the launcher so that later steps can read the intent it started. Later screens replace the
 * content of that same window, so every test taps and reads through the view that folder returns.
 */
package com.torlanor.player

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** Folders, live TV, the guide grid, replay, films and series, from the launcher's home. */
@RunWith(RobolectricTestRunner::class)
class CatalogScreensTest {
    private val servers = StubServers().install()

    @Before fun freshProcess() = Screens.newProcess()

    @After fun close() = servers.close()

    /**
     * Set only by folder(). Reading it in a test that never called folder() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var launcher: Activity

    private fun folder(tile: String, folder: String): View {
        launcher = Screens.home()
        val screen = launcher.window.decorView
        Screens.tapTile(screen, tile)
        Screens.tapTile(screen, folder)
        return screen
    }

    /**
     * Trace from original order Généralistes, Sports, Info: moving Info before Sports and hiding
     * it leaves two tiles. Showing hidden folders gives Généralistes, Info, Sports, so the move
     * was kept. Reset restores the original order. Hiding hidden folders again still shows all
     * three, so reset also cleared the hidden flag on Info.
     */
    @Test fun foldersReorderHideShowAndReset() {
        val home = folder("TV en direct", "FR | Info")
        val original = listOf("FR | Généralistes", "FR | Sports", "FR | Info")
        Screens.tap(home, "◀ Déplacer avant")
        Screens.tap(home, "Masquer le dossier")
        Screens.tap(home, "← Retour")
        Screens.waitFor { Screens.tiles(home) == listOf("FR | Généralistes", "FR | Sports") }
        Screens.tap(home, "Afficher les dossiers masqués")
        Screens.waitFor { Screens.tiles(home) == listOf("FR | Généralistes", "FR | Info", "FR | Sports") }
        Screens.tap(home, "Réinitialiser l’ordre")
        Screens.waitFor { Screens.tiles(home) == original }
        Screens.tap(home, "Cacher les dossiers masqués")
        Screens.waitFor { Screens.tiles(home) == original }
    }

    @Test fun liveChannelsShowNowAndNextPlayAndFillTheGuide() {
        val screen = folder("TV en direct", "FR | Sports")
        // The waitFor call blocks until the now-playing title has loaded, so the assertions below
        // read a filled screen.
        Screens.waitFor { Screens.texts(screen).contains("Tennis : Masters de Paris") }
        assertTrue(Screens.texts(screen).any { it.startsWith("EN COURS · ") })
        assertTrue(Screens.texts(screen).contains("Football : le mag de la Ligue des champions"))
        Screens.tap(screen, "Regarder")
        val live = Screens.started(launcher)
        assertEquals("live", live.getStringExtra("streamKind"))
        // Besides streamKind, only the end of the URL is checked: the live path for stream 111
        // with a .ts extension, under the stub account's credentials.
        assertTrue(live.getStringExtra("url")!!.endsWith("/live/demo/secret/111.ts"))

        // Guide rows are matched by suffix because each title is preceded by a time and " · ", and
        // the grid also lists the channel names and the MAINTENANT header.
        Screens.tap(screen, "Guide")
        Screens.waitFor {
            listOf(" · Tennis : Masters de Paris", " · Snooker : Masters").all { title -> Screens.texts(screen).any { it.endsWith(title) } }
        }
        assertTrue(Screens.texts(screen).containsAll(listOf("MAINTENANT", "FR: beIN Sports 1 HD", "FR: Eurosport 1")))
    }

    @Test fun replayPlaysAPastProgrammeAtItsTimeshiftAddress() {
        val screen = folder("Replay", "FR | Généralistes")
        Screens.waitFor { Screens.texts(screen).contains("FR: TF1 HD") }
        Screens.tap(screen, "Programmes en replay")
        Screens.waitFor { Screens.texts(screen).contains("Lire en replay") }
        assertTrue(Screens.texts(screen).containsAll(listOf("Série : Les Enquêtes", "Journal de 13 h")))
        Screens.tap(screen, "Lire en replay")
        val replay = Screens.started(launcher)
        assertEquals("Série : Les Enquêtes", replay.getStringExtra("title"))
        // The pattern fixes the segment after the credentials at 60. It then requires a start time
        // formatted as yyyy-MM-dd:HH-mm and stream 101 with a .ts extension.
        assertTrue(replay.getStringExtra("url")!!.matches(Regex(".*/timeshift/demo/secret/60/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101\\.ts")))
    }

    /**
     * One trailer opens outside the app through ACTION_VIEW. The other, a provider-hosted file,
     * opens in PlayerActivity. Watching a series shows its seasons, and choosing season 2 starts
     * its first episode with a queue of the following ones.
     */
    @Test fun filmsAndSeriesShowDetailsPlayAndOpenTrailers() {
        val screen = folder("Films", "Films d’action")
        Screens.waitFor { Screens.texts(screen).contains("Avec : Jean Dujardin, Léa Seydoux") }
        assertTrue(Screens.texts(screen).contains("2019 · Action · Durée : 01:30:00"))
        Screens.tap(screen, "Bande-annonce")
        assertEquals(Intent.ACTION_VIEW, Screens.started(launcher).action)
        Screens.tap(screen, "Regarder")
        assertTrue(Screens.started(launcher).getStringExtra("url")!!.endsWith("/movie/demo/secret/201.mp4"))

        Screens.tap(screen, "← Retour")
        Screens.tapTile(screen, "Comédies")
        // Waits for a visible button with that label, not just any matching text, before tapping
        // it.
        Screens.waitFor { Screens.views(screen).any { it is Button && it.text == "Bande-annonce" && it.visibility == View.VISIBLE } }
        Screens.tap(screen, "Bande-annonce")
        val trailer = Screens.started(launcher)
        assertEquals(PlayerActivity::class.java.name, trailer.component!!.className)
        assertTrue(trailer.getStringExtra("url")!!.endsWith("/provider/trailers/202.mp4"))

        // Two steps back leave the Comédies folder and then the film folders, so the Séries tile
        // is reachable.
        Screens.tap(screen, "← Retour")
        Screens.tap(screen, "← Retour")
        Screens.tapTile(screen, "Séries")
        Screens.tapTile(screen, "Séries françaises")
        Screens.waitFor { Screens.texts(screen).contains("Les Gardiens du phare") }
        Screens.tap(screen, "Regarder")
        Screens.waitFor { Screens.texts(screen).contains("Saison 2") }
        Screens.tap(screen, "Saison 2 · Le retour")
        val episode = Screens.started(launcher)
        assertEquals("301", episode.getStringExtra("parentSeriesId"))
        // The queue is JSON and holds the season's episodes in order, starting with the chosen one
        // (3021).
        assertEquals(listOf("3021", "3022"), JSONArray(episode.getStringExtra("episodeQueue")).let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("id") } })
        assertTrue(episode.getStringExtra("url")!!.endsWith("/series/demo/secret/3021.mp4"))
    }
}
