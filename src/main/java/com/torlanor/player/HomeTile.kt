/*
 * Draws a clickable, focusable tile by hand: a rounded card with a gradient fill and a border, a
 * line icon chosen by the symbol string, and text. One shared Paint is used by onDraw, drawIcon
 * and the line, rectangle and path helpers, so each step sets style, shader, color and stroke
 * before it draws. There are three layouts: compact, with a small icon on the left and two fixed
 * text lines; folder, with a small icon and a title wrapped to at most three lines; and the
 * default, with a large icon and one label. Focus and press changes call invalidate so the
 * highlight is redrawn.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.max
import kotlin.math.min

/**
 * The action runs on each click, and the label is also the accessibility description and, for
 * folders, the tooltip.
 */
class HomeTile(
    context: Context,
    private val label: String,
    private val symbol: String,
    private val compact: Boolean = false,
    private val folder: Boolean = false,
    action: () -> Unit
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * dp turns density-independent units into pixels, e.g. dp(10f) is 20 px at density 2.
     */
    private val density = resources.displayMetrics.density
    private fun dp(value: Float) = density * value

    init {
        if (folder) {
            tooltipText = label
        }
        isClickable = true
        isFocusable = true
        contentDescription = label
        setOnClickListener { action() }
        // A focus change does not redraw the view by itself, so invalidate makes onDraw read the
        // new isFocused value.
        onFocusChangeListener = OnFocusChangeListener { _, _ -> invalidate() }
    }

    /**
     * onDraw reads isPressed, so each press change needs a redraw.
     */
    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        invalidate()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reporting the Button class makes accessibility services announce this custom view as a
        // button.
        info.className = "android.widget.Button"
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val active = isFocused || isPressed
        // The 2 dp inset keeps the border inside the view, because the stroke is centred on the
        // card edge and is at most 2.5 dp wide.
        val card = RectF(dp(2f), dp(2f), width - dp(2f), height - dp(2f))
        val radius = dp(10f)
        paint.style = Paint.Style.FILL
        // Compact is checked first, so a focused compact tile keeps its dark gradient and shows
        // focus only through its border; with null positions the default's three colors are spread
        // evenly along the diagonal.
        paint.shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), when {
            compact -> intArrayOf(0xEE242326.toInt(), 0xEE101216.toInt())
            active -> intArrayOf(0xFF675022.toInt(), 0xFFB08A36.toInt())
            else -> intArrayOf(0xFF343029.toInt(), 0xFF17191E.toInt(), 0xFF85662C.toInt())
        }, null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(card, radius, radius, paint)
        // The shader must be cleared, or it would paint the border instead of the stroke color.
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(if (active) 2.5f else 1f)
        paint.color = if (active) 0xFFFFDD8B.toInt() else if (compact) 0xFF75613B.toInt() else 0xFFAA8742.toInt()
        canvas.drawRoundRect(card, radius, radius, paint)
        paint.style = Paint.Style.FILL

        // Example at density 2 for a 200 x 300 tile: the default gives min(80, min(105, 148)) = 80
        // px, and a folder gives min(50, 44) = 44 px.
        val iconSize = if (compact) dp(23f) else min(
            if (folder) width * 0.25f else width * 0.40f,
            if (folder) dp(22f) else min(height * 0.35f, dp(74f))
        )
        val iconX = if (compact) dp(25f) else width / 2f
        val iconY = if (compact) height / 2f else if (folder) height * 0.21f else height * 0.37f
        // Icons are drawn on a 100x100 grid, scaled to the icon size
        canvas.save()
        // Translating before scaling keeps the offset in pixels, so the 0–100 icon grid fills an
        // iconSize square centred on (iconX, iconY).
        canvas.translate(iconX - iconSize / 2f, iconY - iconSize / 2f)
        canvas.scale(iconSize / 100f, iconSize / 100f)
        drawIcon(canvas)
        // Restoring drops the transform so the text below is placed in view pixels.
        canvas.restore()

        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        if (compact) {
            paint.textSize = dp(11f)
            paint.textAlign = Paint.Align.LEFT
            // The two lines depend on symbol, not on label, and any other symbol gets the last
            // pair.
            val lines = when (symbol) {
                "sports" -> listOf("Calendrier", "sports")
                "wallpaper" -> listOf("Fond", "d’écran")
                "speed" -> listOf("Test de", "vitesse")
                else -> listOf("Signaler", "un souci")
            }
            val start = dp(46f)
            // The first baseline is 2 dp above centre and the second is 14 dp lower, so the pair
            // sits about centred.
            val firstY = height / 2f - dp(2f)
            lines.forEachIndexed { index, line ->
                canvas.drawText(line, start, firstY + index * dp(14f), paint)
            }
            // Compact tiles stop here and draw neither the label nor the open text.
            return
        }
        if (folder) {
            // Copying into a TextPaint lets the title size change without touching the shared
            // paint.
            val titlePaint = TextPaint(paint).apply {
                textSize = dp(11f)
                textAlign = Paint.Align.LEFT
            }
            // The value is kept at 1 or more so StaticLayout gets a positive width on views
            // narrower than 16 dp.
            val textWidth = maxOf(1, (width - dp(16f)).toInt())
            // Shrink the text so that the longest word fits on one line
            val longestWord = label.split(Regex("\\s+")).maxOfOrNull { titlePaint.measureText(it) } ?: 0f
            if (longestWord > textWidth) {
                // Example: 22 px text, width 100, widest word 110 gives 22 × 100 / 110 × 0.97 ≈
                // 19.4 px; the 9 dp floor can still leave a word too wide for one line.
                titlePaint.textSize = max(dp(9f), titlePaint.textSize * textWidth / longestWord * 0.97f)
            }
            val layout = StaticLayout.Builder.obtain(label, 0, label.length, titlePaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setMaxLines(3)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .build()
            canvas.save()
            // The 8 dp offset is half of the 16 dp taken from the width, so the block is centred;
            // its top starts below the folder icon.
            canvas.translate(dp(8f), height * 0.37f)
            layout.draw(canvas)
            canvas.restore()
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = dp(9f)
            paint.color = 0xFFD9C8A2.toInt()
            canvas.drawText("OUVRIR", width / 2f, height * 0.93f, paint)
        } else {
            paint.textAlign = Paint.Align.CENTER
            // The label size is the smaller of 20 dp and 11.5% of the width.
            paint.textSize = min(dp(20f), width * 0.115f)
            canvas.drawText(label, width / 2f, height * 0.75f, paint)
            paint.color = 0xFFD9C8A2.toInt()
            paint.textSize = dp(10f)
            paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            canvas.drawText("OUVRIR", width / 2f, height * 0.87f, paint)
        }
    }

    private fun drawIcon(canvas: Canvas) {
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()
        paint.style = Paint.Style.STROKE
        // The width is in grid units and scales with the icon, e.g. 4.5 × 80 / 100 = 3.6 px for an
        // 80 px icon.
        paint.strokeWidth = 4.5f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        // A symbol that matches no branch draws no icon.
        when (symbol) {
            "live" -> { rectangle(canvas, 8f, 23f, 92f, 82f); path(canvas, 29f, 7f, 50f, 23f, 71f, 7f); rectangle(canvas, 20f, 35f, 80f, 70f); path(canvas, 44f, 44f, 44f, 62f, 61f, 53f, 44f, 44f); line(canvas, 37f, 91f, 63f, 91f) }
            "movie" -> { rectangle(canvas, 9f, 31f, 91f, 86f); path(canvas, 9f, 31f, 7f, 16f, 85f, 5f, 89f, 23f, 9f, 35f); line(canvas, 25f, 14f, 37f, 29f); line(canvas, 49f, 10f, 61f, 26f); line(canvas, 73f, 7f, 85f, 22f); path(canvas, 43f, 47f, 43f, 71f, 62f, 59f, 43f, 47f) }
            "series" -> { rectangle(canvas, 20f, 27f, 91f, 86f); path(canvas, 11f, 73f, 8f, 73f, 8f, 14f, 79f, 14f); path(canvas, 37f, 48f, 49f, 48f); path(canvas, 37f, 62f, 73f, 62f); path(canvas, 63f, 48f, 73f, 48f) }
            "replay" -> { canvas.drawArc(RectF(10f, 10f, 90f, 90f), -55f, 298f, false, paint); path(canvas, 13f, 15f, 12f, 35f, 32f, 32f); path(canvas, 43f, 32f, 43f, 69f, 68f, 50f, 43f, 32f) }
            "wallpaper" -> { rectangle(canvas, 9f, 12f, 91f, 88f); canvas.drawCircle(67f, 33f, 9f, paint); path(canvas, 11f, 73f, 33f, 48f, 53f, 69f, 67f, 55f, 90f, 80f) }
            "folder" -> { path(canvas, 8f, 28f, 8f, 18f, 36f, 18f, 46f, 28f, 92f, 28f, 92f, 82f, 8f, 82f, 8f, 28f); line(canvas, 9f, 38f, 91f, 38f) }
            "sports" -> { rectangle(canvas, 9f, 18f, 91f, 90f); line(canvas, 29f, 7f, 29f, 29f); line(canvas, 71f, 7f, 71f, 29f); line(canvas, 9f, 39f, 91f, 39f); line(canvas, 29f, 56f, 37f, 56f); line(canvas, 61f, 56f, 69f, 56f); line(canvas, 29f, 73f, 37f, 73f); line(canvas, 61f, 73f, 69f, 73f) }
            "speed" -> { canvas.drawArc(RectF(8f, 13f, 92f, 97f), 180f, 180f, false, paint); line(canvas, 8f, 56f, 8f, 72f); line(canvas, 92f, 56f, 92f, 72f); line(canvas, 50f, 55f, 74f, 27f); canvas.drawCircle(50f, 57f, 6f, paint); line(canvas, 32f, 77f, 68f, 77f); line(canvas, 24f, 32f, 29f, 37f); line(canvas, 50f, 17f, 50f, 25f) }
            "issue" -> { rectangle(canvas, 9f, 9f, 91f, 73f); path(canvas, 27f, 73f, 27f, 93f, 49f, 73f); line(canvas, 50f, 25f, 50f, 44f); canvas.drawCircle(50f, 57f, 1.6f, paint) }
        }
        // The shared paint is set back to fill for the text drawing that follows.
        paint.style = Paint.Style.FILL
    }

    private fun line(canvas: Canvas, startX: Float, startY: Float, endX: Float, endY: Float) {
        canvas.drawLine(startX, startY, endX, endY, paint)
    }

    private fun rectangle(canvas: Canvas, startX: Float, startY: Float, endX: Float, endY: Float) {
        // The 8-unit corner radius also scales with the icon.
        canvas.drawRoundRect(RectF(startX, startY, endX, endY), 8f, 8f, paint)
    }

    // Draws a polyline through the given x/y pairs
    private fun path(canvas: Canvas, vararg coordinates: Float) {
        canvas.drawPath(Path().apply {
            // coordinates must hold an even number of values, at least two: the first pair starts
            // the path and each later pair adds a segment.
            moveTo(coordinates[0], coordinates[1])
            var index = 2
            while (index < coordinates.size) { lineTo(coordinates[index], coordinates[index + 1]); index += 2 }
        }, paint)
    }
}
