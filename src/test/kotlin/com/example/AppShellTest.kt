/*
 * Drives MainActivity under Robolectric against PakEvStubServer, which the class starts once and
 * points the API client at before any test runs. A test that needs a signed-in user logs in
 * through app.repository before launching the activity, so the screen opens already signed in.
 * Screens load asynchronously, so each check first waits up to 10 s for a text or state to appear
 * and only then asserts on it.
 */
package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.stub.PakEvStubServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What PakEvApp joins beyond single screens: invite links, session expiry and the admin's tab. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The tests rely on MainActivity's screens reading this same repository, so a login or invite
     * code set here shows on screen.
     */
    private val app = ApplicationProvider.getApplicationContext<PakEvApplication>()

    @Test
    fun inviteLinkOpensSignUpWithItsCode() {
        // A VIEW intent with the BROWSABLE category, as a browser sends for a link; the code
        // BILAL7 is the last path segment.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("pakev://app/invite/BILAL7")).addCategory(Intent.CATEGORY_BROWSABLE)
        ActivityScenario.launch<MainActivity>(link).use {
            // The link is handled after launch, so the test waits for the repository to hold the
            // code before it checks the tab.
            rule.waitUntil(10_000) { app.repository.getPendingInviteCode().value == "BILAL7" }
            rule.waitText("Account")
            rule.onNodeWithText("Account").assertIsSelected()
            // The sign-up form's referral field must already hold the code from the link.
            rule.onNodeWithTag("signup_ref_input").assertTextContains("BILAL7")
        }
    }

    @Test
    fun rejectedTokenLeadsToAccountWithTheSessionExpiredPromptAndMapLeadsBack() {
        runBlocking { app.repository.login("driver@pakev.test", "driver123") }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitText("Map")
            // Forgetting every token on the server makes the token the app still holds unknown, so
            // the next authenticated call is refused.
            server.state.tokens.clear()
            // forceRefresh makes the call reach the server rather than a cached profile, so it
            // meets the refusal.
            runBlocking { app.repository.getMe(forceRefresh = true) }
            rule.waitText("Session expired. Please sign in again.")
            rule.onNodeWithText("Account").assertIsSelected()
            // Map must still work after the expiry, checked by its search field.
            rule.onNodeWithText("Map").performClick()
            rule.onNodeWithTag("map_search_input").assertExists()
        }
    }

    @Test
    fun adminGetsTheAdminTabInPlaceOfChargers() {
        runBlocking { app.repository.login("admin@pakev.test", "admin1234") }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitText("Admin")
            // The admin gets Admin in place of Chargers, not beside it.
            rule.onNodeWithText("Chargers").assertDoesNotExist()
            rule.onNodeWithText("Admin").performClick()
            // Substring matching on " users" finds a count line such as "3 users", showing the
            // admin overview has loaded.
            rule.waitUntil(10_000) { rule.onAllNodesWithText(" users", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    companion object {
        /**
         * Set in startServer before any test runs and shared by every test in the class.
         */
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
