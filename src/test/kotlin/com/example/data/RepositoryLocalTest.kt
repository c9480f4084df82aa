/*
 * Tests repository work that needs no server: favourites kept in the Room database, a pending
 * invite code, and how the API client behaves when nothing answers or its caller is cancelled.
 * pointAtClosedPort runs once for the class and aims the API client at a port with nothing
 * listening, so every network call fails to connect. clearDatabase runs before each test, so each
 * test starts with an empty database.
 */
package com.example.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.data.local.FavoriteChargerEntity
import com.example.data.local.PakEvDatabase
import com.example.data.model.Charger
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data jobs that need no server, through the repository as PakEvApplication builds it. */
@RunWith(RobolectricTestRunner::class)
class RepositoryLocalTest {
    private val app = ApplicationProvider.getApplicationContext<PakEvApplication>()
    private val repository = app.repository

    // The database is one per process, so rows saved by earlier test classes are cleared first.
    @Before
    fun clearDatabase() = runBlocking(Dispatchers.IO) { app.database.clearAllTables() }

    @Test
    fun savedChargerIsListedUntilRemoved() = runBlocking {
        val charger = Charger(id = "c1", name = "Gulberg fast charger")
        repository.setFavorite(charger, true)
        // One save shows up in all three reads: the full list, the set of ids and the flag for one
        // id.
        assertEquals(listOf("Gulberg fast charger"), repository.getFavoriteChargers().first().map { it.name })
        assertEquals(setOf("c1"), repository.getFavoriteChargerIds().first())
        assertTrue(repository.observeIsFavorite("c1").first())

        repository.setFavorite(charger, false)
        assertTrue(repository.getFavoriteChargers().first().isEmpty())
        assertTrue(repository.getFavoriteChargerIds().first().isEmpty())

        // toggleFavorite flips the stored state, so two toggles starting from not saved end not
        // saved.
        repository.toggleFavorite(charger)
        assertTrue(repository.observeIsFavorite("c1").first())
        repository.toggleFavorite(charger)
        assertFalse(repository.observeIsFavorite("c1").first())
    }

    @Test
    fun aDatabaseFileAtTheDeclaredSchemaVersionOpensWithItsRows() = runBlocking {
        // Each call builds a new instance on its own named file, leaving the app's database
        // untouched.
        val build = { Room.databaseBuilder(app, PakEvDatabase::class.java, "at-version-2.db").build() }
        // The instance is closed before the raw handle rewrites the file.
        build().apply { favoriteChargerDao().insert(FavoriteChargerEntity("c2", "{}")) }.close()
        // Sets the file's user version to 2 through plain SQLite; Room must then open the file
        // again and still find row c2.
        SQLiteDatabase.openDatabase(app.getDatabasePath("at-version-2.db").path, null, 0).use { it.version = 2 }
        assertEquals(listOf("c2"), build().favoriteChargerDao().observeAll().first().map { it.id })
    }

    @Test
    fun pendingInviteCodeIsTrimmedAndConsumed() {
        // Surrounding spaces are trimmed: "  AB12 " is stored as "AB12".
        repository.setPendingInviteCode("  AB12 ")
        assertEquals("AB12", repository.getPendingInviteCode().value)
        // A blank code is ignored and the earlier code stays.
        repository.setPendingInviteCode(" ")
        assertEquals("AB12", repository.getPendingInviteCode().value)
        repository.consumePendingInviteCode()
        // Consuming the code clears it to null.
        assertNull(repository.getPendingInviteCode().value)
    }

    @Test
    fun unreachableServerGivesTheOfflineError() = runBlocking {
        // With nothing listening the connection fails, which must come back as an Error with
        // isOffline set.
        val result = repository.getCities()
        assertTrue(result is ApiResult.Error && result.isOffline)
    }

    @Test
    fun aCancelledRequestEndsItsCallerInsteadOfReturningAnError() = runBlocking {
        var returned: ApiResult<*>? = null
        // The block suspends forever, so the caller can end only by cancellation; returned stays
        // null unless executeGet returns normally.
        val caller = launch { returned = app.apiClient.executeGet("waiting") { awaitCancellation() } }
        // yield lets the launched coroutine start and suspend inside the request before it is
        // cancelled.
        yield()
        caller.cancelAndJoin()
        assertNull(returned)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointAtClosedPort() {
            // ServerSocket(0) takes a free port and closes it at once, leaving a port with nothing
            // listening on it.
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty(PakEvApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:$port/api/v1/")
        }
    }
}
