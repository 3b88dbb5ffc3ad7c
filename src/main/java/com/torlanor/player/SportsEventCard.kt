/*
 * Builds one card for a sports event. It shows a header row with the local start time, a status,
 * the sport and the source, then the title, a line of broadcasters filtered by country, and a
 * button that is handed the action. The status and the button label are computed once from the
 * clock when the card is built, so the card does not update them on its own.
 */
package com.torlanor.player

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class SportsEventCard(
    context: Context,
    event: SportsEvent,
    country: String = "*",
    action: () -> Unit,
) : LinearLayout(context) {
    init {
        val d = { value: Int -> GoldUi.dp(context, value) }
        orientation = VERTICAL
        setPadding(d(13), d(8), d(13), d(8))
        background = GoldUi.states(context)
        val now = Instant.now().epochSecond
        // SportsRules.live needs a known end. An event with no end that has already started gets
        // "Débuté" instead of "EN DIRECT".
        val live = SportsRules.live(event.start, event.end, now)
        val header = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        header.addView(GoldUi.label(context, Instant.ofEpochSecond(event.start).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")) + (if (live) "  ● EN DIRECT"
            else if (event.end == null && event.start < now) "  · Débuté" else ""), 13f).apply { setTextColor(GoldUi.GOLD) }, LinearLayout.LayoutParams(0, -2, 1f))
        header.addView(GoldUi.label(context, "${event.sport} · ${event.source}", 12f).apply { setTextColor(GoldUi.MUTED) })
        addView(header)
        addView(GoldUi.label(context, event.title, 18f))
        val stations = event.broadcasts.filter { country == "*" || it.country == country }
        // At most four stations are named. With six matches the line ends with "+2".
        val subtitle = stations.take(4).joinToString("  •  ") { "${it.station} (${SportsRules.countryLabel(it.country)})" } +
            if (stations.size > 4) "  +${stations.size - 4}" else ""
        addView(GoldUi.label(context, subtitle.ifBlank { "Diffuseur non renseigné" }, 13f).apply { setTextColor(GoldUi.MUTED) })
        addView(GoldUi.button(context, if (stations.size > 1) "Voir les chaînes" else if (live) "Regarder" else "Ouvrir la chaîne", false, action),
            LinearLayout.LayoutParams(-2, d(36)).apply { topMargin = d(4) })
    }
}
