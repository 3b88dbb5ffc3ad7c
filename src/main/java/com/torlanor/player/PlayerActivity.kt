package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/** Lecteur LibVLC : direct, films, épisodes enchaînés, replays et bandes-annonces. */
class PlayerActivity : Activity() {
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val rates = listOf(1f, 1.25f, 1.5f, 2f, 0.75f)
    private lateinit var libVLC: LibVLC
    private lateinit var player: MediaPlayer
    private lateinit var controls: PlaybackControls
    private lateinit var heading: TextView
    private lateinit var status: TextView
    private lateinit var account: String
    private lateinit var kind: String
    private lateinit var queue: JSONArray
    private var url = ""
    private var agent = ""
    private var resolveBody = JSONObject()
    private var mediaId = ""
    private var index = 0
    private var pendingSeek = 0L
    private var lastSaved = 0L
    private var closed = false
    private val live get() = kind == "live"
    private val next get() = ResumeRules.nextIndex(index, queue.length())?.let { EpisodeSequence.get(queue, it) }
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            if (player.isPlaying && System.currentTimeMillis() - lastSaved >= 5_000) saveProgress()
            handler.postDelayed(this, 500)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        url = intent.getStringExtra("url").orEmpty()
        agent = NetworkIdentity.effective(intent.getStringExtra("userAgent") ?: BackendClient.userAgent)
        kind = intent.getStringExtra("streamKind").orEmpty()
        mediaId = intent.getStringExtra("mediaId").orEmpty()
        resolveBody = runCatching { JSONObject(intent.getStringExtra("resolveBody").orEmpty()) }.getOrDefault(JSONObject())
        queue = runCatching { JSONArray(intent.getStringExtra("episodeQueue").orEmpty()) }.getOrDefault(JSONArray())
        index = intent.getIntExtra("episodeIndex", 0)
        account = intent.getStringExtra("accountScope") ?: ParentalSession.currentAccount()
        val video = VLCVideoLayout(this)
        heading = GoldUi.label(this, intent.getStringExtra("title").orEmpty(), 18f).apply { setTextColor(GoldUi.GOLD) }
        status = GoldUi.label(this, "Chargement…", 15f).apply { gravity = Gravity.CENTER }
        controls = PlaybackControls(
            this, back = { finish() }, toggle = ::toggle,
            jump = { offset -> player.setTime(PlaybackMath.jump(player.time, player.length, offset)) },
            speed = ::nextRate, retry = ::retry, seekTo = { player.setTime(it) }, seeking = { },
            tracks = ::chooseTracks, nextEpisode = ::playNext,
        )
        controls.setNextAvailable(next != null)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(-1, -1))
            addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            addView(LinearLayout(this@PlayerActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(heading)
                addView(controls)
            }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        })
        libVLC = LibVLC(this, arrayListOf("--http-reconnect"))
        player = MediaPlayer(libVLC)
        player.attachViews(video, null, true, false)
        player.setEventListener(::onEvent)
        val item = JSONObject().put("category_ids", runCatching { JSONArray(intent.getStringExtra("categoryIds")) }.getOrDefault(JSONArray()))
            .put("series_id", intent.getStringExtra("parentSeriesId").orEmpty())
        ContentAccess.run(this, kind, item) {
            val resume = PlaybackProgressStore.read(this, account, kind, mediaId)
            if (url.isEmpty()) resolve(resume) else open(resume)
            handler.post(tick)
        }
    }

    private fun open(position: Long) {
        pendingSeek = position
        status.text = "Chargement…"
        val media = Media(libVLC, Uri.parse(url))
        media.addOption(":http-user-agent=$agent")
        player.setMedia(media)
        media.release()
        player.play()
    }

    /** Demande une adresse neuve au serveur, puis reprend à [position]. */
    private fun resolve(position: Long) {
        val path = intent.getStringExtra("resolvePath").orEmpty()
        if (path.isEmpty()) return open(position)
        status.text = "Connexion au flux…"
        val body = resolveBody
        worker.execute {
            try {
                val result = JSONObject(BackendClient.request(path, body))
                runOnUiThread {
                    if (closed) return@runOnUiThread
                    url = result.getString("url")
                    agent = NetworkIdentity.effective(result.optString("user_agent", agent))
                    open(position)
                }
            } catch (error: Exception) {
                runOnUiThread { if (!closed) status.text = error.message ?: "Lecture impossible. Réessayez." }
            }
        }
    }

    private fun retry() {
        val position = if (player.length > 0) player.time else pendingSeek
        player.stop()
        resolve(if (live) 0L else position)
    }

    private fun onEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.ESAdded -> {
                if (pendingSeek > 0 && player.isSeekable) player.setTime(pendingSeek)
                pendingSeek = 0L
                listOf(true, false).forEach { audio ->
                    PlaybackPreferences.preferred(
                        PlayerTrackSelector.choices(player, audio),
                        PlaybackPreferences.track(this, account, audio),
                    )?.let { PlayerTrackSelector.select(player, audio, it) }
                }
            }
            MediaPlayer.Event.Playing -> status.text = ""
            MediaPlayer.Event.EncounteredError -> status.text = "Lecture impossible. Réessayez."
            MediaPlayer.Event.EndReached -> {
                PlaybackProgressStore.finish(this, account, kind, mediaId)
                if (next != null && PlaybackPreferences.autoNext(this, account)) playNext()
                else status.text = "Lecture terminée."
            }
        }
        refresh()
    }

    private fun refresh() = controls.update(player.time, player.length, player.isPlaying, player.isSeekable, live, player.rate)

    private fun toggle() = if (player.isPlaying) player.pause() else player.play()

    private fun nextRate() {
        player.rate = rates[(rates.indexOf(player.rate) + 1) % rates.size]
        refresh()
    }

    private fun saveProgress() {
        lastSaved = System.currentTimeMillis()
        if (player.length > 0) PlaybackProgressStore.save(this, account, kind, mediaId, player.time, player.length)
    }

    private fun playNext() {
        val episode = next ?: return
        saveProgress()
        player.stop()
        index++
        mediaId = episode.optString("id")
        heading.text = episode.optString("title")
        resolveBody = JSONObject().put("kind", "series").put("id", mediaId)
            .put("extension", episode.optString("extension", "mp4"))
        controls.setNextAvailable(next != null)
        resolve(PlaybackProgressStore.read(this, account, kind, mediaId))
    }

    private fun chooseTracks() {
        val entries = mutableListOf<Pair<String, () -> Unit>>()
        listOf(true, false).forEach { audio ->
            val current = PlayerTrackSelector.selected(player, audio)
            val choices = PlayerTrackSelector.choices(player, audio) +
                if (audio) emptyList() else listOf(PlayerTrackChoice("-1", "Désactivés"))
            choices.forEach { choice ->
                val mark = if (choice.id == current) "✓ " else ""
                entries += "$mark${if (audio) "Audio" else "Sous-titres"} · ${choice.title}" to {
                    if (PlayerTrackSelector.select(player, audio, choice.id)) {
                        PlaybackPreferences.saveTrack(this, account, audio,
                            if (choice.id == "-1") "off" else PlaybackPreferences.language(choice.title))
                    }
                }
            }
        }
        if (next != null) {
            val auto = PlaybackPreferences.autoNext(this, account)
            entries += "Épisode suivant automatique : ${if (auto) "activé" else "désactivé"}" to {
                PlaybackPreferences.setAutoNext(this, account, !auto)
            }
        }
        if (entries.isEmpty()) entries += "Aucune piste disponible" to { }
        AlertDialog.Builder(this).setTitle("Audio / sous-titres")
            .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
            .setNegativeButton("Fermer", null).show()
    }

    override fun onPause() {
        saveProgress()
        super.onPause()
    }

    override fun onDestroy() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        player.release()
        libVLC.release()
        super.onDestroy()
    }
}
