/*
 * Finds a trailer link in item JSON and opens it. from tries fixed field names across metadata and
 * source objects, and parse turns each string into a Link: YouTube IDs and URLs become a canonical
 * watch URL, while other http(s) URLs are kept and flagged when their path ends in a video
 * extension. open sends flagged links to PlayerActivity and the rest to a browsable view intent.
 */
package com.torlanor.player

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import org.json.JSONObject
import java.net.URI
import java.util.Locale

object VodTrailer {
    data class Link(val url: String, val video: Boolean)

    private val fields = listOf(
        "youtube_trailer",
        "yt_trailer",
        "youtube_trailer_url",
        "trailer_url",
        "trailer",
    )
    private val youtubeId = Regex("""[A-Za-z0-9_-]{11}""")
    private val youtubeHosts = setOf(
        "youtube.com",
        "www.youtube.com",
        "m.youtube.com",
        "music.youtube.com",
        "youtube-nocookie.com",
        "www.youtube-nocookie.com",
    )
    private val shortHosts = setOf("youtu.be", "www.youtu.be")
    private val videoExtensions = setOf("mp4", "m4v", "webm", "mkv", "mov", "avi", "ts", "m3u8", "mpd", "mpeg", "mpg")

    /**
     * Objects are checked in order info, movie_data, metadata root, then source, each across all
     * field names; non-string values are skipped and the first string that parses wins.
     */
    fun from(source: JSONObject, metadata: JSONObject = JSONObject()): Link? =
        listOfNotNull(metadata.optJSONObject("info"), metadata.optJSONObject("movie_data"), metadata, source)
            .asSequence()
            .flatMap { data -> fields.asSequence().map { data.opt(it) } }
            .filterIsInstance<String>()
            .firstNotNullOfOrNull { parse(it) }

    fun parse(raw: String): Link? {
        val value = raw.trim()
        // Inner whitespace or a control character rejects the value instead of being encoded.
        if (value.isEmpty() || value.length > 8_192 ||
            value.any { it.isWhitespace() || Character.isISOControl(it) }
        ) return null
        // A bare 11-character value such as "abcdefghijk" is taken as a YouTube video ID.
        if (youtubeId.matches(value)) return youtube(value)

        val candidate = when {
            value.startsWith("//") -> "https:$value"
            // Scheme-less URLs are completed only for known YouTube hosts.
            (youtubeHosts + shortHosts).any { value.startsWith("$it/", ignoreCase = true) } ->
                "https://$value"
            else -> value
        }
        val uri = try {
            URI(candidate)
        } catch (_: Exception) {
            return null
        }
        // Port -1 means none was given; port 0, user info and schemes other than http(s) are
        // refused.
        if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https") ||
            uri.host.isNullOrBlank() ||
            uri.rawUserInfo != null ||
            uri.port !in -1..65_535 ||
            uri.port == 0
        ) return null

        val host = uri.host.lowercase(Locale.ROOT)
        val segments = uri.path.orEmpty().split('/').filter(String::isNotEmpty)
        val isYouTube = host in youtubeHosts || host in shortHosts
        if (isYouTube) {
            // Short hosts need exactly one path segment; watch URLs use the v query parameter;
            // shorts, v, live and embed use the second segment.
            val id = when {
                host in shortHosts -> segments.singleOrNull()
                segments.firstOrNull() == "watch" ->
                    Uri.parse(candidate).getQueryParameter("v")
                segments.firstOrNull() in setOf("shorts", "v", "live", "embed") ->
                    segments.getOrNull(1)
                else -> null
            }
            return id?.takeIf(youtubeId::matches)?.let(::youtube)
        }
        // "/media/Film.MP4" gives "mp4", a video; a path without a dot gives "" and is not.
        val extension = uri.path.orEmpty().substringAfterLast('.', "").lowercase(Locale.ROOT)
        return Link(uri.toASCIIString(), extension in videoExtensions)
    }

    private fun youtube(id: String) =
        Link("https://www.youtube.com/watch?v=$id", false)

    fun open(activity: Activity, link: Link, title: String) {
        // Video links play in-app with a prefixed title and the effective user agent; others go to
        // any app handling a browsable view.
        val intent = if (link.video) {
            Intent(activity, PlayerActivity::class.java)
                .putExtra("url", link.url)
                .putExtra("title", "Bande-annonce · $title")
                .putExtra("userAgent", NetworkIdentity.effective(BackendClient.userAgent))
                .putExtra("streamKind", "trailer")
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link.url)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        // A missing handler or a refused launch shows a long toast instead of crashing.
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                "Aucune application disponible pour ouvrir cette bande-annonce.",
                Toast.LENGTH_LONG,
            ).show()
        } catch (_: SecurityException) {
            Toast.makeText(
                activity,
                "Cette bande-annonce ne peut pas être ouverte sur cet appareil.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
