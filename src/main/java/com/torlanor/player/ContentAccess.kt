/*
 * Normalises which folders a media item belongs to, whether given as a single category_id or a
 * category_ids array, and gates actions on protected items behind a parental code dialog. blocked
 * asks ParentalControl whether the item is protected for the current account and ParentalSession
 * whether that account is already allowed. run calls the action at once when it is not blocked.
 * Otherwise, each press of the unlock button checks the lockout delay first, then the code. A
 * correct code unlocks the session before the action runs.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText

import org.json.JSONArray
import org.json.JSONObject

object ContentAccess {
    /** Lit les anciennes et les nouvelles appartenances de manière uniforme. */
    fun ids(item: JSONObject): List<String> {
        val result = mutableListOf<String>()
        // Blank values and the literal "null" are skipped. Example: category_id "3" with
        // category_ids ["3","7"] gives ["3","7"], with first-seen order kept.
        item.optString("category_id").takeIf { it.isNotBlank() && it != "null" }
            ?.let(result::add)
        item.optJSONArray("category_ids")?.let { array ->
            for (index in 0 until array.length()) {
                array.optString(index).takeIf { it.isNotBlank() && it != "null" }
                    ?.let(result::add)
            }
        }
        return result.distinct()
    }

    /**
     * Conserve les appartenances existantes avant d'ajouter un nouveau dossier.
     */
    fun withFolder(item: JSONObject, folder: String): JSONObject =
        item.apply {
            // The item is changed in place and returned, and category_id is left as is. Adding a
            // folder it already has leaves the list unchanged, and a blank folder is dropped.
            put("category_ids", JSONArray((ids(item) + folder).filter { it.isNotBlank() }.distinct()))
        }

    /** Détermine si un média doit demander une saisie parentale. */
    fun blocked(context: Context, kind: String, item: JSONObject): Boolean {
        val account = ParentalSession.currentAccount()
        return ParentalControl.protectItem(context, account, kind, item) &&
            !ParentalSession.allowed(account)
    }

    /**
     * Appelle [action] immédiatement ou demande le code parental si le
     * média est protégé.
     */
    fun run(activity: Activity, kind: String, item: JSONObject, action: () -> Unit) {
        if (!blocked(activity, kind, item)) return action()
        // The account is captured once, so the later check, verification and unlock all apply to
        // the same account.
        val account = ParentalSession.currentAccount()
        val pin = EditText(activity).apply {
            hint = "Code parental"; inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(8))
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Dossier protégé").setView(pin)
            .setNegativeButton("Annuler", null).setPositiveButton("Déverrouiller", null)
            .create()
        // The click listener is replaced after the dialog is shown, so a wrong code or an active
        // lockout keeps the dialog open instead of dismissing it.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val seconds = ParentalControl.blockedSeconds(activity, account)
                // During a lockout no verification is attempted at all.
                if (seconds > 0) {
                    pin.error = "Réessayez dans $seconds secondes."
                } else if (ParentalControl.verify(activity, account, pin.text.toString())) {
                    ParentalSession.unlock(account); dialog.dismiss(); action()
                } else {
                    // A wrong code clears the field before showing the error.
                    pin.text.clear(); pin.error = "Code incorrect."
                }
            }
        }
        dialog.show()
    }
}
