package com.torlanor.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What a person sees and does on a screen, for the job tests. */
object Screens {
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun text(root: View, start: String): TextView =
        views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.startsWith(start) }
            ?: throw AssertionError("« $start » absent de ${texts(root)}")

    fun tap(root: View, start: String) {
        val view = text(root, start)
        check(view.isEnabled) { "« $start » est désactivé" }
        view.performClick()
        settle()
    }

    /** Runs the main looper while the app's workers answer, with the clock following real time. */
    fun waitFor(seconds: Int = 30, condition: () -> Boolean) {
        repeat(seconds * 50) {
            settle()
            if (condition()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        throw AssertionError("délai dépassé")
    }

    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /** What a restart of the app forgets: the session and the logged-in account. */
    fun newProcess() {
        BackendClient.clear()
        ParentalSession.begin("")
    }

    /** Logs in to the stand-in's first range as the launcher does. */
    fun signIn() {
        val reply = JSONObject(BackendClient.request("/api/login",
            JSONObject().put("server_id", "1").put("username", "demo").put("password", "secret")))
        BackendClient.token = reply.getString("token")
        ParentalSession.begin(LocalAccount.scoped("demo", "1"))
    }

    /** Starts the launcher and logs in through its form, as a person would. */
    fun home(range: Int = 1): MainActivity {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = launcher.window.decorView
        val form = views(screen).filterIsInstance<LoginScreen>().single()
        waitFor { form.connect.isEnabled }
        form.server.setSelection(range)
        form.username.setText("demo")
        form.password.setText("secret")
        form.connect.performClick()
        waitFor { texts(screen).contains("Contrôle parental") }
        return launcher
    }

    /** Tiles are drawn, not text views: they are found by their label. */
    fun tiles(root: View): List<String> = views(root).filterIsInstance<HomeTile>().map { it.contentDescription.toString() }

    fun tapTile(root: View, label: String) {
        waitFor { tiles(root).contains(label) }
        views(root).filterIsInstance<HomeTile>().first { it.contentDescription == label }.performClick()
        settle()
    }

    fun field(root: View, hint: String): EditText = views(root).filterIsInstance<EditText>().first { it.hint == hint }

    /** The activity that [from] started last. */
    fun started(from: Activity): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }
}
