/*
 * Pairs a selectable player track's id with its display title.
 */
package com.torlanor.player

data class PlayerTrackChoice(val id: String, val title: String)
