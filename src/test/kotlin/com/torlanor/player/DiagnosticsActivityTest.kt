/*
 * Opens DiagnosticsActivity against the stub servers, starts one speed test and checks that it
 * ends with latency, download and upload lines in French number formats and with the start button
 * enabled again.
 */
package com.torlanor.player

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class DiagnosticsActivityTest {
    private val servers = StubServers().install()

    @After fun close() = servers.close()

    @Test fun measuresLatencyDownloadAndUploadAgainstTheServer() {
        val activity = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        val screen = activity.window.decorView
        // The status view is captured before the test starts because its text changes in place as
        // the run progresses.
        val status = Screens.text(screen, "Prêt à lancer le test.")
        Screens.tap(screen, "Lancer le test")
        Screens.waitFor(60) { status.text.startsWith("Test terminé") && Screens.text(screen, "Lancer le test").isEnabled }
        // Five latency requests are sent and none of them may fail. Latency and its variation are
        // whole milliseconds.
        assertTrue(Screens.text(screen, "Latence HTTP").text.matches(Regex("Latence HTTP : \\d+ ms · Variation : \\d+ ms · 0/5 requêtes en échec")))
        // Groups of digits may be separated by space characters, with a comma and exactly two
        // decimals, as French number formatting writes them.
        assertTrue(Screens.text(screen, "Débit descendant").text.matches(Regex("Débit descendant : [\\d  ]+,\\d\\d Mbit/s")))
        assertTrue(Screens.text(screen, "Débit montant").text.matches(Regex("Débit montant : [\\d  ]+,\\d\\d Mbit/s")))
        assertEquals(true, Screens.text(screen, "Lancer le test").isEnabled)
    }
}
