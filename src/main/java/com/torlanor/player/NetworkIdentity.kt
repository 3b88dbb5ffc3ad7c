package com.torlanor.player

object NetworkIdentity {
    const val DEFAULT = "VLC/3.0.22-rc1 LibVLC/3.0.22-rc1"

    /**
     * Retourne la valeur rognée si elle compte au plus 512 caractères, tous
     * en ASCII imprimable, et n'est pas vide ; sinon [DEFAULT].
     */
    fun effective(value: String?): String {
        // Length and character checks run before trimming, so surrounding spaces count toward 512
        // and a tab forces DEFAULT.
        if (value == null || value.length > 512) return DEFAULT
        if (value.any { it.code !in 0x20..0x7E }) return DEFAULT
        return value.trim().ifEmpty { DEFAULT }
    }
}
