/*
 * Fetches a provider URL as text through an OkHttp client that keeps its own in-memory cookie
 * store. Each request carries an UpgradeGuard tag. The network interceptor sees every redirect
 * hop, marks the guard once a hop is HTTPS, and throws Downgrade if a later hop is plain HTTP.
 * read builds the request, hands the caller a cancel handle, streams the body under a size cap,
 * and turns failures into BackendError with an HTTP-like code and a French message.
 */
package com.torlanor.player

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ProviderHttp(client: OkHttpClient? = null) {
    private class Downgrade : IOException()
    private class UpgradeGuard(var secure: Boolean)

    private val cookies = ArrayList<Cookie>()
    private val jar = object : CookieJar {
        /**
         * Returns only unexpired cookies that match the URL. Expired ones stay in the list until
         * the next save purges them. Both methods lock the same jar object.
         */
        @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            return cookies.filter { it.expiresAt > now && it.matches(url) }
        }
        @Synchronized override fun saveFromResponse(url: HttpUrl, values: List<Cookie>) {
            val now = System.currentTimeMillis()
            // A new cookie replaces any stored one with the same name, domain and path.
            cookies.removeAll { old -> old.expiresAt < now || values.any { it.name == old.name && it.domain == old.domain && it.path == old.path } }
            cookies += values
            // Keeps at most 200 cookies by dropping the oldest, which sit at the front because new
            // cookies are appended.
            if (cookies.size > 200) cookies.subList(0, cookies.size - 200).clear()
        }
    }

    /**
     * A supplied client keeps its own DNS and timeouts, and only the redirect, retry, cookie and
     * interceptor settings are layered on. Without one, ProviderDns and the long timeouts apply.
     */
    private val http = (client?.newBuilder() ?: OkHttpClient.Builder()
        .dns(ProviderDns)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(135, TimeUnit.SECONDS))
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .cookieJar(jar)
        .addNetworkInterceptor(object : Interceptor {
            // Refuses a redirect chain that falls back from HTTPS to plain HTTP
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val guard = request.tag(UpgradeGuard::class.java)
                // Untagged requests pass unchecked. The guard starts from the initial scheme: for
                // http then https then http, the second hop sets secure and the third throws.
                if (guard != null) {
                    if (request.isHttps) guard.secure = true
                    else if (guard.secure) throw Downgrade()
                }
                return chain.proceed(request)
            }
        })
        .build()

    @Throws(BackendError::class)
    fun read(url: String, agent: String, catalog: Boolean, connection: ((HttpURLConnection?) -> Unit)?): String {
        val initial = url.toHttpUrlOrNull() ?: throw BackendError(400, "Adresse du fournisseur invalide.")
        // URLs that carry user info are rejected with the same 400 as unparsable ones.
        if (initial.username.isNotEmpty() || initial.password.isNotEmpty()) {
            throw BackendError(400, "Adresse du fournisseur invalide.")
        }
        val request = Request.Builder()
            .url(initial)
            .tag(UpgradeGuard::class.java, UpgradeGuard(initial.isHttps))
            .header("User-Agent", NetworkIdentity.effective(agent))
            .header("Accept", "application/json")
            .build()
        // Catalog reads keep the base timeouts. Other reads use a derived client with a 30-second
        // read timeout and a 40-second call timeout.
        val client = if (catalog) http else http.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS)
            .build()
        val call = client.newCall(request)
        // Lets the caller abort the request through disconnect()
        val cancelHandle = object : HttpURLConnection(initial.toUrl()) {
            override fun disconnect() {
                call.cancel()
            }
            override fun usingProxy() = false
            override fun connect() {}
        }
        try {
            // The handle is published before execute blocks, so the caller can cancel
            // mid-transfer. The finally block withdraws it with null whatever the outcome.
            connection?.invoke(cancelHandle)
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    val message = when (response.code) {
                        401 -> "Identifiants refusés par le fournisseur."
                        403 -> "Le fournisseur refuse cette connexion (HTTP 403)."
                        429 -> "Trop de connexions chez le fournisseur. Patientez puis réessayez."
                        else -> "Le fournisseur répond HTTP ${response.code} depuis cet appareil."
                    }
                    throw BackendError(response.code, message)
                }
                val body = response.body ?: throw BackendError(502, "Réponse vide du fournisseur.")
                // The cap is 64 MiB for catalog reads and 16 MiB otherwise. The check runs before
                // each block is written: with 16 MiB minus 100 bytes buffered, the next 16384-byte
                // block raises 413.
                val max = (if (catalog) 64 else 16) * 1024 * 1024
                val output = ByteArrayOutputStream()
                body.byteStream().use { input ->
                    val block = ByteArray(16384)
                    var size = input.read(block)
                    while (size >= 0) {
                        if (output.size() + size > max) {
                            throw BackendError(413, "Catalogue trop volumineux. Ouvrez un dossier.")
                        }
                        output.write(block, 0, size)
                        size = input.read(block)
                    }
                }
                // Decodes as UTF-8, strips a leading byte-order mark, then trims. A body made only
                // of whitespace counts as empty.
                return output.toString("UTF-8").removePrefix("\uFEFF").trim()
                    .ifEmpty { throw BackendError(502, "Réponse vide du fournisseur.") }
            }
        } catch (error: BackendError) {
            throw error
        } catch (_: Downgrade) {
            // Downgrade, UnknownHostException, SSLException and InterruptedIOException are all
            // IOExceptions, so they must be caught before the generic branch.
            throw BackendError(502, "Le fournisseur redirige HTTPS vers HTTP. Vérifiez son adresse finale.")
        } catch (_: UnknownHostException) {
            throw BackendError(503, "Adresse du fournisseur introuvable depuis cet appareil (DNS).")
        } catch (_: SSLException) {
            throw BackendError(495, "Le certificat HTTPS du fournisseur n’est pas valide.")
        } catch (_: InterruptedIOException) {
            // Socket timeouts and the overall call timeout, which cancels the call, both land here.
            throw BackendError(504, "Délai de connexion au fournisseur dépassé depuis cet appareil.")
        } catch (_: IOException) {
            // A caller's disconnect() leaves the call cancelled, which gives 499. Any other I/O
            // failure is reported as unreachable with 503.
            val cancelled = call.isCanceled()
            throw BackendError(if (cancelled) 499 else 503, if (cancelled) "Chargement interrompu." else "Le fournisseur est injoignable depuis cet appareil.")
        } finally {
            connection?.invoke(null)
        }
    }
}
