/*
 * Searches the VOD catalog for films and series that match any mix of title, actor and year, then
 * plays a film or opens a series' episode list. search() checks the input, takes a new generation
 * number and runs one task on worker that walks each kind's category folders, loads their rows,
 * filters them and fetches metadata only when a requested field is missing. Results and progress
 * reach the UI only through update, which drops any post whose generation is no longer current.
 * Stopping, starting a new search, opening episodes, going back or destroying the screen all raise
 * generation, so stale work goes silent. Playback and episode loading use a second executor so
 * they don't wait behind a long search.
 */
package com.torlanor.player

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recherche bornée des films et séries par champs explicites. L'utilisateur
 * peut combiner nom, acteur et année.
 */
class VodSearchActivity : Activity() {
    /**
     * Runs searches one at a time. A new search waits here until the previous task sees that
     * generation changed and returns.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Separate thread for play and episode requests, so they run while a folder scan is still in
     * progress on worker.
     */
    private val actions = Executors.newSingleThreadExecutor()
    /**
     * Holds the request currently in flight, set from request callbacks. getAndSet in disconnect
     * lets only one caller take and close a given connection.
     */
    private val connection = AtomicReference<HttpURLConnection?>()
    /**
     * Set in onDestroy and read by worker threads, which is why it is volatile.
     */
    @Volatile private var closed = false
    /**
     * Search token. Each search captures ++generation, and any later increment makes
     * isSearchActive and update reject that search's work. In the code shown it is only
     * incremented on the UI thread.
     */
    @Volatile private var generation = 0
    private lateinit var status: TextView
    /**
     * Created on first use. Its fetch callback sends "/api/metadata" to the VodMetadata cache,
     * using the body's kind and id. Every other path goes straight to BackendClient.
     */
    private val cards by lazy {
        CatalogCards(this, { path, body ->
            if (path == "/api/metadata") {
                VodMetadata.get(this, body.getString("kind"), body.getString("id")).toString()
            } else {
                BackendClient.request(path, body)
            }
        }) { _, _ -> }
    }
    private lateinit var list: LinearLayout
    private lateinit var type: Spinner
    private lateinit var nameField: EditText
    private lateinit var actor: EditText
    private lateinit var year: EditText
    private lateinit var start: Button
    private lateinit var cancel: Button
    private var running = false
    /**
     * Pairs of kind and row currently shown. publishProgress replaces the list with a copy taken
     * on the worker thread and never changes it in place.
     */
    private var matches: List<Pair<String, JSONObject>> = emptyList()
    /**
     * Series whose episodes were opened last. play uses it to build the category ids and parent id
     * for an episode.
     */
    private var currentSeries: JSONObject? = null
    /**
     * True while the episode list is shown. renderResults does nothing then, so late search
     * progress cannot overwrite the episodes.
     */
    private var details = false
    /**
     * Number of result cards drawn. It grows by 100 per "Afficher la suite" and goes back to 100
     * at each new search.
     */
    private var limit = 100

    /**
     * Access is granted when the current account has no protected content, or when the session has
     * been unlocked for that account.
     */
    private fun parentalAccess(): Boolean {
        val account = ParentalSession.currentAccount()
        return !ParentalControl.anyProtected(this, account) ||
            ParentalSession.allowed(account)
    }

    /**
     * On refusal, shows a toast and finishes the activity. Every caller returns at once when this
     * gives false.
     */
    private fun requireParentalAccess(): Boolean {
        if (parentalAccess()) return true
        Toast.makeText(
            this,
            "Contrôle parental : déverrouillez depuis l'accueil",
            Toast.LENGTH_LONG,
        ).show()
        finish()
        return false
    }

    // La connexion en cours est retenue pour pouvoir l'interrompre.
    private fun searchApi(body: JSONObject): String =
        BackendClient.request("/api/catalog", body) { connection.set(it) }

    /**
     * Aborts a blocked read so the worker thread can reach its next isSearchActive check and stop.
     */
    private fun disconnect() {
        connection.getAndSet(null)?.disconnect()
    }

    private fun label(value: String, size: Float = 16f) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(8, 8, 8, 8)
    }

    private fun field(hintText: String) = EditText(this).apply {
        hint = hintText
        setSingleLine(true)
        setTextColor(Color.WHITE)
        setHintTextColor(0xFFA0ACC4.toInt())
    }

    private fun button(value: String, action: () -> Unit) = Button(this).apply {
        text = value
        setOnClickListener { action() }
    }

    /**
     * Both the query and each row name go through the same normalization, so contains compares
     * like with like.
     */
    private fun normal(value: String): String =
        VodFilters.normalize(value)

    /**
     * Expects a top-level array of objects. Anything else throws, and the callers count that as a
     * failed load.
     */
    private fun dataRows(raw: String): List<JSONObject> {
        val array = JSONArray(raw)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    /**
     * Checks keys in order, and for each key reads info before source, so metadata wins over the
     * list row. optString gives "" for a missing key, and placeholders such as "null", "0" or
     * "n/a" are skipped. Example: with keys cast and actors, info.cast "" and source.cast "Jean",
     * the result is "Jean" and actors is never read.
     */
    private fun values(source: JSONObject, info: JSONObject, vararg keys: String): String {
        keys.forEach { key ->
            listOf(info, source).forEach { item ->
                val value = item.optString(key).trim()
                if (value.isNotBlank() && value.lowercase() !in setOf("null", "0", "[]", "{}", "n/a")) {
                    return value
                }
            }
        }
        return ""
    }

    /**
     * For each date key in order, VodFilters.releaseYear reads the info value and the row value,
     * and the first key that gives a year wins.
     */
    private fun releaseYear(source: JSONObject, info: JSONObject): String {
        listOf("year", "releasedate", "releaseDate", "release_date").forEach { key ->
            val found = VodFilters.releaseYear(
                info.optString(key),
                source.optString(key),
            )
            if (found.isNotEmpty()) return found
        }
        return ""
    }

    /**
     * The parental check runs before any view is built. When access is refused, no content view is
     * set and the activity is already finishing.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (!requireParentalAccess()) return
        DeviceUi.preferTelevisionLandscape(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 14, 20, 12)
            setBackgroundColor(0xFF0B1020.toInt())
        }
        setContentView(root)
        // Compact screens stack every row vertically at full width. Otherwise rows are horizontal
        // and share space by weight; -1 is match-parent and -2 is wrap-content.
        val compact = DeviceUi.compact(this)
        root.addView(
            LinearLayout(this).apply {
                orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                addView(button("← Retour") { finish() })
                addView(
                    label("Recherche VOD · Films et séries", if (compact) 18f else 22f),
                    if (compact) LinearLayout.LayoutParams(-1, -2)
                    else LinearLayout.LayoutParams(0, -2, 1f),
                )
            },
        )
        root.addView(
            LinearLayout(this).apply {
                orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                nameField = field("Titre / nom")
                actor = field("Acteur / actrice")
                // The keyboard and filter limit the field to four digits. search still checks the
                // range with a regex.
                year = field("Année").apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    filters = arrayOf(InputFilter.LengthFilter(4))
                }
                if (compact) {
                    listOf(nameField, actor, year).forEach {
                        addView(it, LinearLayout.LayoutParams(-1, -2))
                    }
                } else {
                    addView(nameField, LinearLayout.LayoutParams(0, -2, 2f))
                    addView(actor, LinearLayout.LayoutParams(0, -2, 2f))
                    addView(year, LinearLayout.LayoutParams(0, -2, 1f))
                }
            },
        )
        root.addView(
            LinearLayout(this).apply {
                orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                type = Spinner(this@VodSearchActivity).apply {
                    adapter = ArrayAdapter(
                        this@VodSearchActivity,
                        android.R.layout.simple_spinner_dropdown_item,
                        listOf("Films et séries", "Films", "Séries"),
                    )
                    // Picks the initial choice from the "kind" extra: movie gives 1, series gives
                    // 2, anything else gives 0. These positions match the mapping in search.
                    setSelection(
                        when (intent.getStringExtra("kind")) {
                            "movie" -> 1
                            "series" -> 2
                            else -> 0
                        },
                    )
                }
                addView(type, if (compact) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
                start = button("Rechercher") { search() }
                // Stays disabled until a search starts. search, stop and the worker's finally
                // block switch it.
                cancel = button("Arrêter") { stop() }.apply { isEnabled = false }
                addView(start, if (compact) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(-2, -2))
                addView(cancel, if (compact) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(-2, -2))
            },
        )
        status = label(
            "Combinez titre, acteur et année. La première recherche par acteur peut prendre du temps ; les fiches sont ensuite mises en cache.",
            13f,
        )
        root.addView(status)
        // Height 0 with weight 1 makes the result list fill whatever space the header rows leave.
        root.addView(
            ScrollView(this).apply {
                list = LinearLayout(this@VodSearchActivity).apply {
                    orientation = LinearLayout.VERTICAL
                }
                addView(list)
            },
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
    }

    /**
     * The version is compared when the block runs on the UI thread, not when it is posted. A
     * search stopped in between therefore never touches the views.
     */
    private fun update(version: Int, block: () -> Unit) = runOnUiThread {
        if (!closed && version == generation && !isFinishing) block()
    }

    /**
     * Raising generation makes the worker stop at its next check and drops its pending posts,
     * including the finally block's button reset, so this method resets the buttons itself.
     * Results found so far stay in matches.
     */
    private fun stop() {
        generation++
        disconnect()
        running = false
        start.isEnabled = true
        cancel.isEnabled = false
        status.text = "Recherche arrêtée · ${matches.size} résultats conservés"
    }

    // La recherche s'interrompt si la session ou le serveur a changé depuis son lancement.
    private fun isSearchActive(
        version: Int,
        session: String,
        route: String,
    ): Boolean =
        !closed &&
            parentalAccess() &&
            version == generation &&
            session == BackendClient.token &&
            (route.isEmpty() || route == BackendClient.revision)

    /**
     * Throttles non-forced posts to one per 700 ms. Example: with posts at 1000, 1500 and 1800 ms,
     * the 1500 ms post is skipped because only 500 ms passed. The first call always passes because
     * lastUpdate starts at 0. The snapshot is copied here on the worker thread, so the UI never
     * reads the map while it is being filled.
     */
    private fun publishProgress(
        lastUpdate: AtomicLong,
        found: LinkedHashMap<String, Pair<String, JSONObject>>,
        version: Int,
        message: String,
        force: Boolean = false,
    ) {
        val now = System.currentTimeMillis()
        if (!force && now - lastUpdate.get() < 700) return
        lastUpdate.set(now)
        val snapshot = found.values.toList()
        update(version) {
            status.text = message
            // The list is redrawn only when the count changed. A duplicate key overwrites an entry
            // without changing the size, so it causes no redraw.
            if (matches.size != snapshot.size) {
                matches = snapshot
                renderResults()
            }
        }
    }

    private fun search() {
        if (!requireParentalAccess()) return
        // Normalization happens before the length check, so the two-character rule applies to the
        // normalized text.
        val name = normal(nameField.text.toString().trim())
        val cast = normal(actor.text.toString().trim())
        val date = year.text.toString().trim()
        if (name.isEmpty() && cast.isEmpty() && date.isEmpty()) {
            status.text = "Renseignez au moins un critère."
            return
        }
        if ((name.isNotEmpty() && name.length < 2) ||
            (cast.isNotEmpty() && cast.length < 2)
        ) {
            status.text = "Saisissez au moins deux caractères pour le titre ou l’acteur."
            return
        }
        // Accepts only years from 1800 to 2199, for example "1999" or "2024". "1700" and "99" are
        // rejected.
        if (date.isNotEmpty() && !Regex("(?:18|19|20|21)\\d{2}").matches(date)) {
            status.text = "Saisissez une année sur quatre chiffres."
            return
        }
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(nameField.windowToken, 0)
        // The new version cancels any running search. disconnect frees its blocked request so the
        // single worker thread can move on to this search.
        val version = ++generation
        disconnect()
        // Token and revision are captured now. If either changes on BackendClient, isSearchActive
        // stops this search. An empty revision is never compared.
        val session = BackendClient.token
        val route = BackendClient.revision
        // Positions follow the spinner order: 1 for films, 2 for series, and both kinds otherwise.
        val kinds = when (type.selectedItemPosition) {
            1 -> listOf("movie")
            2 -> listOf("series")
            else -> listOf("movie", "series")
        }
        running = true
        start.isEnabled = false
        cancel.isEnabled = true
        matches = emptyList()
        details = false
        limit = 100
        // All UI state is cleared on the UI thread before the worker task starts.
        cards.reset()
        list.removeAllViews()
        status.text = "Chargement des dossiers…"
        worker.execute {
            // Insertion order keeps results in scan order. The key "kind:id" stores a title found
            // in several folders only once.
            val found = LinkedHashMap<String, Pair<String, JSONObject>>()
            var checked = 0
            var capped = false
            // unknown counts titles skipped because actor or year stayed empty after metadata.
            // failures counts loads that threw.
            var unknown = 0
            var failures = 0
            val lastUpdate = AtomicLong()
            try {
                kindLoop@ for (kind in kinds) {
                    if (!isSearchActive(version, session, route)) break
                    // A 401 is thrown on to the outer catch and ends the whole search with its
                    // message. Any other error counts as a failure and skips this kind.
                    val original = try {
                        val body = JSONObject().put(
                            "action",
                            if (kind == "movie") "get_vod_categories" else "get_series_categories",
                        )
                        dataRows(searchApi(body))
                    } catch (exception: Exception) {
                        if (exception is BackendError && exception.status == 401) throw exception
                        failures++
                        continue
                    }
                    // Folders are scanned in the order FolderPreferences gives for this account
                    // and kind, not in server order.
                    val categories = FolderPreferences.sorted(
                        this,
                        ParentalSession.currentAccount(),
                        kind,
                        original,
                    )
                    for ((categoryPosition, folder) in categories.withIndex()) {
                        if (!isSearchActive(version, session, route)) break@kindLoop
                        val currentFolder = categoryPosition + 1
                        val label = if (kind == "movie") "Films" else "Séries"
                        // Forced so every folder change shows at once, whatever the 700 ms
                        // throttle says.
                        publishProgress(
                            lastUpdate,
                            found,
                            version,
                            "$label · dossier $currentFolder/${categories.size} · ${found.size} résultats",
                            force = true,
                        )
                        // A failed folder follows the same rule as the category list: a 401 ends
                        // the search, anything else is counted and that folder is skipped.
                        val rows = try {
                            dataRows(
                                searchApi(
                                    JSONObject()
                                        .put("action", if (kind == "movie") "get_vod_streams" else "get_series")
                                        .put("category_id", folder.getString("category_id")),
                                ),
                            )
                        } catch (exception: Exception) {
                            if (exception is BackendError &&
                                exception.status == 401
                            ) {
                                throw exception
                            }
                            failures++
                            continue
                        }
                        for (item in rows) {
                            // Called for every row with its folder id before any filtering, so it
                            // also runs for rows that are later rejected.
                            ContentAccess.withFolder(
                                item,
                                folder.optString("category_id"),
                            )
                            if (!isSearchActive(version, session, route)) break@kindLoop
                            checked++
                            if (name.isNotEmpty() && !normal(item.optString("name")).contains(name)) continue
                            // info starts empty, so the first checks read only the list row's
                            // fields.
                            var info = JSONObject()
                            var itemYear = releaseYear(item, info)
                            var actors = values(item, info, "cast", "actors")
                            // A year known from the row that differs from the query rejects the
                            // row without a fetch. An empty year goes on to the metadata step.
                            if (date.isNotEmpty() && itemYear.isNotEmpty() && itemYear != date) {
                                continue
                            }
                            // Metadata is fetched only when a requested criterion has no data in
                            // the row. Example: a query on actor "dupont" against a row with no
                            // cast fetches metadata, while a row with a cast and no year does not
                            // fetch when no year was asked.
                            val detailsMissing =
                                (cast.isNotEmpty() && actors.isEmpty()) ||
                                    (date.isNotEmpty() && itemYear.isEmpty())
                            if (detailsMissing) {
                                publishProgress(
                                    lastUpdate,
                                    found,
                                    version,
                                    "Lecture des fiches · $checked titres examinés · ${found.size} résultats",
                                )
                                try {
                                    val id = item.getString(if (kind == "movie") "stream_id" else "series_id")
                                    // The callback stores the connection so stop can abort a slow
                                    // metadata read as well.
                                    val metadata = VodMetadata.get(this, kind, id) { connection.set(it) }
                                    info = metadata.optJSONObject("info") ?: JSONObject()
                                    // Fills info from movie_data only for keys where info is empty
                                    // or holds a placeholder. Passing an empty source makes values
                                    // read info alone.
                                    metadata.optJSONObject("movie_data")?.let { movieData ->
                                        listOf(
                                            "year",
                                            "releasedate",
                                            "releaseDate",
                                            "release_date",
                                            "cast",
                                            "actors",
                                        ).forEach { key ->
                                            if (
                                                values(info, JSONObject(), key).isEmpty() &&
                                                movieData.has(key)
                                            ) {
                                                info.put(key, movieData.opt(key))
                                            }
                                        }
                                    }
                                    actors = values(item, info, "cast", "actors")
                                    itemYear = releaseYear(item, info)
                                } catch (exception: Exception) {
                                    if (exception is BackendError &&
                                        exception.status == 401
                                    ) {
                                        throw exception
                                    }
                                    failures++
                                    continue
                                }
                            }
                            // A field that is still missing after metadata counts as unknown, not
                            // as a failure, and the title is left out.
                            if ((cast.isNotEmpty() && actors.isEmpty()) ||
                                (date.isNotEmpty() && itemYear.isEmpty())
                            ) {
                                unknown++
                                continue
                            }
                            // The final decision compares the row name, actors and year with the
                            // normalized queries.
                            if (
                                VodFilters.matches(
                                    item.optString("name"),
                                    actors,
                                    itemYear,
                                    name,
                                    cast,
                                    date,
                                )
                            ) {
                                val id = item.optString(if (kind == "movie") "stream_id" else "series_id")
                                // A repeated key replaces the stored row but keeps its first
                                // position in the map.
                                found[kind + ":" + id] = kind to item
                                publishProgress(
                                    lastUpdate,
                                    found,
                                    version,
                                    "$checked titres examinés · ${found.size} résultats",
                                )
                                // Reaching 1000 results ends every loop at once, and the final
                                // message asks the user to narrow the criteria.
                                if (found.size >= 1000) {
                                    capped = true
                                    break@kindLoop
                                }
                            }
                        }
                    }
                }
                // A search stopped by the user is dropped by update anyway. The "interrupted" text
                // can therefore only appear when the session, server or parental access changed
                // while generation stayed the same.
                val completion = if (!isSearchActive(version, session, route)) {
                    "Recherche interrompue : session ou serveur modifié."
                } else if (capped) {
                    "1 000 résultats atteints. Précisez les critères."
                } else {
                    "${found.size} résultats · $checked titres examinés"
                }
                publishProgress(
                    lastUpdate,
                    found,
                    version,
                    completion + (if (unknown > 0) {
                        " · $unknown fiches sans acteur ou année renseignés"
                    } else {
                        ""
                    }) + (if (failures > 0) {
                        " · $failures chargements indisponibles : résultats incomplets"
                    } else {
                        ""
                    }),
                    force = true,
                )
            } catch (exception: Exception) {
                // Reached by 401 errors and by errors outside the per-load catches. The
                // exception's message is shown in the status line.
                publishProgress(
                    lastUpdate,
                    found,
                    version,
                    exception.message ?: "Recherche indisponible. Réessayez.",
                    force = true,
                )
            } finally {
                // Buttons are reset only while this search is current. stop and a newer search
                // handle the buttons themselves.
                update(version) {
                    running = false
                    start.isEnabled = true
                    cancel.isEnabled = false
                }
            }
        }
    }

    /**
     * Rebuilds the list from scratch with the first limit matches. Each card's action opens
     * episodes for a series or plays a film.
     */
    private fun renderResults() {
        if (details) return
        cards.reset()
        list.removeAllViews()
        matches.take(limit).forEach { (kind, item) ->
            list.addView(
                cards.create(item, kind, {
                    if (kind == "series") episodes(item) else play(item, kind)
                }),
            )
        }
        // Example: with 250 matches and a limit of 100, the list shows 100 cards and the button.
        // One click shows 200 plus the button, and a second click shows all 250 without it.
        if (matches.size > limit) {
            list.addView(
                button("Afficher la suite") {
                    limit += 100
                    renderResults()
                },
            )
        }
    }

    /**
     * Resolves the stream through "/api/play" on the actions thread, then opens PlayerActivity. An
     * episode is identified by "id" and a film by "stream_id", and the extension defaults to
     * "mp4".
     */
    private fun play(
        item: JSONObject,
        kind: String,
        episode: Boolean = false,
        queue: String = "",
    ) {
        if (!requireParentalAccess()) return
        actions.execute {
            try {
                val body = JSONObject()
                    .put("kind", kind)
                    .put("id", item.getString(if (episode) "id" else "stream_id"))
                    .put("extension", item.optString("container_extension", "mp4"))
                val result = JSONObject(BackendClient.request("/api/play", body))
                runOnUiThread {
                    // This checks closed and finishing but not generation, so playback still
                    // starts after the user has moved between views.
                    if (!closed && !isFinishing) {
                        startActivity(
                            Intent(this, PlayerActivity::class.java)
                                .putExtra("url", result.getString("url"))
                                .putExtra(
                                    "userAgent",
                                    NetworkIdentity.effective(
                                        result.optString(
                                            "user_agent",
                                            BackendClient.userAgent,
                                        ),
                                    ),
                                )
                                .putExtra("title", item.optString("name", item.optString("title")))
                                .putExtra("resolvePath", "/api/play")
                                .putExtra("resolveBody", body.toString())
                                .putExtra("streamKind", kind)
                                .putExtra("mediaId", body.optString("id"))
                                .putExtra("episodeQueue", queue)
                                .putExtra("episodeIndex", 0)
                                .putExtra(
                                    "accountScope",
                                    ParentalSession.currentAccount(),
                                )
                                .putExtra(
                                    "categoryIds",
                                    JSONArray(
                                        ContentAccess.ids(
                                            if (episode) currentSeries ?: item else item,
                                        ),
                                    ).toString(),
                                )
                                .putExtra(
                                    "parentSeriesId",
                                    if (episode) currentSeries?.optString("series_id") ?: "" else "",
                                ),
                        )
                    }
                }
            } catch (exception: Exception) {
                // Errors go straight to the status line, with no generation check.
                runOnUiThread { if (!closed) status.text = exception.message ?: "Lecture impossible." }
            }
        }
    }

    /**
     * stop() cancels any running search but keeps its results in matches. details then blocks
     * renderResults until the user returns.
     */
    private fun episodes(item: JSONObject) {
        if (!requireParentalAccess()) return
        currentSeries = item
        stop()
        details = true
        cards.reset()
        list.removeAllViews()
        list.addView(
            button("← Résultats") {
                details = false
                renderResults()
            },
        )
        status.text = "Chargement des épisodes…"
        // Read after stop's increment, so a later back press, which raises generation again, drops
        // this load.
        val version = generation
        actions.execute {
            try {
                val body = JSONObject()
                    .put("action", "get_series_info")
                    .put("series_id", item.getString("series_id"))
                val seasons = JSONObject(BackendClient.request("/api/catalog", body)).getJSONObject("episodes")
                update(version) {
                    // The "← Résultats" button does not change generation, so this check keeps a
                    // late reply from replacing the result list.
                    if (!details) return@update
                    status.text = item.optString("name")
                    val playable = EpisodeSequence.flatten(seasons)
                    // Seasons are sorted by number, so "2" comes before "10". Names that are not
                    // numbers come last, in text order.
                    seasons.keys().asSequence().toList().sortedWith(
                        compareBy<String> { it.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it },
                    ).forEach { season ->
                        list.addView(label("Saison $season", 20f))
                        val episodesArray = seasons.optJSONArray(season) ?: JSONArray()
                        for (position in 0 until episodesArray.length()) {
                            val episode = episodesArray.optJSONObject(position) ?: continue
                            // Rows without an id are skipped, because play needs "id" to resolve
                            // the stream.
                            if (episode.optString("id").isBlank()) continue
                            // Position of this episode in the flattened playable order. It is
                            // passed to EpisodeSequence.from to build the queue handed to the
                            // player.
                            val sequenceIndex = playable.indexOfFirst {
                                it.optString("id") == episode.optString("id")
                            }
                            list.addView(
                                button(
                                    episode.optString(
                                        "title",
                                        "Épisode ${sequenceIndex + 1}",
                                    ),
                                ) {
                                    play(
                                        episode,
                                        "series",
                                        episode = true,
                                        queue = EpisodeSequence.from(
                                            playable,
                                            sequenceIndex,
                                        ),
                                    )
                                },
                            )
                        }
                    }
                    if (playable.isEmpty()) list.addView(label("Aucun épisode disponible."))
                }
            } catch (exception: Exception) {
                update(version) { status.text = exception.message ?: "Épisodes indisponibles." }
            }
        }
    }

    /**
     * In episode view, raising generation drops a pending episode load before the result list is
     * drawn again. Otherwise the default back action runs.
     */
    @Deprecated("Navigation compatible Android TV")
    override fun onBackPressed() {
        if (details) {
            generation++
            details = false
            renderResults()
            status.text = "${matches.size} résultats"
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Cards are activated only while parental access holds. Otherwise the activity finishes.
     */
    override fun onStart() {
        super.onStart()
        if (!requireParentalAccess()) return
        cards.setActive(true)
    }

    override fun onStop() {
        cards.setActive(false)
        super.onStop()
    }

    /**
     * closed and generation change first so any in-flight post is dropped. disconnect then
     * unblocks network reads before shutdownNow interrupts both executors and the cards are
     * closed.
     */
    override fun onDestroy() {
        closed = true
        generation++
        disconnect()
        worker.shutdownNow()
        actions.shutdownNow()
        cards.close()
        super.onDestroy()
    }
}
