/*
 * Runs a user-started network test on one screen: it shows the current connection type, looks up
 * public IPv4 and IPv6 addresses and the network operator, then measures HTTP latency, download
 * and upload speed against the backend. Button clicks run on the UI thread, and startTest hands
 * the whole sequence to a single worker thread, which posts every label change back through
 * update. Each measurement opens its connections through connect and releases them through close,
 * so the shared connection set always holds the requests still in flight. Cancelling or destroying
 * the activity sets a shared flag and disconnects those requests, and check turns that into a
 * CancellationException at the worker's next step.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.json.JSONObject

class DiagnosticsActivity : Activity() {
    /**
     * A single thread runs one test at a time, so a second test cannot overlap the first.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Two threads let the IPv4 and IPv6 lookups run at the same time instead of one after the
     * other.
     */
    private val addresses = Executors.newFixedThreadPool(2)
    /**
     * Read by check on background threads and set by stopTest and onDestroy on the UI thread,
     * hence atomic.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Synchronized because worker and lookup threads add and remove entries while the UI thread
     * iterates over it to disconnect them.
     */
    private val connections = Collections.synchronizedSet(mutableSetOf<HttpURLConnection>())
    /**
     * Set once in onDestroy; after that update drops label changes and check aborts the worker.
     */
    private var destroyed = false
    /**
     * Only read and written on the UI thread, in startTest and in the final update that re-enables
     * the launch button.
     */
    private var running = false

    private lateinit var status: TextView
    private lateinit var network: TextView
    private lateinit var ipv4: TextView
    private lateinit var ipv6: TextView
    private lateinit var isp: TextView
    private lateinit var ping: TextView
    private lateinit var download: TextView
    private lateinit var upload: TextView
    private lateinit var launch: Button
    private lateinit var cancel: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceUi.preferTelevisionLandscape(this)
        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 40, 24, 20)
            setBackgroundColor(0xFF0B1020.toInt())
        }
        scroll.addView(root)
        setContentView(scroll)

        fun label(text: String, size: Float = 16f) = TextView(this).apply {
            this.text = text; textSize = size; setTextColor(Color.WHITE); setPadding(0, 12, 0, 12)
        }
        root.addView(label("Test de connexion", 25f))
        root.addView(Button(this).apply { text = "← Retour"; setOnClickListener { finish() } })
        root.addView(label(
            "Le test utilise jusqu’à 40 Mio de données. Le débit et la latence sont mesurés vers votre serveur TORLANOR. Les IP publiques sont détectées par ipify et le réseau associé par RIPEstat. Les résultats peuvent varier selon le Wi-Fi, le réseau mobile ou un VPN.",
            13f
        ))
        status = label("Prêt à lancer le test.")
        root.addView(status)
        network = label(networkState())
        ipv4 = label("IPv4 publique : —")
        ipv6 = label("IPv6 publique : —")
        isp = label("Fournisseur / réseau IP : —")
        ping = label("Latence HTTP : —")
        download = label("Débit descendant : —")
        upload = label("Débit montant : —")
        listOf(network, ipv4, ipv6, isp, ping, download, upload).forEach(root::addView)
        launch = Button(this).apply { text = "Lancer le test"; setOnClickListener { startTest() } }
        // Starts disabled and is only enabled while a test runs, so stopTest is never reached when
        // there is nothing to cancel.
        cancel = Button(this).apply { text = "Annuler le test"; isEnabled = false; setOnClickListener { stopTest() } }
        root.addView(launch)
        root.addView(cancel)
    }

    /**
     * Returns a text message instead of failing when there is no active network, because the
     * capabilities lookup then yields null.
     */
    private fun networkState(): String {
        val manager = getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return "État : aucune connexion réseau détectée"
        // VPN is tested first, so a VPN running over Wi-Fi is reported as VPN, not Wi-Fi.
        val type = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Réseau mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Autre réseau"
        }
        val internet = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            "Accès Internet validé par Android"
        } else {
            "Accès Internet non confirmé par Android"
        }
        return "Réseau : $type · $internet"
    }

    /**
     * Label changes are posted to the UI thread, and changes that arrive after onDestroy are
     * dropped.
     */
    private fun update(action: () -> Unit) = runOnUiThread { if (!destroyed) action() }

    /**
     * The worker calls this between steps and inside transfer loops, so a cancel takes effect
     * within one buffer read or write.
     */
    private fun check() {
        if (cancelled.get() || destroyed || Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
    }

    /**
     * The check runs before the connection is opened, so nothing is opened once the test has been
     * cancelled.
     */
    private fun connect(url: String, method: String = "GET", token: String = ""): HttpURLConnection {
        check()
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 6_000
            readTimeout = 12_000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
            // Identity encoding asks the server not to compress, so the byte counts measured below
            // match the bytes actually sent over the network.
            setRequestProperty("Accept-Encoding", "identity")
            if (token.isNotEmpty()) setRequestProperty("X-TORLANOR-Diagnostic", token)
        }
        // Registered so that stopTest and onDestroy can disconnect it while it is blocked on the
        // network.
        connections += connection
        return connection
    }

    private fun close(connection: HttpURLConnection) {
        connections -= connection
        connection.disconnect()
    }

    /**
     * Sends a POST with the JSON body when one is given and a GET otherwise, then parses the
     * reply; the connection is always closed, even when parsing or the request fails.
     */
    private fun json(url: String, body: JSONObject? = null, token: String = ""): JSONObject {
        val connection = connect(url, if (body == null) "GET" else "POST", token)
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // Error responses are read from the error stream so the server's own message can be
            // shown; a missing stream is treated as an empty object.
            val raw = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            val data = JSONObject(raw)
            // For example, a 503 reply of {"error":"maintenance"} raises an exception whose
            // message is "maintenance", which startTest then shows as the status.
            if (code >= 400) throw Exception(data.optString("error", "Service indisponible"))
            return data
        } finally {
            close(connection)
        }
    }

    /**
     * Throws when the service returns an address that does not match the requested family; the
     * callers turn any failure into an empty string.
     */
    private fun detectIp(url: String, family: Int): String {
        val address = json(url).optString("ip")
        val accepted = when (family) {
            // This is only a shape check: digits and dots with a length of 7 to 15 characters, and
            // IPv6 additionally needs a colon.
            4 -> address.matches(Regex("[0-9.]{7,15}"))
            else -> address.contains(':') && address.matches(Regex("[0-9a-fA-F:]{3,45}"))
        }
        if (!accepted) throw Exception("Adresse non fournie")
        return address
    }

    /**
     * A blank address skips the request entirely; any network or parse failure is left to the
     * caller, which shows "Indisponible actuellement".
     */
    private fun operator(ip: String): String {
        if (ip.isBlank()) return "Non déterminé (IP publique non détectée)"
        val data = json(
            "https://stat.ripe.net/data/prefix-overview/data.json?resource=" +
                URLEncoder.encode(ip, "UTF-8")
        ).optJSONObject("data") ?: return "Non déterminé"
        val asns = data.optJSONArray("asns") ?: return "Non déterminé"
        // Each ASN entry gives its holder name or, when that is blank, "AS" followed by its
        // number; duplicates are removed and the rest joined with " / ".
        return (0 until asns.length())
            .map(asns::getJSONObject)
            .map { it.optString("holder").ifBlank { "AS" + it.optString("asn") } }
            .distinct()
            .joinToString(" / ")
            .ifBlank { "Non déterminé" }
    }

    private fun startTest() {
        // Guards against a second test starting while the first still holds the worker.
        if (running) return
        running = true
        cancelled.set(false)
        launch.isEnabled = false
        cancel.isEnabled = true
        status.text = "Test en cours…"
        network.text = networkState()
        ipv4.text = "IPv4 publique : recherche…"
        ipv6.text = "IPv6 publique : recherche…"
        isp.text = "Fournisseur / réseau IP : recherche…"
        ping.text = "Latence HTTP : en attente"
        download.text = "Débit descendant : en attente"
        upload.text = "Débit montant : en attente"
        worker.execute {
            var token = ""
            val base = "http://203.0.113.10/player/index.php".trimEnd('/')
            // Both lookups start at once, before the worker waits on either, so their timeouts
            // overlap.
            val ipv4Task = addresses.submit<String> {
                try { detectIp("https://api.ipify.org?format=json", 4) } catch (_: Exception) { "" }
            }
            val ipv6Task = addresses.submit<String> {
                try { detectIp("https://api6.ipify.org?format=json", 6) } catch (_: Exception) { "" }
            }
            try {
                // Waits up to 20 seconds; a timeout or failure becomes an empty string so the test
                // goes on without an IPv4 address.
                val v4 = try { ipv4Task.get(20, TimeUnit.SECONDS) } catch (_: Exception) { "" }
                check()
                update {
                    ipv4.text = "IPv4 publique : " + v4.ifBlank {
                        "Non détectée (service inaccessible ou absence d’IPv4)"
                    }
                }
                // The IPv6 lookup has been running alongside, so this wait usually ends sooner
                // than 20 seconds.
                val v6 = try { ipv6Task.get(20, TimeUnit.SECONDS) } catch (_: Exception) { "" }
                check()
                update {
                    ipv6.text = "IPv6 publique : " + v6.ifBlank {
                        "Non détectée (service inaccessible ou absence d’IPv6)"
                    }
                }
                val detectedIsp = try {
                    // The operator lookup prefers the IPv4 address and falls back to IPv6 only
                    // when no IPv4 was found.
                    operator(v4.ifBlank { v6 })
                } catch (_: Exception) {
                    "Indisponible actuellement"
                }
                check()
                update { isp.text = "Fournisseur / réseau IP : $detectedIsp" }

                // Placeholder backend address: only the public network information is shown
                if (base.contains("CONFIGURER")) {
                    update {
                        status.text =
                            "Informations réseau obtenues. Configurez le backend pour mesurer les débits et la latence."
                    }
                    return@execute
                }

                update { status.text = "Mesure de la latence vers votre serveur…" }
                // Five health requests are timed in milliseconds; failed ones are counted instead
                // of timed.
                val times = mutableListOf<Double>()
                var failed = 0
                repeat(5) {
                    check()
                    val start = SystemClock.elapsedRealtimeNanos()
                    try {
                        json(BackendClient.endpoint("/health"))
                        times += (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000.0
                    } catch (_: Exception) {
                        // A request broken by stopTest's disconnect lands here; checking first
                        // reports it as a cancellation rather than a failed request.
                        check()
                        failed++
                    }
                }
                if (times.isEmpty()) {
                    throw Exception("Le serveur TORLANOR est injoignable. L’accès Internet peut néanmoins fonctionner.")
                }
                val latency = times.average()
                // Variation is the mean absolute gap between consecutive timings, e.g. 40, 50 and
                // 45 ms give gaps of 10 and 5, so 7.5 ms.
                val jitter = if (times.size > 1) {
                    times.zipWithNext { first, second -> abs(first - second) }.average()
                } else {
                    0.0
                }
                update {
                    ping.text = String.format(
                        Locale.FRANCE,
                        "Latence HTTP : %.0f ms · Variation : %.0f ms · %d/5 requêtes en échec",
                        latency, jitter, failed
                    )
                }

                // The token from the start call is sent with both transfers and with the finish
                // call in the finally block.
                token = json(
                    BackendClient.endpoint("/diagnostics/start"),
                    JSONObject()
                ).getString("token")

                update { status.text = "Mesure du débit descendant…" }
                val receiveMbps = measureDownload(token)
                check()
                update { download.text = String.format(Locale.FRANCE, "Débit descendant : %.2f Mbit/s", receiveMbps) }

                update { status.text = "Mesure du débit montant…" }
                val sendMbps = measureUpload(token)
                check()
                update { upload.text = String.format(Locale.FRANCE, "Débit montant : %.2f Mbit/s", sendMbps) }
                // Only the first matching case is reported, so failed requests take priority over
                // low speed and high latency.
                val qualification = when {
                    failed > 0 -> "Connexion instable vers le serveur (requêtes en échec)"
                    receiveMbps < 5.0 -> "Débit faible vers le serveur"
                    latency > 200.0 -> "Latence élevée vers le serveur"
                    else -> "Connexion utilisable vers le serveur"
                }
                update {
                    status.text = "Test terminé · $qualification"
                    network.text = networkState()
                }
            } catch (_: CancellationException) {
                update { status.text = "Test annulé." }
            } catch (error: Exception) {
                update {
                    status.text = if (cancelled.get()) {
                        "Test annulé."
                    } else {
                        error.message ?: "Test incomplet. Vérifiez votre réseau et réessayez."
                    }
                }
            } finally {
                // Interrupts the address lookups in case the worker stopped before their results
                // were collected.
                ipv4Task.cancel(true)
                ipv6Task.cancel(true)
                // The finish call is made only if the start call returned a token and the test was
                // not cancelled; its errors are ignored.
                if (token.isNotEmpty() && !cancelled.get()) {
                    try {
                        json(
                            BackendClient.endpoint("/diagnostics/finish"),
                            JSONObject(),
                            token
                        )
                    } catch (_: Exception) { }
                }
                // Runs on the UI thread whether the test finished, failed or was cancelled, so the
                // launch button always comes back.
                update {
                    running = false
                    launch.isEnabled = true
                    cancel.isEnabled = false
                }
            }
        }
    }

    /**
     * Makes at most two requests of 16,777,216 bytes each; the second is skipped when the first
     * already took two seconds.
     */
    private fun measureDownload(token: String): Double {
        var received = 0L
        val start = SystemClock.elapsedRealtimeNanos()
        val buffer = ByteArray(65_536)
        for (round in 0 until 2) {
            check()
            val connection = connect(
                BackendClient.endpoint("/diagnostics/download?bytes=16777216&nonce=${System.nanoTime()}"),
                token = token
            )
            try {
                if (connection.responseCode != 200) {
                    throw Exception("Mesure descendante indisponible.")
                }
                connection.inputStream.use { input ->
                    while (true) {
                        check()
                        val count = input.read(buffer)
                        if (count < 0) break
                        received += count
                        val elapsed = SystemClock.elapsedRealtimeNanos() - start
                        // Stops reading after eight seconds counted from the first request, so a
                        // slow link does not keep the test running.
                        if (elapsed > 8_000_000_000L) break
                    }
                }
            } finally {
                close(connection)
            }
            if (SystemClock.elapsedRealtimeNanos() - start >= 2_000_000_000L) break
        }
        if (received == 0L) throw Exception("Aucune donnée reçue.")
        val elapsed = (SystemClock.elapsedRealtimeNanos() - start).coerceAtLeast(1)
        // Bytes times 8,000 divided by nanoseconds gives Mbit/s; for example, 10,000,000 bytes in
        // 4 seconds is 80,000,000,000 / 4,000,000,000 = 20 Mbit/s.
        return received * 8_000.0 / elapsed
    }

    /**
     * Uploads 256 KiB, then 1 MiB, then 4 MiB, stopping after any request once two seconds have
     * passed; with the download this totals about 37.25 MiB at most.
     */
    private fun measureUpload(token: String): Double {
        val sizes = listOf(262_144, 1_048_576, 4_194_304)
        // One 64 KiB random buffer is written over and over until each request reaches its full
        // size.
        val payload = ByteArray(65_536).also { SecureRandom().nextBytes(it) }
        var sent = 0L
        val start = SystemClock.elapsedRealtimeNanos()
        for (size in sizes) {
            check()
            val connection = connect(
                BackendClient.endpoint("/diagnostics/upload"),
                "POST",
                token
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                // Fixed-length streaming sends the body as it is written instead of buffering it,
                // so the timing covers the transfer itself.
                connection.setFixedLengthStreamingMode(size)
                connection.outputStream.use { output ->
                    var remaining = size
                    while (remaining > 0) {
                        check()
                        val count = minOf(payload.size, remaining)
                        output.write(payload, 0, count)
                        remaining -= count
                    }
                }
                if (connection.responseCode != 200) {
                    throw Exception("Mesure montante indisponible.")
                }
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val received = JSONObject(response).optInt("received")
                // The server must confirm the exact byte count, or the sample is rejected instead
                // of counted.
                if (received != size) throw Exception("Transfert montant incomplet.")
                sent += received
            } finally {
                close(connection)
            }
            if (SystemClock.elapsedRealtimeNanos() - start >= 2_000_000_000L) break
        }
        val elapsed = (SystemClock.elapsedRealtimeNanos() - start).coerceAtLeast(1)
        // The same Mbit/s formula as the download, applied to the bytes the server confirmed.
        return sent * 8_000.0 / elapsed
    }

    private fun stopTest() {
        cancelled.set(true)
        // Disconnecting makes blocked reads and writes fail, so the worker reaches check or the
        // error branch without waiting for a timeout.
        synchronized(connections) { connections.toList().forEach { it.disconnect() } }
        status.text = "Annulation…"
    }

    /**
     * Flags first, then disconnects, then shutdownNow interrupts both executors so no thread keeps
     * running after the activity is gone.
     */
    override fun onDestroy() {
        destroyed = true
        cancelled.set(true)
        synchronized(connections) { connections.toList().forEach { it.disconnect() } }
        worker.shutdownNow()
        addresses.shutdownNow()
        super.onDestroy()
    }
}
