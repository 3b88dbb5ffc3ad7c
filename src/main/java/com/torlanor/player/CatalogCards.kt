/*
 * Builds catalog cards for live channels, replays, movies and series, then keeps each card's
 * detail area filled with guide or metadata fetched through the injected api function. Every
 * created card is kept in a list. A main-thread tick scans that list, skips hidden or barely
 * visible cards, and either redraws from a fresh cached answer or queues a background request.
 * Network and image work run on two small bounded thread pools and post results back through the
 * main-looper handler. There, results are dropped if close() has run or the generation counter has
 * moved on since the task started.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * api takes a path and a JSON body and returns a response string that is parsed as JSON. replay
 * receives the channel and the chosen event. close() is the only method here that shuts the two
 * pools down.
 */
class CatalogCards(private val activity: Activity, private val api: (String, JSONObject) -> String, private val replay: (JSONObject, JSONObject) -> Unit) {
    /**
     * detail is cleared and rebuilt on each render, and its tag holds the CacheEntry last drawn
     * into it. poster and trailer are null for kinds that have no image or trailer button.
     */
    private data class Card(val view: LinearLayout, val source: JSONObject, val kind: String, val detail: LinearLayout, val poster: ImageView?, val trailer: Button?)
    /**
     * at is the wall-clock time in milliseconds when the response arrived, compared against the
     * per-kind TTLs in refreshVisible.
     */
    private data class CacheEntry(val at: Long, val data: JSONObject)
    /**
     * Each background task copies this value when it starts. A posted result whose copy no longer
     * matches is discarded.
     */
    private var generation = 0
    private var closed = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two workers and a queue of eight. When the queue is full, execute throws
     * RejectedExecutionException, which every caller catches.
     */
    private val pool = ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(8))
    /**
     * Keyed "kind:id" and capped at 150 entries, since the default sizeOf counts entries.
     */
    private val cache = LruCache<String, CacheEntry>(150)
    private val imagePool = ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(24))
    /**
     * Maps an image URL to the time in milliseconds before which a failed download is not retried.
     */
    private val imageRetryAfter = linkedMapOf<String, Long>()
    private val images = LruCache<String, Bitmap>(64)
    /**
     * Cache keys whose request is queued or running, so a card seen on every tick enqueues at most
     * one request.
     */
    private val inFlight = mutableSetOf<String>()
    private val records = mutableListOf<Card>()
    private var active = true
    // Periodically refreshes the cards currently on screen while active.
    private val tick = object : Runnable { override fun run() { if (closed || !active) return; refreshVisible(); handler.postDelayed(this, 600) } }
    init { handler.post(tick) }
    /**
     * Truncates to whole pixels; at density 2.0, dp(12) gives 24.
     */
    private fun dp(n: Int) = (n * activity.resources.displayMetrics.density).toInt()
    private fun label(value: String, size: Float = 14f) = TextView(activity).apply { text = value; textSize = size; setTextColor(Color.WHITE); setPadding(0, dp(3), 0, dp(3)) }
    private fun button(title: String, fn: () -> Unit) = Button(activity).apply { text = title; setOnClickListener { fn() } }

    /**
     * Bumping generation makes results of already running tasks get ignored. Clearing the queues
     * stops pending tasks from starting, and inFlight is cleared because those dropped tasks will
     * never remove their keys. Cached data survives.
     */
    fun reset() { generation += 1; records.clear(); pool.queue.clear(); imagePool.queue.clear(); inFlight.clear() }
    /**
     * Also discards cached metadata, bitmaps and image retry backoffs.
     */
    fun clearSession() { reset(); cache.evictAll(); images.evictAll(); imageRetryAfter.clear() }
    /**
     * Removing the tick before posting keeps two calls with true from starting two tick loops.
     */
    fun setActive(value: Boolean) { active = value; handler.removeCallbacks(tick); if (value && !closed) handler.post(tick) }
    /**
     * removeCallbacksAndMessages(null) drops the tick and any pending result posts. The closed
     * flag also makes a post that still runs return early.
     */
    fun close() { closed = true; handler.removeCallbacksAndMessages(null); pool.shutdownNow(); imagePool.shutdownNow(); records.clear(); images.evictAll(); cache.evictAll() }

    /**
     * The card is added to records before it is returned, and records only shrink on reset,
     * clearSession or close. A card blocked by ContentAccess is hidden but still recorded.
     */
    fun create(source: JSONObject, kind: String, open: () -> Unit, favorite: (() -> Unit)? = null, starred: Boolean = false): View {
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(10))
            background = GradientDrawable().apply { setColor(0xE618233A.toInt()); cornerRadius = dp(12).toFloat() }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(5), 0, dp(5)) }
        }
        val top = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Live and replay cards get a 76dp square logo showing a placeholder, movies and series an
        // 80×120dp poster, and other kinds no image.
        val poster = when (kind) {
            "live", "replay" -> ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(dp(7), dp(7), dp(7), dp(7))
                background = GradientDrawable().apply { setColor(0xFF626A76.toInt()); cornerRadius = dp(9).toFloat() }
                setImageResource(R.drawable.ic_channel_placeholder)
                contentDescription = "Logo de ${source.optString("name", "la chaîne")}"
            }.also { top.addView(it, LinearLayout.LayoutParams(dp(76), dp(76)).apply { marginEnd = dp(12) }) }
            "movie", "series" -> ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(0xFF26314A.toInt())
                contentDescription = "Affiche de ${source.optString("name")}"
            }.also { top.addView(it, LinearLayout.LayoutParams(dp(80), dp(120)).apply { marginEnd = dp(12) }) }
            else -> null
        }
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        body.addView(label(source.optString("name", "Sans titre"), 18f).apply { setTypeface(null, Typeface.BOLD) })
        val detail = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        body.addView(detail)
        top.addView(body, LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(top)
        val actions = LinearLayout(activity)
        // The action passes kind, source and the open callback to ContentAccess.run instead of
        // calling open directly.
        val watch = button(if (kind == "replay") "Programmes en replay" else "Regarder") { ContentAccess.run(activity, kind, source, open) }
        if (kind == "series") watch.contentDescription = "Regarder · choisir une saison et un épisode"
        actions.addView(watch, LinearLayout.LayoutParams(0, -2, 1f))
        val trailer = if (kind == "movie" || kind == "series") {
            // Starts hidden with an empty click handler. renderMetadata shows it and installs the
            // real listener once VodTrailer.from returns a trailer.
            button("Bande-annonce") { }.apply { visibility = View.GONE; contentDescription = "Bande-annonce de ${source.optString("name", "ce titre")}" }
                .also { actions.addView(it, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(6) }) }
        } else null
        // The star and its description reflect starred at creation time and are not updated here
        // on click.
        favorite?.let { actions.addView(button(if (starred) "★" else "☆", it).apply { contentDescription = if (starred) "Retirer des favoris" else "Ajouter aux favoris" }) }
        card.addView(actions)
        val record = Card(card, source, kind, detail, poster, trailer); records.add(record)
        if (ContentAccess.blocked(activity, kind, source)) card.visibility = View.GONE
        if (kind == "live") detail.addView(label("Chargement des programmes…"))
        else if (kind == "replay") detail.addView(label("Émissions passées disponibles selon le serveur."))
        else renderMetadata(record, JSONObject(), false)
        return card
    }
    private fun id(c: Card) = c.source.optString(if (c.kind == "series") "series_id" else "stream_id")
    private fun refreshVisible() {
        val visible = Rect()
        records.toList().forEach { c ->
            if (ContentAccess.blocked(activity, c.kind, c.source)) { c.view.visibility = View.GONE; return@forEach }
            // Only cards that are shown and have at least 20dp visible on screen trigger logo
            // loads or network requests.
            if (!c.view.isShown || !c.view.getGlobalVisibleRect(visible) || visible.height() < dp(20)) return@forEach
            if (c.kind == "live" || c.kind == "replay") {
                val logo = channelLogo(c.source)
                // The logo is offered again on every tick, but loadPoster returns early once the
                // view's tag already holds this URL.
                if (logo.isNotEmpty() && c.poster != null) loadPoster(c.poster, logo, true)
            }
            // Replay cards need only their logo, so no guide is requested for them.
            if (c.kind == "replay") return@forEach
            val key = "${c.kind}:${id(c)}"
            cache.get(key)?.let { cached ->
                val stale = cached.data.optBoolean("unavailable")
                // Failure markers live 30 s, live guides 45 s and metadata 20 minutes. A live
                // guide cached at t is reused at t+40 s and requested again at t+46 s, while the
                // old content stays on screen.
                val ttl = if (stale) 30_000L else if (c.kind == "live") 45_000L else 20 * 60_000L
                if (System.currentTimeMillis() - cached.at < ttl) {
                    // The identity check on the tag rebuilds the views only when a different cache
                    // entry arrives.
                    if (c.detail.tag !== cached) { render(c, cached.data); c.detail.tag = cached }
                    return@forEach
                }
            }
            request(c, key)
        }
    }
    private fun request(c: Card, key: String) {
        // add returns false when this key is already pending.
        if (!inFlight.add(key)) return
        val generation = generation
        // If the pool rejects the task, the key is released so a later tick can try again.
        try { pool.execute {
        // Live cards ask /api/guide by stream_id, other kinds ask /api/metadata by kind and id.
        // Any failure, including a non-JSON reply, becomes {"unavailable": true}, which is cached
        // with the 30 s TTL.
        val data = try {
            val body = if (c.kind == "live") JSONObject().put("stream_id", id(c)) else JSONObject().put("kind", c.kind).put("id", id(c))
            val path = if (c.kind == "live") "/api/guide" else "/api/metadata"
            JSONObject(api(path, body))
        } catch (_: Exception) { JSONObject().put("unavailable", true) }
        handler.post { if (!closed && generation == this@CatalogCards.generation) {
            inFlight.remove(key); val cached = CacheEntry(System.currentTimeMillis(), data); cache.put(key, cached)
            // Every recorded card with the same key is updated, since one title can appear in
            // several cards.
            records.filter { "${it.kind}:${id(it)}" == key }.forEach { render(it, data); it.detail.tag = cached }
        } }
    } } catch (_: RejectedExecutionException) { inFlight.remove(key) } }
    private fun render(c: Card, data: JSONObject) { if (c.kind == "live") renderGuide(c, data) else renderMetadata(c, data) }
    /**
     * Returns the first value that is not blank, "null" or "0", so a zero year or rating counts as
     * absent. For example, value("", "0", "2019") gives "2019".
     */
    private fun value(vararg values: String) = values.firstOrNull { it.isNotBlank() && it != "null" && it != "0" }.orEmpty()
    /**
     * For each name in order, it checks info, then the card source, then movie_data. With names
     * year and releasedate, a source year of "2020" wins before info's releasedate is looked at.
     */
    private fun pick(info: JSONObject, original: JSONObject, movie: JSONObject, vararg names: String) = names.firstNotNullOfOrNull { name -> value(info.optString(name), original.optString(name), movie.optString(name)).takeIf(String::isNotEmpty) }.orEmpty()
    private fun renderMetadata(c: Card, data: JSONObject, imageAllowed: Boolean = true) {
        // The trailer is recomputed on each render, and the click handler uses the one captured
        // here.
        c.trailer?.let { b -> val trailer = VodTrailer.from(c.source, data); b.visibility = if (trailer == null) View.GONE else View.VISIBLE; b.setOnClickListener { trailer?.let { ContentAccess.run(activity, c.kind, c.source) { VodTrailer.open(activity, it, c.source.optString("name", "ce titre")) } } } }
        val info = data.optJSONObject("info") ?: JSONObject(); val movie = data.optJSONObject("movie_data") ?: JSONObject(); val original = c.source
        c.detail.removeAllViews()
        // The year is the first four characters of whichever date field wins, so "2019-05-03"
        // shows as 2019. Empty parts are removed before joining with " · ".
        val stats = listOf(pick(info, original, movie, "year", "releasedate", "releaseDate", "release_date").take(4), pick(info, original, movie, "genre"), pick(info, original, movie, "rating", "rating_5based").takeIf(String::isNotBlank)?.let { "Note : $it" }.orEmpty(), pick(info, original, movie, "duration", "duration_secs").takeIf(String::isNotBlank)?.let { "Durée : $it" }.orEmpty()).filter(String::isNotBlank)
        if (stats.isNotEmpty()) c.detail.addView(label(stats.joinToString(" · "), 13f).apply { setTextColor(0xFFA9C4FF.toInt()) })
        val plot = pick(info, original, movie, "plot", "description", "overview")
        // The fallback text separates a failed request from a title that simply has no synopsis.
        c.detail.addView(label(plot.ifBlank { if (data.optBoolean("unavailable")) "Informations indisponibles sur ce serveur." else "Synopsis non fourni pour ce titre." }, 14f))
        val director = pick(info, original, movie, "director"); if (director.isNotBlank()) c.detail.addView(label("Réalisation : $director", 12f))
        val cast = pick(info, original, movie, "cast", "actors"); if (cast.isNotBlank()) c.detail.addView(label("Avec : $cast", 12f))
        val tmdb = pick(info, original, movie, "tmdb_id", "tmdb"); if (tmdb.isNotBlank()) c.detail.addView(label("Référence TMDB : $tmdb", 11f).apply { setTextColor(0xFFA0ACC4.toInt()) })
        val url = pick(info, original, movie, "cover_big", "movie_image", "cover", "stream_icon")
        // The poster comes from the first of cover_big, movie_image, cover and stream_icon that
        // has a value.
        if (imageAllowed && url.isNotBlank()) c.poster?.let { loadPoster(it, url) }
    }
    private fun channelLogo(source: JSONObject) = listOf("stream_icon","icon","logo").firstNotNullOfOrNull { key -> source.optString(key).trim().takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) } }.orEmpty()
    private fun loadPoster(view: ImageView, url: String, channel: Boolean = false) {
        if (!url.startsWith("https://", true) && !url.startsWith("http://", true)) return
        if ((imageRetryAfter[url] ?: 0L) > System.currentTimeMillis()) return
        // Setting the tag before the download starts stops later ticks from queuing the same URL
        // again. The result handler also checks the tag, so a view since given a newer URL keeps
        // it.
        if (view.tag == url) return
        view.tag = url; images.get(url)?.let { view.setImageBitmap(it); return }
        val generation = generation
        // If the pool rejects the task, the tag is cleared so the next tick can retry.
        try { imagePool.execute {
        val decoded = try {
            val connection = URL(url).openConnection() as HttpURLConnection; connection.connectTimeout = 6000; connection.readTimeout = 6000
            connection.setRequestProperty("User-Agent", BackendClient.userAgent)
            try {
                // Reads at most 6 MiB. Anything larger throws and is handled as a failed download.
                val bytes = connection.inputStream.use { input -> input.readBytesLimited(6 * 1024 * 1024) }
                // A bounds-only decode reads the dimensions without allocating pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Halve the decoded size until it fits the logo or poster bounds.
                val max = if (channel) 256 else 600; val limit = if (channel) 256 else 400; var sample = 1
                // For a 1000×1500 poster, sample goes 1→2→4, giving 250×375, which fits 400×600. A
                // 512×512 channel logo gets sample 2.
                while (bounds.outWidth / sample > limit || bounds.outHeight / sample > max) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            } finally { connection.disconnect() }
        } catch (_: Exception) { null }
        handler.post {
            if (closed || generation != this@CatalogCards.generation) return@post
            // A failed or undecodable download backs off for 30 s and clears the tag, so a tick
            // after that can try again.
            if (decoded != null) { images.put(url, decoded); imageRetryAfter.remove(url); if (view.tag == url) view.setImageBitmap(decoded) }
            else { imageRetryAfter[url] = System.currentTimeMillis() + 30_000; if (view.tag == url) view.tag = null }
        }
    } } catch (_: RejectedExecutionException) { view.tag = null } }
    /**
     * Throws IOException as soon as the running total would exceed max, before copying the chunk
     * that would overflow it.
     */
    private fun InputStream.readBytesLimited(max: Int): ByteArray {
        val out = ByteArrayOutputStream(); val buffer = ByteArray(8192)
        while (true) {
            val n = read(buffer); if (n < 0) break
            if (out.size() + n > max) throw IOException("Image trop volumineuse")
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }
    /**
     * Converts epoch seconds to HH:mm in the device's default time zone.
     */
    private fun time(e: Long) = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(e*1000))
    private fun renderGuide(c: Card, data: JSONObject) {
        // A response without an events array, including the failure marker, shows the unavailable
        // message.
        c.detail.removeAllViews(); val arr = data.optJSONArray("events"); if (arr == null) { c.detail.addView(label("EPG temporairement indisponible.")); return }
        val now = System.currentTimeMillis()/1000; val all = (0 until arr.length()).map { arr.getJSONObject(it) }
        // The current event is the last one with start ≤ now < end. The next one is the first in
        // server order that starts after now.
        val current = all.lastOrNull { it.optLong("start") <= now && it.optLong("end") > now }; val next = all.firstOrNull { it.optLong("start") > now }
        if (current == null) c.detail.addView(label("Programme en cours non fourni.")) else program(c.detail, current, "EN COURS")
        if (next != null) program(c.detail, next, "À SUIVRE")
    }
    private fun program(container: LinearLayout, event: JSONObject, caption: String) { container.addView(label("$caption · ${time(event.optLong("start"))} – ${time(event.optLong("end"))}", 12f).apply { setTextColor(0xFFA9C4FF.toInt()) }); container.addView(label(event.optString("title","Titre non fourni"), 16f).apply { setTypeface(null, Typeface.BOLD) }); container.addView(label(event.optString("synopsis").ifBlank { "Synopsis non fourni." }, 13f)) }

    /**
     * Fetches the channel's guide on the pool and keeps only events already ended, newest first.
     * It draws at most 150 rows, each with a replay button when replay_available is set. A missing
     * stream_id makes channel.get throw inside the try, which shows the unavailable message.
     */
    fun replayScreen(channel: JSONObject, container: LinearLayout, status: TextView) {
        val generation = generation
        status.text = "Chargement des programmes précédents…"
        // A rejected task only updates the status text. The container is left as it was.
        try { pool.execute {
        val arr = try { JSONObject(api("/api/guide", JSONObject().put("stream_id", channel.get("stream_id")))).optJSONArray("events") } catch (_: Exception) { null }
        handler.post { if (!closed && generation == this@CatalogCards.generation) {
            // The previous list stays visible until the new result arrives.
            container.removeAllViews(); if (arr == null) { status.text = "Guide replay indisponible. Réessayez."; return@post }
            val now = System.currentTimeMillis()/1000
            val past = (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.optLong("end") <= now }.sortedByDescending { it.optLong("start") }
            // The count covers all past events, even though only the first 150 are drawn.
            status.text = "${past.size} programmes précédents · ${channel.optString("name")}"
            if (past.isEmpty()) container.addView(label("Aucun programme passé fourni par le serveur."))
            past.take(150).forEach { event -> container.addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(10), dp(8), dp(10)); program(this, event, SimpleDateFormat("EEEE dd MMMM", Locale.FRANCE).format(Date(event.optLong("start")*1000)));
                addView(if (event.optBoolean("replay_available")) button("Lire en replay") { replay(channel, event) } else label("Replay indisponible ou expiré.", 12f)) }) }
        } }
    } } catch (_: RejectedExecutionException) { status.text = "Chargement occupé. Réessayez." } }
}
