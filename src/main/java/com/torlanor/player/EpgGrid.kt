/*
 * Builds a program-guide table that scrolls both ways: a header row of time columns, then one row
 * per channel with a name cell and one program cell per moment. Program cells start with a loading
 * text and are filled later by update, which uses EpgSchedule.eventIndex to find the event
 * covering each moment and stores that event in the cell's tag. A click on a cell reads the tag.
 * With no event it calls watch, and with an event it opens a dialog with the times, the synopsis
 * and the Direct and Replay buttons. Times are epoch seconds and are multiplied by 1000 before
 * formatting.
 */
package com.torlanor.player

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class EpgGrid(
  context: Context,
  channels: List<JSONObject>,
  private val moments: List<Long>,
  private val replay: ((JSONObject, JSONObject) -> Unit)? = null,
  private val watch: (JSONObject) -> Unit
) : ScrollView(context) {
  /**
   * One list of program cells per channel, in channel order and without the header row; update's
   * index refers to this order.
   */
  private val cells = mutableListOf<List<TextView>>()
  private val time = SimpleDateFormat("HH:mm", Locale.FRANCE)
  private val compact = DeviceUi.compact(context)
  private val channelWidth = dp(if (compact) 118 else 185)
  private val programWidth = dp(if (compact) 164 else 220)
  init {
    isFillViewport = false
    val scroller = HorizontalScrollView(context).apply { isFillViewport = false }
    val table = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
    }
    table.addView(LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      addView(cell("CHAÎNE", channelWidth, true))
      moments.forEachIndexed { index, moment ->
        val label = if (index == 0 && abs(moment - System.currentTimeMillis() / 1000) < 60) "MAINTENANT" else time.format(Date(moment * 1000))
        addView(cell(label, programWidth, true))
      }
    })
    channels.forEach { channel ->
      val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
      row.addView(cell(channel.optString("name", "Chaîne"), channelWidth, true).apply {
        setOnClickListener { watch(channel) }
      })
      // Cells are made in moments order, so a column index in update matches the same index in
      // moments.
      cells.add(moments.map {
        cell("Chargement du guide…", programWidth).apply {
          setOnClickListener {
            // The tag stays null until update finds an event, so a click before data arrives, or
            // on an empty slot, goes straight to live playback.
            val event = tag as? JSONObject
            if (event == null) {
              watch(channel)
            } else {
              val message = buildString {
                append(time.format(Date(event.optLong("start") * 1000)))
                append(" – ")
                append(time.format(Date(event.optLong("end") * 1000)))
                append("\n\n")
                append(event.optString("synopsis").ifBlank { "Synopsis non fourni." })
              }
              val alert = AlertDialog.Builder(context)
                .setTitle(event.optString("title", "Programme"))
                .setMessage(message)
                .setPositiveButton("Direct") { _, _ -> watch(channel) }
                .setNegativeButton("Fermer", null)
              // The Replay button appears only when the event flags replay and a callback was
              // passed in.
              if (event.optBoolean("replay_available") && replay != null) {
                alert.setNeutralButton("Replay") { _, _ -> replay.invoke(channel, event) }
              }
              alert.show()
            }
          }
        }.also { row.addView(it) }
      })
      table.addView(row)
    }
    scroller.addView(table)
    addView(scroller)
  }
  /**
   * Truncates rather than rounds: 185 at density 2.75 gives 508.75, which becomes 508.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
  private fun cell(value: String, width: Int, bold: Boolean = false): TextView {
    return TextView(context).apply {
      text = value
      textSize = if (compact) 13f else 16f
      setTextColor(Color.WHITE)
      maxLines = 3
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(10), dp(7), dp(8), dp(7))
      isFocusable = true
      if (bold) setTypeface(null, Typeface.BOLD)
      // The focused state is added first because the first matching state wins, and the empty
      // state set matches any state.
      background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), backgroundFor(true))
        addState(intArrayOf(), backgroundFor(false))
      }
      layoutParams = LinearLayout.LayoutParams(width, dp(if (compact) 78 else 90)).apply {
        setMargins(dp(2), dp(2), dp(2), dp(2))
      }
    }
  }
  private fun backgroundFor(focused: Boolean): GradientDrawable {
    return GradientDrawable().apply {
      setColor(if (focused) 0xFF5D4C2A.toInt() else 0xFF202127.toInt())
      cornerRadius = dp(6).toFloat()
      setStroke(dp(if (focused) 3 else 1), if (focused) GoldUi.GOLD else 0xFF80683D.toInt())
    }
  }
  fun update(index: Int, events: JSONArray?) {
    // An index with no row is ignored without error.
    val row = cells.getOrNull(index) ?: return
    // Null entries are skipped, and a null array gives an empty list, so every tag becomes null.
    val all = (0 until (events?.length() ?: 0)).mapNotNull { events?.optJSONObject(it) }
    val ranges = all.map { it.optLong("start") to it.optLong("end") }
    moments.forEachIndexed { column, moment ->
      val eventIndex = EpgSchedule.eventIndex(moment, ranges)
      val event = if (eventIndex >= 0) all[eventIndex] else null
      row[column].tag = event
      row[column].text = when {
        // Checked first, so a missing guide reads differently from an empty array, which shows
        // Programme non fourni.
        events == null -> "Guide indisponible"
        event != null -> "${time.format(Date(event.optLong("start") * 1000))} · ${event.optString("title").ifBlank { "Sans titre" }}"
        else -> "Programme non fourni"
      }
    }
  }
}
