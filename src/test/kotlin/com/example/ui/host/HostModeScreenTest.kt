/*
 * Exercises Host Mode and the create-charger form on the real AccountViewModel and the
 * application's repository, which talks to a stub server started once for the class. Each test
 * signs in through the repository first, then composes the screen, acts through the UI, and checks
 * the result both on screen and by reading fresh data back from the server with forceRefresh.
 * waitFor scrolls Host Mode's lazy list to reach off-screen rows, while banners are awaited with
 * waitText. Some tests switch accounts mid-test, for example signing in as a driver to watch a
 * charger and then as the host to change it.
 */
package com.example.ui.host

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.data.model.CreateBookingRequest
import com.example.data.remote.ApiResult
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import com.example.ui.account.AccountViewModel
import com.example.ui.theme.PakEvTheme
import com.example.waitText
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf

/** Host Mode and the create form, on the real AccountViewModel and repository against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HostModeScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<PakEvApplication>()
    private val repo = app.repository

    companion object {
        private lateinit var server: PakEvStubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = startStubServer()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    /**
     * The login must return ApiResult.Success, otherwise the test fails here. Calls made later in
     * the test then act as this account.
     */
    private fun signIn(email: String, password: String) =
        assertTrue(runBlocking { repo.login(email, password) } is ApiResult.Success)

    // Waits until the text is composed, scrolling Host Mode's lazy list to it where it is off screen.
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        // First looks for composed text. If none is found, it asks the node with a scroll-to-key
        // action to scroll to a matching node. runCatching turns a missing list or a missing match
        // into false, so waitUntil keeps polling for up to 10 s.
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() || runCatching {
            rule.onNode(hasScrollToKeyAction()).performScrollToNode(hasText(text, substring = true))
        }.isSuccess
    }

    // A banner shows as a snackbar for a few seconds: waited for without scrolling, whose frames
    // would move the clock past it.

    private fun scrollTo(key: String) = rule.onNode(hasScrollToKeyAction()).performScrollToKey(key)

    /**
     * Signs in as the host account before composing, so the view model's first load sees the
     * host's chargers, bookings and reviews. The view model is returned for tests that read its
     * state.
     */
    private fun hostMode(): AccountViewModel {
        signIn("host@pakev.test", "host1234")
        val vm = AccountViewModel(repo)
        rule.setContent { PakEvTheme { HostModeScreen(viewModel = vm, onBack = {}, onCreateClick = {}) } }
        return vm
    }

    /**
     * Reads the charger straight from the server. The cast throws if the call failed, and first
     * throws if no charger has that id.
     */
    private fun myCharger(id: String) =
        (runBlocking { repo.getMyChargers(forceRefresh = true) } as ApiResult.Success).data.first { it.id == id }

    @Test
    fun listAChargerOpensTheFormWhichShowsFieldErrorsThenSubmitsAndMakesTheUserAHost() {
        // Starts as a driver who is not yet a host, so the submit can be seen turning the profile
        // into a host.
        signIn("driver@pakev.test", "driver123")
        val vm = AccountViewModel(repo)
        rule.setContent {
            PakEvTheme {
                var creating by remember { mutableStateOf(false) }
                // Form errors are cleared before switching to the form, so it opens without errors
                // left from an earlier attempt.
                if (!creating) HostModeScreen(vm, onBack = {}, onCreateClick = { vm.clearHostFormErrors(); creating = true })
                else CreateChargerScreen(viewModel = vm, onBack = {}, onDone = { creating = false })
            }
        }
        rule.onNodeWithContentDescription("List a charger").performClick()
        val submit = rule.onNodeWithTag("submit_create_charger_button")
        // Submitting the empty form must produce both field errors before anything is typed.
        submit.performScrollTo().performClick()
        waitFor("Give your charger a name.")
        waitFor("Enter the full address.")

        rule.onNodeWithTag("create_charger_title").performScrollTo().performTextInput("Gulberg Garage Plug")
        // The address field is matched by its label together with the set-text action, so static
        // text reading "Address" is not picked.
        rule.onNode(hasSetTextAction() and hasText("Address")).performScrollTo().performTextInput("House 5, Street 9, Gulberg")
        submit.performScrollTo().performClick()
        rule.waitText("Charger submitted! Waiting for approval.")
        waitFor("Gulberg Garage Plug")
        rule.onNodeWithText("Waiting for approval").assertExists()
        // Idling the main looper inside the poll lets the refreshed profile reach uiState. isHost
        // becoming true proves the submission made the user a host.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.profile?.isHost == true }
    }

    @Test
    fun listsMyChargersBookingsAndReviewsAndTogglesChangeTheCharger() {
        signIn("driver@pakev.test", "driver123")
        // The driver watches h-lhr-2, so marking it free later should create an alert for the
        // driver, which the end of the test checks.
        runBlocking { repo.watchCharger("h-lhr-2") }
        hostMode()
        waitFor("Model Town Cafe Charger")
        waitFor("Status: completed")
        waitFor("Very kind host, easy to find.")

        scrollTo("charger_h-lhr-2")
        // On h-lhr-2 the availability toggle reads "In use", so tapping it marks the charger free
        // and the server must then report isAvailable true.
        rule.onNodeWithText("In use").performClick()
        rule.waitText("Marked as Free now")
        assertEquals(true, myCharger("h-lhr-2").isAvailable)

        scrollTo("charger_h-lhr-1")
        // The same toggle is tapped twice, pausing and then resuming the listing. The list is
        // scrolled again before the second tap because the banner and the refresh can move the
        // row.
        rule.onAllNodesWithText("Paused")[0].performClick()
        rule.waitText("Listing paused")
        assertEquals(true, myCharger("h-lhr-1").paused)
        scrollTo("charger_h-lhr-1")
        rule.onAllNodesWithText("Paused")[0].performClick()
        rule.waitText("Listing resumed")
        assertEquals(false, myCharger("h-lhr-1").paused)

        // Signing back in as the driver lets the test read that account's alerts.
        signIn("driver@pakev.test", "driver123")
        val alerts = (runBlocking { repo.getAlerts(forceRefresh = true) } as ApiResult.Success).data
        assertTrue(alerts.any { it.chargerId == "h-lhr-2" && it.text.contains("free now") })
    }

    @Test
    fun editShowsTheServersFieldErrorThenSavesTheDialogsFields() {
        hostMode()
        waitFor("E-11 Home Charger")
        scrollTo("charger_h-isb-1")
        rule.onAllNodesWithText("Edit")[0].performClick()
        val title = rule.onNode(hasSetTextAction() and hasText("Title"))
        // "E1" is rejected by the server, and its name error must show in the dialog before a
        // valid title is saved.
        title.performTextReplacement("E1")
        rule.onNodeWithText("Save").performClick()
        waitFor("Give your charger a name.")

        title.performTextReplacement("E-11 Driveway Charger")
        // "320" typed into the price field must come back as an amount of 320.0.
        rule.onNode(hasSetTextAction() and hasText("Price (Rs)")).performTextReplacement("320")
        rule.onNode(hasSetTextAction() and hasText("Open to")).performTextReplacement("20:30")
        rule.onNodeWithText("Save").performClick()
        rule.waitText("Charger updated")
        val saved = myCharger("h-isb-1")
        assertEquals("E-11 Driveway Charger", saved.displayName)
        assertEquals(320.0, saved.price?.amount)
        assertEquals("20:30", saved.openTo)
    }

    @Test
    fun pendingBookingConfirmsAndCallDriverDialsTheDriver() {
        signIn("driver@pakev.test", "driver123")
        // Tomorrow is computed in the Asia/Karachi zone so the booking date does not depend on the
        // JVM's default zone.
        val tomorrow = LocalDate.now(ZoneId.of("Asia/Karachi")).plusDays(1).toString()
        val booked = runBlocking { repo.createBooking(CreateBookingRequest("h-lhr-1", tomorrow, "10:00", 1.0, "cash")) }
        assertTrue(booked is ApiResult.Success)
        hostMode()
        waitFor("Status: pending")
        // Confirming moves the booking from pending to confirmed, after which the Complete action
        // is offered.
        rule.onNodeWithText("Confirm").performClick()
        rule.waitText("Booking updated")
        waitFor("Status: confirmed")
        rule.onNodeWithText("Complete").assertExists()

        rule.onAllNodesWithText("Call driver")[0].performClick()
        // Robolectric records started activities instead of launching them, so the dial intent can
        // be read back here.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:03001234567", dial.data.toString())
    }

    @Test
    fun replyIsPostedAndShowsOnTheChargersDetail() {
        hostMode()
        waitFor("Was occupied for an hour past my slot.")
        scrollTo("review_r-8")
        rule.onAllNodesWithText("Reply")[0].performClick()
        rule.onNode(hasSetTextAction() and hasText("Your reply")).performTextInput("Sorry, we now keep slots free.")
        rule.onNodeWithText("Send reply").performClick()
        rule.waitText("Reply posted")
        waitFor("Host reply: Sorry, we now keep slots free.")
        // The reply is read back from h-lhr-2's detail, so review r-8 must belong to that charger.
        val detail = (runBlocking { repo.getChargerDetail("h-lhr-2", forceRefresh = true) } as ApiResult.Success).data
        assertEquals("Sorry, we now keep slots free.", detail.reviews.first { it.id == "r-8" }.hostReply?.text)
    }
}
