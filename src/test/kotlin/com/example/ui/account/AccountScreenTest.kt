/*
 * Runs the Account tab end to end: each test can sign in through the app's real repository, then
 * builds a fresh AccountViewModel and composes AccountScreen under the theme. A PakEvStubServer,
 * started once for the class, answers the network calls. Tests also seed or change server.state
 * directly, adding alerts, bookings and watches or clearing tokens, and then check both the screen
 * and the server's records. The navigation callbacks only append labels to clicks, so a test can
 * assert which destinations were asked for and in what order. The server is shared, so a change
 * one test makes stays visible to the tests that run after it.
 */
package com.example.ui.account

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.stub.Alert
import com.example.stub.Booking
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import com.example.stub.stamp
import com.example.ui.theme.PakEvTheme
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Account tab's jobs through AccountScreen, the real view model and repository, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * The Robolectric application; its repository is the same object the screen's view model talks
     * to, so logins made here are seen by the screen.
     */
    private val app = ApplicationProvider.getApplicationContext<PakEvApplication>()
    private val repository = app.repository
    /**
     * Labels appended by the navigation lambdas in show; tests compare the last entry or the whole
     * list in order.
     */
    private val clicks = mutableListOf<String>()
    /**
     * Assigned only in show, so any test that reads uiState must call show first.
     */
    private lateinit var viewModel: AccountViewModel

    /**
     * The login runs to completion before the view model exists, so the view model's first load
     * already finds the session. The login result is not checked here.
     */
    private fun show(email: String? = null, password: String = "") {
        if (email != null) runBlocking { repository.login(email, password) }
        viewModel = AccountViewModel(repository)
        rule.setContent {
            PakEvTheme {
                AccountScreen(
                    viewModel = viewModel,
                    onChargerClick = { clicks += "charger $it" },
                    onHostClick = { clicks += "host" },
                    onCreateClick = { clicks += "create" },
                    onAboutClick = { clicks += "about" },
                    onAdminClick = { clicks += "admin" },
                )
            }
        }
    }

    /**
     * Polls for up to 10 seconds until at least one node has the text, or the content description
     * when desc is true. On timeout waitUntil throws, which fails the test.
     */
    private fun waitFor(text: String, desc: Boolean = false) = rule.waitUntil(10_000) {
        (if (desc) rule.onAllNodesWithContentDescription(text) else rule.onAllNodesWithText(text))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The same 10 second poll as waitFor, matching by test tag.
     */
    private fun waitForTag(tag: String) = rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until no node carries the text, for example after a row or an editor goes away.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    // Semantic clicks: a node off screen or under the snackbar is still reached.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    private fun click(text: String) = rule.onNodeWithText(text).tap()

    /**
     * Clears first so earlier text is replaced, not appended; for example the email left over from
     * an earlier step. The node is looked up again for the input.
     */
    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performTextClearance().also {
        rule.onNodeWithTag(tag).performTextInput(text)
    }

    /**
     * Signs up with a pending invite code, checks that the server linked the new user to the
     * referrer id it holds for that code, then signs out and signs back in with the same
     * credentials.
     */
    @Test
    fun inviteLinkSignUpThenSignOutAndSignIn() {
        repository.setPendingInviteCode("BILAL7") // as MainActivity does for ?ref=BILAL7
        show()
        waitForTag("signup_name_input")
        rule.onNodeWithText("BILAL7").assertExists()
        type("signup_name_input", "Zara Ali")
        type("auth_email_input", "zara@example.pk")
        type("signup_phone_input", "03001112233")
        type("auth_password_input", "secret-pass-1")
        rule.onNodeWithTag("auth_submit_button").tap()
        // This entry is shown only to a signed-in user, so it marks the end of the signup.
        waitFor("Open Host Mode")
        rule.onNodeWithText("Zara Ali").assertExists()
        rule.onNodeWithText("zara@example.pk").assertExists()
        // Reads the server's own record, not the screen, to check the referral was stored.
        val zara = server.state.users.first { it.email == "zara@example.pk" }
        assertEquals("u-driver", zara.referredBy)

        rule.onNodeWithContentDescription("Sign out").tap()
        waitForTag("auth_submit_button")
        rule.onNodeWithText("Sign in").tap() // the mode tab: the form stays in sign-up mode
        type("auth_email_input", "zara@example.pk")
        type("auth_password_input", "secret-pass-1")
        rule.onNodeWithTag("auth_submit_button").tap()
        waitFor("Open Host Mode")
        rule.onNodeWithText("Zara Ali").assertExists()
    }

    /**
     * A signup with an email that is already registered and a short password must show both server
     * field errors together. After that, a sign-in with a wrong password must be rejected.
     */
    @Test
    fun serverFieldErrorsAndWrongPassword() {
        show()
        rule.onNodeWithText("Create account").tap()
        type("signup_name_input", "Bilal Again")
        type("auth_email_input", "driver@pakev.test")
        type("signup_phone_input", "03001234567")
        type("auth_password_input", "short")
        rule.onNodeWithTag("auth_submit_button").tap()
        waitFor("This email is already registered. Sign in instead.")
        rule.onNodeWithText("Use at least 10 characters.").assertExists()

        // The email typed for the signup stays in the field, so only the password is replaced.
        click("Sign in")
        type("auth_password_input", "wrong-password")
        rule.onNodeWithTag("auth_submit_button").tap()
        // Under the password field and in the error panel.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Incorrect email or password.").fetchSemanticsNodes().size == 2 }
    }

    /**
     * Clearing the server's tokens makes the stored token invalid. A forced pull refresh has to
     * reach the server, and the rejection must sign the user out and remove the token from the
     * repository.
     */
    @Test
    fun rejectedTokenSignsOut() {
        show("driver@pakev.test", "driver123")
        waitFor("driver@pakev.test")
        server.state.tokens.clear()
        viewModel.loadAccountData(forceRefresh = true, isPullRefresh = true)
        waitForTag("auth_submit_button")
        assertFalse(repository.hasToken())
    }

    @Test
    fun editProfileAndMarkAlertsRead() {
        // Seeds an unread alert for the host account before the screen loads, so it is in the
        // first fetch.
        server.state.alerts += Alert("a-t1", "u-host", "Gulberg AC in Lahore is free now.", "h-lhr-2")
        show("host@pakev.test", "host1234")
        waitFor("Gulberg AC in Lahore is free now.")
        // Signing in starts two loads (init and the signed-in flow): one still in flight can bring
        // the unread alert back, and then the button is tapped again, as a user would.
        rule.waitUntil(10_000) {
            // On each poll, if the button is still shown it is tapped again; the wait ends only
            // once a tap sticks.
            rule.onAllNodesWithText("Mark all read").fetchSemanticsNodes().isEmpty().also { if (!it) click("Mark all read") }
        }
        // Adds the unread alerts in the list to the profile's unread counter; the total is zero
        // only if both were cleared. profile!! also asserts that the profile loaded.
        assertEquals(0, viewModel.uiState.value.alerts.count { !it.read } + viewModel.uiState.value.profile!!.unreadAlerts)
        // Tapping the alert must navigate with the charger id that the alert carries.
        click("Gulberg AC in Lahore is free now.")
        assertEquals("charger h-lhr-2", clicks.last())

        rule.onNodeWithContentDescription("Edit profile").tap()
        type("profile_name_input", "Ayesha K")
        type("profile_phone_input", "03219876543")
        rule.onNodeWithText("Save").tap()
        waitFor("Profile updated")
        // Once Save is gone the editor has closed, so the new values are read from the profile
        // view.
        gone("Save")
        rule.onNodeWithText("Ayesha K").assertExists()
        rule.onNodeWithText("03219876543").assertExists()
        assertNull(viewModel.uiState.value.banner)
    }

    @Test
    fun bookingsAndWatchlist() {
        // A booking two days from now at 10:00, written in the server's format by stamp. This is
        // the booking the Cancel tap is expected to cancel.
        val upcoming = stamp(LocalDateTime.now().plusDays(2).withHour(10).withMinute(0))
        server.state.bookings += Booking("b-t1", "h-isb-1", "u-driver", upcoming, 2.0, "bank")
        // Marks the seeded booking b-1 as unreviewed so that a Leave review button appears for it.
        server.state.bookings.first { it.id == "b-1" }.reviewed = false
        server.state.watches += "u-driver" to "h-lhr-2"
        show("driver@pakev.test", "driver123")
        waitFor("Call host")
        waitFor("Stop watching", desc = true)

        // Robolectric records the dial intent without dialing, so the number can be read from the
        // intent.
        rule.onAllNodesWithText("Call host").onFirst().tap()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:03211234567", dial.action to dial.dataString)

        click("Cancel")
        waitFor("Booking updated")
        assertEquals("cancelled", server.state.bookings.first { it.id == "b-t1" }.status)

        click("Leave review")
        rule.onNodeWithTag("review_comment_input").performTextInput("Smooth charge")
        rule.onNodeWithText("Submit").tap()
        waitFor("Thanks for your review!")
        assertEquals("Smooth charge", server.state.reviews.last().comment)
        gone("Leave review")

        // The name comes from the server's data, so the test does not depend on a hard-coded
        // label.
        val watched = server.state.stations.first { it.id == "h-lhr-2" }.name
        click(watched)
        assertEquals("charger h-lhr-2", clicks.last())
        rule.onNodeWithContentDescription("Stop watching").tap()
        // The row leaves the watchlist, and the server holds no watch for the driver afterwards.
        gone(watched)
        assertTrue(server.state.watches.none { it.first == "u-driver" })
    }

    @Test
    fun adminPanelHostingAndAboutEntries() {
        show("admin@pakev.test", "admin1234")
        waitFor("Admin panel")
        click("Admin panel")
        click("Open Host Mode")
        click("List a charger")
        rule.onNodeWithContentDescription("About PakEV").tap()
        // The list checks the order of the taps as well as which entries fired.
        assertEquals(listOf("admin", "host", "create", "about"), clicks)
    }

    /**
     * One server for the whole class, started before the first test and stopped after the last;
     * state changed by one test carries over to the next.
     */
    companion object {
        private lateinit var server: PakEvStubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = startStubServer()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }
}
