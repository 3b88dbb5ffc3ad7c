/*
 * Drives the VOD search screen in Robolectric against the stub servers, signing in before each
 * test and closing the servers after it. Each search fills the three fields, taps the button,
 * waits until the button is enabled again, and reports which of the three known titles appear on
 * screen.
 */
package com.torlanor.player

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class VodSearchActivityTest {
    /**
     * The servers start when the test object is built, so their endpoint is already installed when
     * signIn runs.
     */
    private val servers = StubServers().install()

    @Before fun signIn() = Screens.signIn()

    @After fun close() = servers.close()

    @Test fun searchesFilmsByTitleActorAndYear() {
        val search = Robolectric.buildActivity(VodSearchActivity::class.java, Intent().putExtra("kind", "movie")).setup().get()
        val screen = search.window.decorView
        val status = Screens.text(screen, "Combinez titre")
        val found = { query: List<String> ->
            listOf("Titre / nom", "Acteur / actrice", "Année").zip(query).forEach { (hint, value) -> Screens.field(screen, hint).setText(value) }
            Screens.tap(screen, "Rechercher")
            Screens.waitFor { Screens.text(screen, "Rechercher").isEnabled }
            listOf("Le Dernier Convoi", "Retour à Marseille", "Nuit blanche à Lyon").filter { Screens.texts(screen).contains(it) }
        }
        // With every field empty, no title is found and the status asks for a criterion.
        assertEquals(emptyList<String>(), found(listOf("", "", "")))
        assertEquals("Renseignez au moins un critère.", status.text)
        // Upper-case title text still finds the film.
        assertEquals(listOf("Le Dernier Convoi"), found(listOf("CONVOI", "", "")))
        assertEquals(listOf("Retour à Marseille", "Nuit blanche à Lyon"), found(listOf("", "omar sy", "")))
        // The status counts the results and the titles examined.
        assertEquals("2 résultats · 3 titres examinés", status.text)
        assertEquals(listOf("Nuit blanche à Lyon"), found(listOf("", "", "2015")))
    }
}
