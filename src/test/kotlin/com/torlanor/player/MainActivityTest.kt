/*
 * Tests the login flow of MainActivity against stub servers, starting each test from
 * Screens.newProcess. launch builds the activity and returns its decor view, and form finds the
 * single LoginScreen in it. submit waits until the connect button is enabled, then picks a range
 * by index, fills in both fields and clicks. Tests check the feedback text, the home screen that
 * follows, and what BackendClient and ParentalSession hold afterwards.
 */
package com.torlanor.player

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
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
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val servers = StubServers().install()

    @Before fun freshProcess() = Screens.newProcess()

    @After fun close() = servers.close()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView

    private fun form(screen: View) = Screens.views(screen).filterIsInstance<LoginScreen>().single()

    private fun submit(form: LoginScreen, range: Int, username: String, password: String) {
        Screens.waitFor { form.connect.isEnabled }
        form.server.setSelection(range)
        form.username.setText(username)
        form.password.setText(password)
        form.connect.performClick()
    }

    /**
     * Index 0 selects no range and gives a form error. A wrong password shows the provider refusal
     * and re-enables the button. The right password reaches home, where the subscription end is
     * shown, with a token starting with "direct:" and the account scoped to the user and range 1.
     */
    @Test fun loginShowsErrorsInTheFormThenReachesHome() {
        val screen = launch()
        val form = form(screen)
        submit(form, 0, "demo", "secret")
        Screens.waitFor { form.feedback.text == "Choisissez votre gamme." }
        submit(form, 1, "demo", "faux")
        Screens.waitFor { form.feedback.text == "Identifiants refusés ou compte inactif pour cette gamme." }
        assertTrue(form.connect.isEnabled)
        submit(form, 1, "demo", "secret")
        Screens.waitFor { Screens.texts(screen).any { it.startsWith("Fin d’abonnement : ") } }
        assertEquals(LocalAccount.scoped("demo", "1"), ParentalSession.currentAccount())
        assertTrue(BackendClient.token.startsWith("direct:"))
    }

    /**
     * A session saved by an earlier login on range 2 survives a new process, so launching opens
     * home directly and shows that range's maintenance notice.
     */
    @Test fun savedSessionGoesStraightHomeWithTheMaintenanceNotice() {
        Screens.home(range = 2)
        Screens.newProcess()
        val screen = launch()
        Screens.waitFor { Screens.texts(screen).contains("Contrôle parental") }
        assertTrue(Screens.texts(screen).contains("Maintenance · Gamme Argent : Mise à jour des serveurs jusqu’à 6 h."))
        assertEquals(LocalAccount.scoped("demo", "2"), ParentalSession.currentAccount())
        assertTrue(BackendClient.token.startsWith("direct:"))
    }

    /**
     * After logout the token and the current account are empty, and a fresh launch shows the login
     * form again.
     */
    @Test fun logoutForgetsTheSession() {
        val screen = Screens.home().window.decorView
        Screens.tap(screen, "Déconnexion")
        Screens.waitFor { Screens.views(screen.rootView).any { it is LoginScreen } }
        assertEquals("", BackendClient.token)
        assertEquals("", ParentalSession.currentAccount())
        val next = launch()
        Screens.waitFor { form(next).connect.isEnabled }
    }

    /**
     * With a PIN set, VodSearchActivity finishes at once while the session is locked. A wrong code
     * puts an error on the field and keeps the dialog open. The right code closes it, unlocks the
     * current account and lets the search stay open.
     */
    @Test fun parentalPinAskedFromHomeUnlocksTheSearch() {
        val context = RuntimeEnvironment.getApplication()
        ParentalControl.setPin(context, LocalAccount.scoped("demo", "1"), "2468")
        val screen = Screens.home().window.decorView
        val refused = Robolectric.buildActivity(VodSearchActivity::class.java).setup()
        assertTrue(refused.get().isFinishing)

        Screens.tap(screen, "Contrôle parental")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val pin = Screens.views(dialog.window!!.decorView).filterIsInstance<EditText>().single()
        pin.setText("1357")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Code incorrect.", pin.error)
        pin.setText("2468")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.settle()
        assertFalse(dialog.isShowing)
        assertTrue(ParentalSession.allowed(ParentalSession.currentAccount()))
        assertFalse(Robolectric.buildActivity(VodSearchActivity::class.java).setup().get().isFinishing)
    }
}
