/*
 * Fetches four kinds of data while the stub server runs, so the repository stores copies of them
 * in app.database. The test then stops the server and fetches each again with forceRefresh, so the
 * repository must try the network, fail and fall back. clearSavedCopies empties the database after
 * the test.
 */
package com.example.data

import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.data.remote.ApiResult
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The saved copies the repository falls back on once the API stand-in has gone away. */
@RunWith(RobolectricTestRunner::class)
class OfflineCacheTest {
    private val app = ApplicationProvider.getApplicationContext<PakEvApplication>()
    private val repository = app.repository

    /**
     * Fails unless the result is a Success marked fromOfflineCache, so a fresh network answer
     * fails it too; then returns the data.
     */
    private fun <T> offlineCopy(result: ApiResult<T>): T {
        assertTrue("expected the saved copy, got $result", result is ApiResult.Success && result.fromOfflineCache)
        return (result as ApiResult.Success).data
    }

    @Test
    fun savedCopiesAnswerOnceTheServerIsGone() = runBlocking {
        // These first calls reach the running server, and each answer is stored.
        val detail = repository.getChargerDetail("c-lhr-1") as ApiResult.Success
        val cities = repository.getCities() as ApiResult.Success
        val evs = repository.getEvs(limit = 60, offset = 0) as ApiResult.Success
        val blog = repository.getBlog(limit = 40) as ApiResult.Success
        // The first detail must be fresh and carry reviews, so the later equality also checks that
        // the nested reviews come back from the copy.
        assertTrue(!detail.fromOfflineCache && detail.data.reviews.isNotEmpty())

        // The server is stopped inside the test; every later call finds nothing listening.
        server.stop()
        // Equality with the data fetched earlier shows the saved copy comes back unchanged.
        assertEquals(detail.data, offlineCopy(repository.getChargerDetail("c-lhr-1", forceRefresh = true)))
        assertEquals(cities.data, offlineCopy(repository.getCities(forceRefresh = true)))
        // The same limit and offset as the first call are passed here.
        assertEquals(evs.data, offlineCopy(repository.getEvs(limit = 60, offset = 0, forceRefresh = true)))
        assertEquals(blog.data, offlineCopy(repository.getBlog(limit = 40, forceRefresh = true)))

        // c-pew-1 was never fetched, so there is no copy to fall back on and the result must be an
        // offline error.
        val never = repository.getChargerDetail("c-pew-1")
        assertTrue(never is ApiResult.Error && never.isOffline)
    }

    /** The database outlives the test's application, so its saved copies are dropped here. */
    @After
    fun clearSavedCopies() = runBlocking { withContext(Dispatchers.IO) { app.database.clearAllTables() } }

    companion object {
        private lateinit var server: PakEvStubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = startStubServer()
        }
    }
}
