/*
 * Reads and changes a player's audio or subtitle tracks only through reflection, so any object
 * whose methods have the expected names works. choices lists the tracks, selected reports the
 * current id and select applies an id. Reflective failures become null, an empty list or false
 * rather than exceptions.
 */
package com.torlanor.player

object PlayerTrackSelector {
    /**
     * Takes the first public zero-argument method with this name. Any error during lookup or
     * invocation becomes null.
     */
    private fun call(
        target: Any,
        name: String,
    ): Any? =
        runCatching {
            target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }?.invoke(target)
        }.getOrNull()

    private fun field(
        target: Any,
        name: String,
    ): Any? = runCatching { target.javaClass.getField(name).get(target) }.getOrNull()

    /**
     * The getter is tried before the public field. When both are missing, the id is an empty
     * string.
     */
    private fun trackId(track: Any): String = (call(track, "getId") ?: field(track, "id"))?.toString().orEmpty()

    private fun trackName(track: Any): String =
        (call(track, "getName") ?: call(track, "getDescription") ?: field(track, "name"))?.toString().orEmpty()

    fun choices(
        player: Any,
        audio: Boolean,
    ): List<PlayerTrackChoice> {
        // The "all" track getters are preferred, and the plain getters are used when those return
        // null.
        val source =
            call(player, if (audio) "getAllAudioTracks" else "getAllSpuTracks")
                ?: call(player, if (audio) "getAudioTracks" else "getSpuTracks")
        val values =
            when (source) {
                is Array<*> -> source.asList()
                is Iterable<*> -> source.toList()
                else -> return emptyList()
            }
        return values
            .filterNotNull()
            .mapNotNull { track ->
                val id = trackId(track)
                // Blank ids and -1 are dropped, so the disable entry never shows as a choice.
                // Tracks without a name get a label built from their id.
                if (id.isBlank() || id == "-1") return@mapNotNull null
                PlayerTrackChoice(id, trackName(track).ifBlank { "Piste $id" })
            }
    }

    fun selected(
        player: Any,
        audio: Boolean,
    ): String? {
        val value = call(player, if (audio) "getSelectedAudioTrack" else "getSelectedSpuTrack")
        // A String or Number is used directly, and any other object is read for its id. When the
        // first getter gives null, the second getter's value is used as text.
        return value?.let { if (it is String || it is Number) it.toString() else trackId(it) }
            ?: call(player, if (audio) "getAudioTrack" else "getSpuTrack")?.toString()
    }

    fun select(
        player: Any,
        audio: Boolean,
        id: String,
    ): Boolean {
        // A subtitle id of -1 uses unselectTrackType when the player has it. Otherwise the call
        // falls through to setSpuTrack with -1.
        if (!audio && id == "-1") {
            player.javaClass.methods
                .firstOrNull { it.name == "unselectTrackType" && it.parameterCount == 1 }
                ?.let { method ->
                    return runCatching {
                        method.invoke(player, 2)
                        true
                    }.getOrDefault(false)
                }
        }
        val method =
            player.javaClass.methods.firstOrNull {
                it.name == (if (audio) "setAudioTrack" else "setSpuTrack") &&
                    it.parameterCount == 1 &&
                    (it.parameterTypes[0] == String::class.java || it.parameterTypes[0] == Int::class.javaPrimitiveType)
            } ?: return false
        // String setters receive the id unchanged. Int setters need a numeric id, so "abc" returns
        // false.
        val parameter =
            if (method.parameterTypes[0] == String::class.java) {
                id
            } else {
                id.toIntOrNull() ?: return false
            }
        // Only an explicit false result counts as failure. A void method returns null and counts
        // as success.
        return runCatching { method.invoke(player, parameter) != false }.getOrDefault(false)
    }
}
