/*
 * Tests the charger detail screen through ChargerDetailViewModel and the app repository, against a
 * PakEvStubServer shared by the class. open builds the view model for an id and composes the
 * screen; the account callback only counts taps, so the sign-in prompts can be checked. Offline
 * cases stop the server, keep its port and restart it in finally. The repository's session and the
 * app database outlive each test, so the @After step signs out and clears all tables. Tests read
 * started intents from Robolectric's shadow application to check sharing, directions and the
 * chooser.
 */
package com.example.ui.detail

import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.data.model.CreateBookingRequest
import com.example.data.remote.ApiResult
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import com.example.ui.theme.PakEvTheme
import java.net.URI
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The charger detail jobs through ChargerDetailScreen, its view model and the app's repository, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChargerDetailScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<PakEvApplication>()
    private val repository = app.repository
    /**
     * Counts taps that route to the account screen; this is what an action does when the user is
     * signed out.
     */
    private var accountClicks = 0

    /**
     * Returns the view model so a test can read uiState.
     */
    private fun open(id: String): ChargerDetailViewModel {
        val vm = ChargerDetailViewModel(id, repository)
        rule.setContent { PakEvTheme { ChargerDetailScreen(viewModel = vm, onBack = {}, onAccountClick = { accountClicks++ }) } }
        return vm
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Uses the unmerged tree, so a description set on an icon inside a button is still found.
     */
    private fun described(text: String) =
        rule.onAllNodesWithContentDescription(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for each text in turn, up to 10 seconds each.
     */
    private fun waitFor(vararg texts: String) = texts.forEach { text -> rule.waitUntil(10_000) { shown(text) } }

    /**
     * Asserts that the login succeeded, so later steps run with a signed-in session.
     */
    private fun signIn() = runBlocking { assertTrue(repository.login("driver@pakev.test", "driver123") is ApiResult.Success) }

    @Test
    fun showsTheHostChargerWithPaymentsAndReviews() {
        open("h-lhr-1")
        // Each label must appear somewhere on the loaded detail, partial matches included.
        waitFor(
            "Ayesha's Home Charger", "Lahore", "Street 12, DHA Phase 5", "Free now", "7.4 kW", "4.5 (2)", "Rs 60/",
            "Rs 45/kWh", "08:00 – 22:00", "Type 2", "About this charger", "Covered parking", "Hosted by Ayesha",
            "On PakEV since 2024", "Payment options", "JazzCash", "Driver reviews (2)", "Very kind host, easy to find.",
            "Host reply", "Thank you, come again!",
        )
    }

    @Test
    fun publicChargerWithoutReviewsShowsTheEmptyText() {
        open("c-lhr-2")
        waitFor("Gulberg Main Boulevard AC", "Drive up, charge and pay at the station", "Operator: VoltPK", "Driver reviews (0)", "No reviews yet.")
    }

    @Test
    fun unknownIdShowsTheErrorCard() {
        // An id the server does not know must lead to the error card with a retry action.
        open("no-such-charger")
        waitFor("Charger not found.", "Try again")
    }

    @Test
    fun retryOnTheErrorCardLoadsTheChargerOnceBackOnline() {
        val port = URI(server.baseUrl).port
        server.stop()
        try {
            open("c-khi-2")
            // The first load fails while the server is stopped; the retry below runs after the
            // restart.
            waitFor("You appear to be offline", "Try again")
        } finally {
            server = PakEvStubServer.start(port)
        }
        rule.onNodeWithText("Try again").performClick()
        waitFor("DHA Phase 6 AC Point")
    }

    @Test
    fun offlineShowsTheSavedCopyUnderTheBanner() {
        // Fetches the charger online first so a saved copy exists in the database.
        runBlocking { repository.getChargerDetail("c-isb-1") }
        val port = URI(server.baseUrl).port
        server.stop()
        // Clearing the memory cache forces the offline open to read the saved copy from the
        // database.
        app.apiClient.clearMemoryCache()
        try {
            open("c-isb-1")
            waitFor("Blue Area Rapid Hub", "Offline: showing saved data")
        } finally {
            server = PakEvStubServer.start(port)
        }
    }

    @Test
    fun bookmarkSavesAndUnsavesTheCharger() {
        open("c-isb-1")
        rule.waitUntil(10_000) { shown("Blue Area Rapid Hub") }
        val bookmark = rule.onNodeWithTag("detail_favorite_button")
        bookmark.performClick()
        // Waits until the repository's favourites flow includes the id, which checks storage
        // rather than only the icon.
        rule.waitUntil(10_000) { runBlocking { "c-isb-1" in repository.getFavoriteChargerIds().first() } }
        // The icon's description flips once the saved state reaches the screen.
        rule.waitUntil(10_000) { described("Remove saved charger") }
        bookmark.performClick()
        rule.waitUntil(10_000) { runBlocking { "c-isb-1" !in repository.getFavoriteChargerIds().first() } }
        rule.waitUntil(10_000) { described("Save charger") }
    }

    @Test
    fun shareSendsTheChargerTextAndDirectionsOpenTheMapsLink() {
        val vm = open("c-lhr-1")
        waitFor("Packages Mall DC Fast")
        rule.onNodeWithContentDescription("Share charger").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The share text is the name with the city in brackets, a newline, then the address.
        assertEquals("Packages Mall DC Fast (Lahore)\nWalton Road, Packages Mall parking", send.getStringExtra(Intent.EXTRA_TEXT))

        rule.onNodeWithTag("directions_button").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The intent's link must be the detail's own directionsUrl.
        assertEquals(vm.uiState.value.detail!!.directionsUrl, view.dataString)
        assertTrue(view.dataString!!.startsWith("https://www.google.com/maps/"))
    }

    @Test
    fun notifyWhenFreeAsksForSignInThenWatchesAndStops() {
        open("h-lhr-2")
        waitFor("Notify me when free")
        rule.onNodeWithTag("notify_when_free_button").performScrollTo().performClick()
        // Signed out, the button goes to the account screen instead of creating a watch.
        assertEquals(1, accountClicks)

        signIn()
        rule.onNodeWithTag("notify_when_free_button").performScrollTo().performClick()
        waitFor("We'll alert you as soon as this charger is free.", "Watching — tap to stop alerts")
        val watches = runBlocking { repository.getMyWatches(forceRefresh = true) } as ApiResult.Success
        // Reads the server's watch list fresh to check that the watch exists there.
        assertTrue(watches.data.any { it.resolvedChargerId == "h-lhr-2" })
        rule.mainClock.advanceTimeBy(5_000) // the snackbar over the button times out
        rule.onNodeWithTag("notify_when_free_button").performScrollTo().performClick()
        waitFor("Removed availability alert.", "Notify me when free")
    }

    @Test
    fun bookingSheetShowsChoicesAndFieldErrorsAndRequestsABooking() {
        // Tomorrow as an ISO date, which is the form the booking request and the slot labels use.
        val tomorrow = LocalDate.now().plusDays(1).toString()
        open("h-lhr-1")
        waitFor("Ayesha's Home Charger")
        rule.onNodeWithTag("book_charger_button").performClick()
        assertEquals(1, accountClicks)

        signIn()
        // Books tomorrow at 12:00 directly, so the sheet lists that booking and choosing the same
        // slot must clash.
        runBlocking { repository.createBooking(CreateBookingRequest("h-lhr-1", tomorrow, "12:00", 2.0, "cash")) }
        rule.onNodeWithTag("book_charger_button").performClick()
        waitFor(
            "Book Ayesha's Home Charger", "• $tomorrow 12:00", "Today", "Tomorrow", "06:00", "22:30", "2.0 hrs",
            "Bank transfer", "Estimated cost: ~Rs",
        )
        rule.onNodeWithText("Tomorrow").performScrollTo().performClick()
        rule.onNodeWithText("12:00").performScrollTo().performClick()
        rule.onNodeWithTag("confirm_booking_button").performScrollTo().performClick()
        // The server's message shows under Start time (its field error) and as the sheet's error.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Already booked from $tomorrow 12:00", substring = true).fetchSemanticsNodes().size == 2 }

        // 16:00 is free, so this request is accepted.
        rule.onNodeWithText("16:00").performScrollTo().performClick()
        rule.onNodeWithTag("confirm_booking_button").performScrollTo().performClick()
        waitFor("Booking request sent! Status: pending host confirmation.")
        rule.waitUntil(10_000) { !shown("Book Ayesha's Home Charger") }
        val mine = runBlocking { repository.getMyBookings(forceRefresh = true) } as ApiResult.Success
        // single also fails if no booking, or more than one, starts at that time.
        assertEquals("pending", mine.data.single { it.startAt == "$tomorrow 16:00" }.status)
    }

    /** The session and the database outlive each test's application, so they are dropped here. */
    @After
    fun signOutAndClearDatabase() = runBlocking {
        repository.logout()
        // Room refuses to clear tables on the main thread, so this runs on the IO dispatcher.
        withContext(Dispatchers.IO) { app.database.clearAllTables() }
    }

    /**
     * One server for the class; the offline tests restart it on the same port so the stored base
     * URL still works.
     */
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
