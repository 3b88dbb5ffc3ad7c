/*
 * Checks that VodMetadata fetches movie details from the stub provider, serves them again from its
 * cache, and refuses them once the session token changes.
 */
package com.torlanor.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class VodMetadataTest {
    @Test fun detailsAreCachedForTheSessionThatFetchedThem() {
        val context = RuntimeEnvironment.getApplication()
        val servers = StubServers().install()
        Screens.signIn()
        val fetched = VodMetadata.get(context, "movie", "201")
        assertEquals("Jean Dujardin, Léa Seydoux", fetched.getJSONObject("info").getString("cast"))
        assertEquals("mp4", fetched.getJSONObject("movie_data").getString("container_extension"))
        // With the servers closed, the second call can succeed only from the cache.
        servers.close()
        assertEquals(fetched.toString(), VodMetadata.get(context, "movie", "201").toString())
        // A different token stands for another session, so the cached details are not reused, and
        // the call fails because no server answers.
        BackendClient.token = "autre session"
        assertTrue(runCatching { VodMetadata.get(context, "movie", "201") }.isFailure)
    }
}
