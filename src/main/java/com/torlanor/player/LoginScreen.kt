/*
 * Builds a scrollable login view with two blocks: a branding column and a panel holding the server
 * spinner, a refresh button, the credential fields, the connect button and a status label. On
 * compact devices the blocks stack vertically; otherwise they sit side by side. The fields are
 * public, so the owner can read input and update the status text. The constructor's reload
 * callback is wired to the refresh button. setServers fills the spinner and controls whether the
 * spinner and connect are enabled, and init calls it with an empty list, so both start disabled.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

class LoginScreen(context: Context, reload: () -> Unit) : ScrollView(context) {
    val username = GoldUi.field(context, "Identifiant")
    val password = GoldUi.field(context, "Mot de passe", password = true)
    val server = Spinner(context)
    /**
     * Starts disabled; only setServers with a non-empty list turns it on.
     */
    val connect: Button = GoldUi.button(context, "Se connecter", filled = true) { }.apply { isEnabled = false }
    /**
     * Shows a loading message until the owner replaces the text.
     */
    val feedback = GoldUi.label(context, "Chargement des gammes…", 12f).apply { setTextColor(GoldUi.MUTED) }

    init {
        isFillViewport = true
        // One flag drives the orientation, the padding, the text sizes and the line breaks in the
        // titles below.
        val compact = DeviceUi.compact(context)
        val root = LinearLayout(context).apply {
            orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(if (compact) 14 else 24), dp(if (compact) 20 else 12), dp(if (compact) 14 else 24), dp(12))
        }
        addView(root)
        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(if (compact) 4 else 10), dp(if (compact) 4 else 28), dp(if (compact) 14 else 10))
            addView(GoldUi.label(context, if (compact) "TORLANOR PLAYER" else "TORLANOR\nPLAYER", if (compact) 25f else 29f).apply {
                setTextColor(GoldUi.GOLD)
                letterSpacing = .10f
                setTypeface(null, Typeface.BOLD)
            })
            addView(GoldUi.label(context, if (compact) "Votre télévision, simplement." else "Votre télévision,\nsimplement.", if (compact) 16f else 22f).apply {
                setPadding(0, dp(if (compact) 4 else 14), 0, dp(8))
            })
            addView(GoldUi.label(context, "TV en direct · Replay · Films · Séries", if (compact) 11f else 13f).apply {
                setTextColor(GoldUi.MUTED)
            })
        }, if (compact) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, .90f))
        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GoldUi.panel(context)
            setPadding(dp(if (compact) 14 else 18), dp(12), dp(if (compact) 14 else 18), dp(12))
            addView(GoldUi.label(context, "Connexion", 22f).apply { setTextColor(GoldUi.GOLD); setTypeface(null, Typeface.BOLD) })
            addView(GoldUi.label(context, "Gamme de serveur", 13f).apply { setTextColor(GoldUi.MUTED) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                server.background = GoldUi.states(context)
                server.setPopupBackgroundDrawable(GoldUi.panel(context))
                // Kept disabled here and re-evaluated in setServers.
                server.isEnabled = false
                addView(server, LinearLayout.LayoutParams(0, dp(48), 1f))
                // Stays enabled even with no servers, so the user can always retry loading through
                // reload.
                addView(GoldUi.button(context, "↻", false, reload).apply { contentDescription = "Actualiser les gammes" }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginStart = dp(6) })
            })
            addView(username, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
            addView(password, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
            addView(connect, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(10) })
            addView(feedback, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        }, if (compact) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1.20f))
        // Installs the placeholder-only list, leaving the spinner and connect disabled.
        setServers(emptyList())
    }

    private fun dp(value: Int) = GoldUi.dp(context, value)

    fun setServers(names: List<String>) {
        // The placeholder is at position 0, so spinner position p maps to names[p - 1]; for names
        // ["A", "B"], "B" is at position 2.
        val values = listOf("Choisissez votre gamme") + names
        server.adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values) {
            // Builds a new label on every call and ignores convertView; it shows one ellipsized
            // line so long names fit the closed spinner.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = GoldUi.label(context, getItem(position) ?: "", 14f).apply {
                setPadding(dp(12), dp(8), dp(8), dp(8)); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }
            // Drop-down rows use larger text and padding on a fixed dark background.
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) = GoldUi.label(context, getItem(position) ?: "", 15f).apply {
                setPadding(dp(14), dp(12), dp(14), dp(12)); setBackgroundColor(0xFF171B23.toInt())
            }
        }
        // An empty list leaves only the placeholder, so selection and connecting stay locked.
        server.isEnabled = names.isNotEmpty()
        connect.isEnabled = names.isNotEmpty()
    }
}
