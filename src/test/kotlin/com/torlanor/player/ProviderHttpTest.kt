/*
 * Exercises ProviderHttp.read against MockWebServer. It checks how HTTP failures become
 * BackendError statuses with French messages, how bodies are trimmed and capped, that a redirect
 * from HTTPS to HTTP is refused, and that disconnecting the connection passed to the callback ends
 * the read. It also checks that a failed ProviderDns lookup leaves an active pause untouched.
 */
package com.torlanor.player

import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ProviderHttpTest {
    /**
     * The server starts when the test is constructed and is shut down after each test.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * The redirect test points its Location here and then checks that this server received no
     * request.
     */
    private val url get() = server.url("/player_api.php").newBuilder().host("127.0.0.1").build().toString()

    @After fun close() = server.shutdown()

    /**
     * Returns the status and message of the BackendError. If the block does not throw, the
     * AssertionError it raises is not caught here, and any other exception propagates.
     */
    private fun failure(block: () -> Unit) = try {
        block(); throw AssertionError("aucune erreur")
    } catch (error: BackendError) {
        error.status to error.message
    }

    @Test fun httpErrorsAreWorded() {
        // The four responses are used in order by the four reads of List(4) below.
        listOf(401, 403, 429, 500).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        assertEquals(listOf(
            401 to "Identifiants refusés par le fournisseur.",
            403 to "Le fournisseur refuse cette connexion (HTTP 403).",
            429 to "Trop de connexions chez le fournisseur. Patientez puis réessayez.",
            500 to "Le fournisseur répond HTTP 500 depuis cet appareil.",
        ), List(4) { failure { ProviderHttp().read(url, "Lecteur/1", true, null) } })
        // takeRequest returns the first recorded request, showing that the given agent was sent as
        // User-Agent.
        assertEquals("Lecteur/1", server.takeRequest().getHeader("User-Agent"))
        // An address that carries u:p credentials fails with status 400.
        assertEquals(400, failure { ProviderHttp().read("http://u:p@localhost/", "", true, null) }.first)
    }

    @Test fun bodiesLoseTheirByteOrderMarkAndStayUnderTheCap() {
        // The byte order mark and the surrounding whitespace are stripped before the body is
        // returned.
        server.enqueue(MockResponse().setBody("\uFEFF {\"ok\":1} \n"))
        assertEquals("{\"ok\":1}", ProviderHttp().read(url, "", false, null))
        server.enqueue(MockResponse().setBody("  \n"))
        // A body of only whitespace counts as empty and fails with 502.
        assertEquals(502, failure { ProviderHttp().read(url, "", false, null) }.first)
        // One byte over 16 × 1024 × 1024 fails with 413.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(16 * 1024 * 1024 + 1))))
        assertEquals(413, failure { ProviderHttp().read(url, "", false, null) }.first)
    }

    @Test fun redirectsFromHttpsToHttpAreRefused() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val secure = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            start()
        }
        // The HTTPS server answers with a redirect to the plain HTTP address of the other server.
        secure.enqueue(MockResponse().setResponseCode(302).setHeader("Location", url))
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        val client = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
        try {
            // The 502 together with a zero request count on the plain server shows that the
            // redirect was never followed.
            assertEquals(502, failure { ProviderHttp(client).read(secure.url("/").toString(), "", true, null) }.first)
            assertEquals(0, server.requestCount)
        } finally {
            secure.shutdown()
        }
    }

    @Test fun disconnectingTheHandleCancelsTheRead() {
        // Delaying the headers by two seconds keeps the read waiting while the test disconnects.
        server.enqueue(MockResponse().setBody("{}").setHeadersDelay(2, TimeUnit.SECONDS))
        // The callback runs on the executor thread and the test reads on this one, so both lock
        // the list.
        val handles = mutableListOf<HttpURLConnection?>()
        val read = Executors.newSingleThreadExecutor().submit<Pair<Int, String>> {
            failure { ProviderHttp().read(url, "", true) { synchronized(handles) { handles += it } } }
        }
        // Once the request has arrived, the callback has already handed over the live connection.
        server.takeRequest(5, TimeUnit.SECONDS)
        synchronized(handles) { handles.first()!!.disconnect() }
        assertEquals(499 to "Chargement interrompu.", read.get(5, TimeUnit.SECONDS))
        // The last value the callback received is null, after the read ended.
        assertNull(handles.last())
    }

    @Test fun lookupsDuringAFailurePauseLeaveItsEnd() {
        // Reads the static pauseUntil field of ProviderDns by reflection, which is why null is
        // passed as the receiver.
        val pause = ProviderDns::class.java.getDeclaredField("pauseUntil").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 60_000
        pause.setLong(null, end)
        try {
            assertThrows(UnknownHostException::class.java) { ProviderDns.lookup("absent.invalid") }
            // The failed lookup leaves the end of the pause exactly where it was set.
            assertEquals(end, pause.getLong(null))
        } finally {
            // Resets the pause so that later lookups are not held back.
            pause.setLong(null, 0L)
        }
    }
}
