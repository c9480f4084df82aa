/*
 * Tests the admin panel through AdminScreen, a real AdminViewModel and the app repository, against
 * a PakEvStubServer shared by the class. open signs in as admin unless told not to, builds the
 * view model, composes the screen and waits until loading ends. search types into the filter and
 * moves the main looper's clock forward. Most checks look for substrings of rendered text. Several
 * tests call the repository directly to change or read server data that the panel must reflect.
 */
package com.example.ui.admin

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.data.remote.ApiResult
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import com.example.ui.theme.PakEvTheme
import java.time.Duration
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
import org.robolectric.annotation.Config

/** The admin panel on the real AdminViewModel and repository against the stand-in; tall so every row is composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2400dp")
class AdminScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val repo = ApplicationProvider.getApplicationContext<PakEvApplication>().repository
    /**
     * Charger ids passed to onChargerClick, in the order they were tapped.
     */
    private val chargerClicks = mutableListOf<String>()
    private var blogClicks = 0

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
     * Unwraps a success. Any other result fails the cast, which fails the test at that call.
     */
    private fun <T> ok(result: ApiResult<T>) = (result as ApiResult.Success).data

    /**
     * With admin false no login is done, so the panel loads with whatever session the test set up.
     */
    private fun open(admin: Boolean = true) {
        if (admin) ok(runBlocking { repo.login("admin@pakev.test", "admin1234") })
        val vm = AdminViewModel(repo)
        rule.setContent { PakEvTheme { AdminScreen(vm, onChargerClick = { chargerClicks += it }, onBlogClick = { blogClicks++ }) } }
        // Each poll idles the main looper so work posted there can run and the loading flag can
        // clear.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !vm.uiState.value.loading }
    }

    // Types into the search field and lets the view model's 350 ms debounce pass on the main looper's clock.
    private fun search(text: String) {
        rule.onNodeWithTag("admin_search").performTextInput(text)
        // 400 ms is more than the debounce, so the filtered request has been sent by the time this
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * Matches substrings, so a count such as "3 users" is found inside a longer label.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }
    private fun waitGone(text: String) = rule.waitUntil(10_000) { !shown(text) }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun overviewCountsShowAndRefreshReloadsThem() {
        open()
        waitFor("16 chargers")
        assertTrue(shown("3 users") && shown("2 open help requests"))
        // The hidden count is read from the API instead of being fixed, because another test on
        // the shared server hides a review.
        val hidden = ok(runBlocking { repo.adminOverview() }).reviews.hidden
        waitFor("$hidden hidden")
        // Hides a review behind the panel's back; the count only changes on screen after Refresh,
        // which then must show one more.
        ok(runBlocking { repo.adminAction("reviews", "r-8", "hide") })
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor("${hidden + 1} hidden")
    }

    @Test
    fun aNonAdminSeesAdminsOnly() {
        // The driver signs in before open(admin = false), so the panel loads for a non-admin
        // session.
        ok(runBlocking { repo.login("driver@pakev.test", "driver123") })
        open(admin = false)
        waitFor("Admins only")
        // Neither the counts nor a section tab may be shown.
        assertTrue(!shown("16 chargers") && !shown("Chargers"))
    }

    @Test
    fun eachSectionListsItsRowsAndSearchNarrowsUsers() {
        open()
        tap("Users")
        waitFor("Bilal Ahmed")
        search("ayesha")
        waitGone("Bilal Ahmed")
        assertTrue(shown("Ayesha Khan"))
        tap("Bookings")
        waitFor("Ayesha's Home Charger")
        tap("Reviews")
        waitFor("Usman T., 5★")
        tap("Help")
        waitFor("Refund for a cancelled booking")
    }

    @Test
    fun statusFilterAndSearchNarrowChargersAndRowsAndNewsLinkNavigate() {
        open()
        tap("All")
        waitFor("E-11 Home Charger")
        tap("Pending")
        waitGone("E-11 Home Charger")
        tap("All")
        waitFor("E-11 Home Charger")
        search("Karachi")
        waitGone("E-11 Home Charger")
        assertTrue(shown("Clifton Ultra Charge"))
        tap("Clifton Ultra Charge")
        tap("EV news and guides")
        // Comparing a pair checks both callbacks at once: one charger tap carrying its id, and
        // exactly one blog tap.
        assertEquals(listOf("c-khi-1") to 1, chargerClicks to blogClicks)
    }

    @Test
    fun approvingAPendingChargerAfterItsConfirmShowsTheDoneMessageAndDropsItFromPending() {
        open()
        waitFor("Bahadurabad Garage Charger")
        tap("Bahadurabad Garage Charger")
        tap("Approve")
        waitFor("Approve this charger?")
        // This second Approve tap confirms the dialog that the first tap opened.
        tap("Approve")
        waitFor("Charger approved")
        // The row disappears because the pending list no longer includes the approved charger.
        waitGone("Bahadurabad Garage Charger")
    }

    @Test
    fun hidingAReviewHidesItFromTheChargersDetail() {
        open()
        tap("Reviews")
        waitFor("Usman T., 5★")
        tap("Usman T., 5★")
        tap("Hide review")
        waitFor("Review hidden")
        // forceRefresh skips the cache, so the driver-facing detail reflects the hide. The review
        // is gone while others remain, which shows the list was filtered, not emptied.
        val detail = ok(runBlocking { repo.getChargerDetail("c-lhr-1", forceRefresh = true) })
        assertTrue(detail.reviews.none { it.id == "r-1" } && detail.reviews.isNotEmpty())
    }

    @Test
    fun aSupportThreadOpensTakesAReplyAndClosesAndReopens() {
        open()
        tap("Help")
        waitFor("Refund for a cancelled booking")
        tap("Refund for a cancelled booking")
        waitFor("My booking was declined but I had paid with JazzCash.")
        assertTrue(shown("Sorry about that, the host has been asked to return the payment."))
        rule.onNodeWithTag("admin_reply").performTextInput("The refund went out today.")
        rule.onNodeWithContentDescription("Send").performClick()
        // The reply shows in the thread once the send completes.
        waitFor("The refund went out today.")
        tap("Close conversation")
        waitFor("Conversation closed")
        // Closing is checked against the server's support list, not just the message on screen.
        assertEquals("closed", ok(runBlocking { repo.adminSupport() }).first { it.id == "s-2" }.status)
        tap("Reopen conversation")
        waitFor("Conversation reopened")
        assertTrue(shown("Close conversation"))
    }
}
