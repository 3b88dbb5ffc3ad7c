/*
 * Builds a player control panel: a top row with position label, seek bar and duration label, then
 * rows of action buttons whose clicks go to the callbacks passed in. The owner pushes player state
 * through update, while the seek bar listener sets dragging during a touch so update leaves the
 * thumb and position label alone until seekTo is sent on release. onMeasure converts the width to
 * dp and regroups the buttons into one row or rows of three, rebuilding only when that choice or
 * the next-episode visibility changes.
 */
package com.torlanor.player

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

class PlaybackControls(
    context: Context, back: () -> Unit, toggle: () -> Unit,
    jump: (Long) -> Unit, speed: () -> Unit, retry: () -> Unit,
    seekTo: (Long) -> Unit, seeking: (Boolean) -> Unit,
    tracks: () -> Unit = {}, nextEpisode: () -> Unit = {}
) : LinearLayout(context) {
    val playPause: Button = GoldUi.button(context, "❚❚ Pause", true, toggle)
    val rewind: Button = GoldUi.button(context, "−10 s") { jump(-10_000) }
    val forward: Button = GoldUi.button(context, "+10 s") { jump(10_000) }
    val rate: Button = GoldUi.button(context, "1×", false, speed)
    val languages: Button = GoldUi.button(context, "Audio / ST", false, tracks)
    val nextButton: Button = GoldUi.button(context, "Épisode suivant", false, nextEpisode)
    val timeline = SeekBar(context).apply {
        // The bar works in 10,000 steps; PlaybackMath maps steps and milliseconds using the
        // current duration.
        max = 10_000
        progressTintList = ColorStateList.valueOf(GoldUi.GOLD)
        thumbTintList = progressTintList
    }
    val positionLabel: TextView = GoldUi.label(context, "00:00", 12f)
    val durationLabel: TextView = GoldUi.label(context, "Durée indisponible", 12f)
    // Last length given to update, never below 0, used to turn a drag into a position.
    private var duration = 0L
    // Readable from outside so the owner can tell a touch seek is under way.
    var dragging = false
        private set
    // Null marks the current arrangement as stale, so the next arrange call rebuilds whatever it
    // is asked for.
    private var twoRows: Boolean? = null
    private var nextAvailable = false
    private fun dp(value: Int) = GoldUi.dp(context, value)

    fun setNextAvailable(available: Boolean) {
        if (nextAvailable == available) return
        nextAvailable = available
        // Forces the next onMeasure to rebuild, adding or removing the next-episode button.
        twoRows = null
        requestLayout()
    }

    private val backButton = GoldUi.button(context, "← Retour", false, back)
    private val retryButton = GoldUi.button(context, "Réessayer", false, retry)
    private val actions = LinearLayout(context).apply { orientation = VERTICAL }

    /** Action buttons in display order; compact layouts split them into rows of three. */
    private val actionButtons by lazy {
        // Built on first use; the next-episode button stays in this list and arrange filters it
        // out while no next episode is available.
        listOf(backButton, rewind, playPause, forward, rate, languages, nextButton, retryButton)
    }

    private fun arrange(compact: Boolean) {
        // Skips the rebuild when the layout kind is unchanged, since onMeasure calls this on every
        // pass.
        if (twoRows == compact) return
        twoRows = compact
        // In compact mode the eight buttons split into rows of 3, 3 and 2, or 3, 3 and 1 with the
        // next-episode button hidden; otherwise all share one row.
        actions.removeAllViews()
        // Detach the buttons from their previous rows before re-adding them.
        actionButtons.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        (if (compact) actionButtons.filter { it !== nextButton || nextAvailable }.chunked(3)
        else listOf(actionButtons.filter { it !== nextButton || nextAvailable })).forEach { row ->
            actions.addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                // Buttons share each row equally by weight; compact rows are taller, 44 dp against
                // 38 dp.
                row.forEach { addView(it, LayoutParams(0, dp(if (compact) 44 else 38), 1f).apply { setMargins(dp(2), dp(2), dp(2), dp(2)) }) }
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Pixels to dp: 1,080 px at density 2.75 gives about 392 dp, truncated by toInt.
        val width = MeasureSpec.getSize(widthMeasureSpec) / resources.displayMetrics.density
        // Rows are arranged before super.onMeasure so the new layout is measured in this same
        // pass.
        arrange(UiBreakpoints.playerRows(width.toInt()) == 2)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    init {
        orientation = VERTICAL
        setPadding(dp(10), dp(6), dp(10), dp(6))
        background = GoldUi.panel(context)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(positionLabel)
            addView(timeline, LayoutParams(0, dp(34), 1f))
            addView(durationLabel)
        })
        addView(actions)
        // Initial single-row layout, replaced on the first measure if the width calls for two
        // rows.
        arrange(false)
        rewind.contentDescription = "Reculer de dix secondes"
        forward.contentDescription = "Avancer de dix secondes"
        timeline.contentDescription = "Position de lecture"
        rate.contentDescription = "Vitesse de lecture"
        languages.contentDescription = "Choisir une piste audio ou des sous-titres"
        timeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Marks a drag so update stops moving the thumb under the finger.
            override fun onStartTrackingTouch(bar: SeekBar) { dragging = true; seeking(true) }
            override fun onStopTrackingTouch(bar: SeekBar) {
                // Seeks once on release, using the duration last given to update.
                seekTo(PlaybackMath.position(bar.progress, duration))
                dragging = false; seeking(false)
            }
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags refresh the label here; progress set from update does not.
                if (fromUser) positionLabel.text = PlaybackMath.time(PlaybackMath.position(progress, duration))
            }
        })
    }

    fun update(position: Long, length: Long, playing: Boolean, canSeek: Boolean, live: Boolean, speed: Float) {
        // Negative lengths become 0, which shows "Durée indisponible".
        duration = length.coerceAtLeast(0L)
        if (!dragging) {
            timeline.progress = PlaybackMath.progress(position, duration)
            positionLabel.text = if (live) "DIRECT" else PlaybackMath.time(position)
        }
        durationLabel.text = when {
            live -> "En direct"
            duration > 0 -> PlaybackMath.time(duration)
            else -> "Durée indisponible"
        }
        // Rewind and forward follow the seek bar, so they are off for live streams or when seeking
        // is not possible.
        timeline.isEnabled = canSeek && !live
        rewind.isEnabled = timeline.isEnabled; forward.isEnabled = timeline.isEnabled
        rate.isEnabled = !live
        // Disabled buttons are dimmed to 35% opacity.
        listOf(rewind, forward, rate).forEach { it.alpha = if (it.isEnabled) 1f else 0.35f }
        playPause.text = if (playing) "❚❚ Pause" else "▶ Lecture"
        playPause.contentDescription = if (playing) "Mettre en pause" else "Lancer la lecture"
        // Drops trailing zeros and a bare point: 1.0 shows "1×", 1.5 shows "1.5×", 2.0 shows "2×".
        rate.text = "${speed.toString().trimEnd('0').trimEnd('.')}×"
    }
}
