package com.example.data

import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.data.model.Charger
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data jobs that need no server, through the repository as PakEvApplication builds it. */
@RunWith(RobolectricTestRunner::class)
class RepositoryLocalTest {
    private val repository = ApplicationProvider.getApplicationContext<PakEvApplication>().repository

    @Test
    fun savedChargerIsListedUntilRemoved() = runBlocking {
        val charger = Charger(id = "c1", name = "Gulberg fast charger")
        repository.setFavorite(charger, true)
        assertEquals(listOf("Gulberg fast charger"), repository.getFavoriteChargers().first().map { it.name })
        assertEquals(setOf("c1"), repository.getFavoriteChargerIds().first())
        assertTrue(repository.observeIsFavorite("c1").first())

        repository.setFavorite(charger, false)
        assertTrue(repository.getFavoriteChargers().first().isEmpty())
        assertTrue(repository.getFavoriteChargerIds().first().isEmpty())
    }

    @Test
    fun pendingInviteCodeIsTrimmedAndConsumed() {
        repository.setPendingInviteCode("  AB12 ")
        assertEquals("AB12", repository.getPendingInviteCode().value)
        repository.setPendingInviteCode(" ")
        assertEquals("AB12", repository.getPendingInviteCode().value)
        repository.consumePendingInviteCode()
        assertNull(repository.getPendingInviteCode().value)
    }

    @Test
    fun unreachableServerGivesTheOfflineError() = runBlocking {
        val result = repository.getCities()
        assertTrue(result is ApiResult.Error && result.isOffline)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointAtClosedPort() {
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty(PakEvApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:$port/api/v1/")
        }
    }
}
