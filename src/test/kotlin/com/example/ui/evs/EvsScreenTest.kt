/*
 * Drives the EVs grid and an EV's detail screen in a Compose test rule under Robolectric, with
 * EvsViewModel built on the application's repository. The repository talks to a stub server that
 * the companion object starts once for the whole class and shares across tests. Each test composes
 * a screen, acts on it, and then waits for texts rather than checking at once, because data
 * arrives asynchronously. The error test stops the shared server and always restarts it on the
 * same port, so the retry and the later tests find it running.
 */
package com.example.ui.evs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.pickThenAllWhileTheFilterAnswersLate
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import com.example.ui.theme.PakEvTheme
import com.example.waitText
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The EVs tab and an EV's detail, through EvsViewModel and the app's repository against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp")
class EvsScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<PakEvApplication>()
    /**
     * The five EV names the seeded data lists; showsOnly checks each of them against the wanted
     * subset.
     */
    private val all = listOf("MG ZS EV", "BYD Atto 3", "BYD Seal", "Honri VE", "Evee C1")

    /**
     * Polls for up to 10 s until each name is composed exactly when it is among names, so names
     * that should be gone must also disappear: showsOnly("Evee C1") passes only once the other
     * four are absent.
     */
    private fun showsOnly(vararg names: String) = rule.waitUntil(10_000) {
        all.all { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() == (it in names) }
    }

    /** Types into the search field and lets the view model's 350 ms debounce run out. */
    private fun search(text: String) {
        // Clearing first makes each search replace the query instead of appending to it.
        rule.onNodeWithTag("evs_search_input").performTextClearance()
        // An empty text skips the input step, so clearing alone gives the empty query.
        if (text.isNotEmpty()) rule.onNodeWithTag("evs_search_input").performTextInput(text)
        // Moves the main looper's clock 400 ms, which is past the 350 ms debounce, so the query is
        // applied before the next check polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun gridShowsEvsAndSearchTypeAndPriceEachNarrowIt() {
        val vm = EvsViewModel(app.repository)
        rule.setContent { PakEvTheme { EvsScreen(viewModel = vm, onOpenEvDetail = {}) } }
        showsOnly(*all.toTypedArray())
        // These cover a price range, a single price, a WLTP range and a plain km range as the
        // cards format them.
        listOf("Rs 86.5 lakh – Rs 93.5 lakh", "Rs 32 lakh", "320 km (WLTP)", "150 km range")
            .forEach { rule.onNodeWithText(it).assertExists() }

        search("byd")
        showsOnly("BYD Atto 3", "BYD Seal")
        search("")
        showsOnly(*all.toTypedArray())

        // Several nodes can read "SUV"; the first one is tapped as the type filter, which leaves
        // only the two SUVs.
        rule.onAllNodesWithText("SUV").onFirst().performClick()
        showsOnly("MG ZS EV", "BYD Atto 3")
        rule.onNodeWithText("All").performClick()
        showsOnly(*all.toTypedArray())

        rule.onNodeWithText("Any price").performClick()
        rule.onNodeWithText("≤ Rs 15 lakh").performClick()
        showsOnly("Evee C1")

        // Together with the ≤ Rs 15 lakh price filter, "zzz" matches nothing. Reset must clear
        // both the query and the price, which is shown by all five EVs returning and the price
        // chip reading "Any price" again.
        search("zzz")
        rule.waitText("No EVs found")
        rule.onNodeWithText("Reset filters").performClick()
        showsOnly(*all.toTypedArray())
        rule.onNodeWithText("Any price").assertExists()
    }

    @Test
    fun aTypeThatAnswersAfterTheNextPickDoesNotReplaceItsGrid() {
        val vm = EvsViewModel(app.repository)
        rule.setContent { PakEvTheme { EvsScreen(viewModel = vm, onOpenEvDetail = {}) } }
        showsOnly(*all.toTypedArray())
        // The helper gets the server's EV list, the type to pick and the fields of an extra Sedan
        // entry. Afterwards all five EVs must still show, so the late SUV answer did not replace
        // the grid shown for "All".
        rule.pickThenAllWhileTheFilterAnswersLate(server.state.evs, "SUV", "slug" to "slow", "name" to "Slow", "type" to "Sedan")
        showsOnly(*all.toTypedArray())
    }

    @Test
    fun anEvOpensItsDetail() {
        val vm = EvsViewModel(app.repository)
        // Compose state, so setting it from onOpenEvDetail recomposes and swaps the grid for the
        // detail screen, and onBack swaps it back.
        var opened by mutableStateOf<String?>(null)
        rule.setContent {
            PakEvTheme {
                val slug = opened
                if (slug == null) EvsScreen(viewModel = vm, onOpenEvDetail = { opened = it })
                else EvDetailScreen(slug = slug, viewModel = vm, onBack = { opened = null })
            }
        }
        rule.waitText("MG ZS EV")
        // The card's tag carries the slug, and the tap must report that same slug through
        // onOpenEvDetail.
        rule.onNodeWithTag("ev_card_mg-zs-ev").performClick()
        assertEquals("mg-zs-ev", opened)
        rule.waitText("Variants & Pricing")
        // One text from each detail section: variants, verdict, good and bad points,
        // specifications and sources.
        listOf(
            "Rs 86.5 lakh – Rs 93.5 lakh", "Luxury", "Panoramic roof", "Rs 93.5 lakh", "PakEV Verdict",
            "Good points", "Wide dealer network", "Things to watch", "Firm ride on broken roads",
            "Specifications", "Claimed range", "320 km (WLTP)", "Power", "130 kW (174 hp)", "Length mm", "4323",
            "Sources", "Dealer price list, 2025", "Owner range survey",
        ).forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun anErrorOnAnEmptyGridOffersRetry() {
        // Emptying the database on the IO dispatcher leaves no cached EVs, so with the server
        // stopped the screen has only the error state to show.
        runBlocking(Dispatchers.IO) { app.database.clearAllTables() }
        // The port is kept before stopping so the restart listens on the same address.
        val port = URI(server.baseUrl).port
        server.stop()
        val vm = EvsViewModel(app.repository)
        try {
            rule.setContent { PakEvTheme { EvsScreen(viewModel = vm, onOpenEvDetail = {}) } }
            rule.waitText("Try again")
        } finally {
            server = PakEvStubServer.start(port)
        }
        rule.onNodeWithText("Try again").performClick()
        // A successful retry must fill the grid with all five EVs.
        showsOnly(*all.toTypedArray())
    }

    companion object {
        private lateinit var server: PakEvStubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = startStubServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
