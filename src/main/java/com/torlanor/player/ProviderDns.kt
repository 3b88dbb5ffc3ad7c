/*
 * Resolves host names for OkHttp using the system resolver first, and falls back to DNS-over-HTTPS
 * only when the system gives no usable address. Literal addresses and localhost go straight to the
 * system resolver. Fallback answers are cached per host for ten minutes. A round in which every
 * secure resolver fails turns off the fallback for five minutes, so repeated lookups during that
 * time fail at once with UnknownHostException.
 */
package com.torlanor.player

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object ProviderDns : Dns {
    private const val FAILURE_PAUSE = 300_000L
    private const val CACHE_TTL = 600_000L
    private const val MAX_CACHE = 128

    private val bootstrap = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    /**
     * Built on first use. Each endpoint gets fixed bootstrap addresses, so reaching it needs no
     * DNS of its own. Resolvers are tried in list order and the first non-empty answer wins.
     */
    private val secure: List<DnsOverHttps> by lazy {
        listOf(
            "https://cloudflare-dns.com/dns-query" to listOf("1.1.1.1", "1.0.0.1"),
            "https://dns.google/dns-query" to listOf("8.8.8.8", "8.8.4.4")
        ).map { (url, ips) ->
            DnsOverHttps.Builder()
                .client(bootstrap)
                .url(url.toHttpUrl())
                .bootstrapDnsHosts(ips.map { InetAddress.getByName(it) })
                .includeIPv6(true)
                .build()
        }
    }

    private val cache = ConcurrentHashMap<String, Pair<Long, List<InetAddress>>>()
    @Volatile private var pauseUntil = 0L

    override fun lookup(hostname: String): List<InetAddress> {
        // IPv6 literals (anything with a colon), dotted numeric strings and localhost skip both
        // the filtering and the fallback, and any system exception propagates.
        if (':' in hostname || hostname.matches(Regex("[0-9.]+")) || hostname.equals("localhost", true)) {
            return Dns.SYSTEM.lookup(hostname)
        }
        // Wildcard and loopback results are dropped and a system failure counts as empty, so only
        // other addresses stop the fallback.
        val system = runCatching { Dns.SYSTEM.lookup(hostname).filterNot { it.isAnyLocalAddress || it.isLoopbackAddress } }
            .getOrDefault(emptyList())
        if (system.isNotEmpty()) return system
        val now = System.currentTimeMillis()
        cache[hostname]?.let { (time, addresses) -> if (now - time < CACHE_TTL) return addresses }
        // Secure resolvers are skipped while a previous failure pause is running
        if (now >= pauseUntil) {
            for (resolver in secure) {
                val addresses = runCatching {
                    resolver.lookup(hostname).filterNot { it.isAnyLocalAddress || it.isLoopbackAddress }
                }.getOrDefault(emptyList())
                if (addresses.isNotEmpty()) {
                    // Past 128 entries the whole cache is emptied at once rather than evicting
                    // single hosts.
                    if (cache.size > MAX_CACHE) cache.clear()
                    cache[hostname] = now to addresses
                    return addresses
                }
            }
            // Only a round in which every resolver failed starts a pause; calls made during a
            // pause leave its end where it is.
            pauseUntil = now + FAILURE_PAUSE
        }
        throw UnknownHostException("Résolution DNS indisponible")
    }
}
