/*
 * Checks how VodTrailer turns trailer text into a link. YouTube ids and addresses become one watch
 * address, and other http(s) addresses keep a flag set by their file extension. Trailer fields in
 * the metadata's info are preferred to the listing's.
 */
package com.torlanor.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodTrailerTest {
    /**
     * false marks a page to open rather than a video file.
     */
    private val watch = VodTrailer.Link("https://www.youtube.com/watch?v=Qm3xT7pLw9A", false)

    @Test fun youtubeLinksBecomeWatchAddresses() {
        // A bare id, short links, embed and shorts paths and a watch address with extra parameters
        // all give the same watch address.
        listOf(
            "Qm3xT7pLw9A", "https://youtu.be/Qm3xT7pLw9A", "youtube.com/watch?v=Qm3xT7pLw9A&t=3",
            "//m.youtube.com/embed/Qm3xT7pLw9A", "https://www.youtube.com/shorts/Qm3xT7pLw9A",
        ).forEach { assertEquals(it, watch, VodTrailer.parse(it)) }
        // A path after the id, a channel page and a too-short id give null.
        listOf("https://youtu.be/Qm3xT7pLw9A/extra", "https://www.youtube.com/channel/abc", "https://youtube.com/watch?v=short").forEach {
            assertNull(it, VodTrailer.parse(it))
        }
    }

    @Test fun otherAddressesAreVideosByTheirExtension() {
        // Surrounding spaces are trimmed, and the extension is recognised regardless of case and
        // of a query after it.
        assertEquals(VodTrailer.Link("http://cdn.example/t/a.MP4?x=1", true), VodTrailer.parse(" http://cdn.example/t/a.MP4?x=1 "))
        assertEquals(VodTrailer.Link("https://example.org/trailer", false), VodTrailer.parse("https://example.org/trailer"))
        // Other schemes, credentials, port 0, spaces, empty text and text of 8193 characters give
        // null.
        listOf("ftp://example.org/a.mp4", "https://user:pw@example.org/a.mp4", "https://example.org:0/a.mp4",
            "https://example.org/a b.mp4", "", "x".repeat(8_193)).forEach { assertNull(it, VodTrailer.parse(it)) }
    }

    @Test fun metadataInfoWinsOverTheListing() {
        val source = JSONObject().put("youtube_trailer", "Zr8kLp2Qw4M")
        // trailer is not a link, so trailer_url is taken, ahead of the listing's youtube_trailer.
        val metadata = JSONObject().put("info", JSONObject().put("trailer", "not a link").put("trailer_url", "https://e.org/t.mkv"))
        assertEquals(VodTrailer.Link("https://e.org/t.mkv", true), VodTrailer.from(source, metadata))
        assertEquals("https://www.youtube.com/watch?v=Zr8kLp2Qw4M", VodTrailer.from(source)!!.url)
        // A trailer that is not a string gives null.
        assertNull(VodTrailer.from(JSONObject().put("trailer", 42)))
    }
}
