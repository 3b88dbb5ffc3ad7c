/*
 * Builds text views, buttons and input fields that share one look: a rounded gradient panel with a
 * thin stroke. panel makes a single drawable, and states wraps panel drawables so that pressed or
 * focused views switch to the filled, thicker-stroked variant. button and field take states as
 * their background, and all sizes pass through dp.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

object GoldUi {
    const val GOLD = 0xFFE6CA8A.toInt()
    const val MUTED = 0xFFBFB7A5.toInt()

    /**
     * Truncates toward zero; for example, 12 dp at density 1.5 gives 18 px.
     */
    fun dp(context: Context, n: Int) = (n * context.resources.displayMetrics.density).toInt()

    fun panel(context: Context, filled: Boolean = false, focused: Boolean = false) = GradientDrawable().apply {
        orientation = GradientDrawable.Orientation.TL_BR
        // The filled variant uses three colour stops and the plain one uses two.
        colors = if (filled) {
            intArrayOf(0xFF343029.toInt(), 0xFF17191E.toInt(), 0xFF85662C.toInt())
        } else {
            intArrayOf(0xF5202227.toInt(), 0xF510131A.toInt())
        }
        cornerRadius = dp(context, 12).toFloat()
        // A focused panel gets a 2 dp stroke instead of 1 dp.
        setStroke(dp(context, if (focused) 2 else 1), if (focused) 0xFFFFDD8B.toInt() else 0xFF8E7139.toInt())
    }

    fun states(context: Context, filled: Boolean = false) = StateListDrawable().apply {
        // StateListDrawable uses the first state that matches, so the empty catch-all state has to
        // be added last.
        addState(intArrayOf(android.R.attr.state_pressed), panel(context, true, true))
        addState(intArrayOf(android.R.attr.state_focused), panel(context, true, true))
        addState(intArrayOf(), panel(context, filled, false))
    }

    fun label(context: Context, value: String, size: Float = 16f) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, dp(context, 3), 0, dp(context, 3))
    }

    fun button(context: Context, value: String, filled: Boolean = false, action: () -> Unit) = Button(context).apply {
        text = value
        isAllCaps = false
        textSize = 14f
        setTextColor(GOLD)
        setTypeface(null, Typeface.BOLD)
        background = states(context, filled)
        setPadding(dp(context, 12), 0, dp(context, 12), 0)
        minHeight = dp(context, 40)
        setOnClickListener { action() }
    }

    fun field(context: Context, hintText: String, password: Boolean = false) = EditText(context).apply {
        hint = hintText
        isSingleLine = true
        textSize = 16f
        setTextColor(Color.WHITE)
        setHintTextColor(MUTED)
        background = states(context)
        // Clearing the tint stops the theme from recolouring the state drawable.
        backgroundTintList = null
        setPadding(dp(context, 12), dp(context, 5), dp(context, 12), dp(context, 5))
        // Password fields mask their input, while other fields turn off suggestions.
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // Tells autofill to offer a password or a username for this field.
        setAutofillHints(if (password) View.AUTOFILL_HINT_PASSWORD else View.AUTOFILL_HINT_USERNAME)
    }
}
