/*
 * Runs the Chargers tab while its API base URL points at a local port nothing listens on. It
 * checks that the screen shows the offline banner and falls back to favourites saved on the
 * device.
 */
package com.example.ui.list

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.data.model.Charger
import com.example.data.remote.PakEvApiClient
import com.example.ui.theme.PakEvTheme
import com.example.waitText
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Chargers tab with the server unreachable. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ListScreenOfflineTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun offlineShowsTheBannerAndSavedChargersFromTheDevice() {
        val repository = ApplicationProvider.getApplicationContext<PakEvApplication>().repository
        runBlocking {
            // Removes favourites left by other tests so that exactly one saved charger remains.
            repository.getFavoriteChargers().first().forEach { repository.setFavorite(it, false) }
            // A minimal Charger saved locally is the only data the offline screen can show.
            repository.setFavorite(Charger(id = "c-9", name = "Saved Gulberg charger", city = "Lahore"), true)
        }
        rule.setContent { PakEvTheme { ListScreen(viewModel = ListViewModel(repository), onChargerClick = {}) } }
        rule.waitText("Offline: showing saved data")
        rule.onNodeWithText("Saved (1)").performClick()
        rule.waitText("1 saved on this device")
        rule.onNodeWithText("Saved Gulberg charger").assertExists()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointAtClosedPort() {
            // ServerSocket(0) gets a free port from the OS. Closing it with use leaves that port
            // unbound, so connections to it are refused.
            val port = ServerSocket(0).use { it.localPort }
            // This is set in BeforeClass, before the tests' clients are built, so every request
            // goes to the closed port.
            System.setProperty(PakEvApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:$port/api/v1/")
        }
    }
}
