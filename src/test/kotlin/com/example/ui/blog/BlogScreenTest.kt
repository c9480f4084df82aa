/*
 * Tests the news list and the article view through BlogViewModel and the app repository, against a
 * PakEvStubServer. showNews switches between BlogScreen and BlogDetailScreen on the state field
 * opened, and vm is also Compose state, so assigning either one recomposes the content. showsOnly
 * waits until exactly the given seeded titles are present and the rest are absent. The tests cover
 * search and category filtering, a category response that arrives late, article content and
 * sharing, and reading saved copies while the server is stopped.
 */
package com.example.ui.blog

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.pickThenAllWhileTheFilterAnswersLate
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import com.example.ui.theme.PakEvTheme
import com.example.waitText
import java.net.URI
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The news list and an article, through BlogViewModel and the app's repository against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp")
class BlogScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<PakEvApplication>()
    /**
     * The three seeded titles; showsOnly checks every one of them for presence or absence.
     */
    private val all = listOf("What charging at home really costs", "Lahore to Islamabad by EV", "The new EV policy in brief")
    /**
     * Compose state, so a replacement assigned in runOnIdle recomposes the screens with the new
     * view model.
     */
    private var vm by mutableStateOf<BlogViewModel?>(null)
    private var opened by mutableStateOf<String?>(null)

    /** The list, and an article once a card is tapped, as the app's NavHost shows them. */
    private fun showNews() {
        vm = BlogViewModel(app.repository)
        rule.setContent {
            PakEvTheme {
                val slug = opened
                // vm is set before setContent, so vm!! holds.
                if (slug == null) BlogScreen(viewModel = vm!!, onOpenArticle = { opened = it })
                else BlogDetailScreen(slug = slug, viewModel = vm!!, onBack = { opened = null })
            }
        }
    }

    private fun showsOnly(vararg titles: String) = rule.waitUntil(10_000) {
        // For each known title, whether it is shown must equal whether it is listed. With only the
        // second title given, the first and third must be absent.
        all.all { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() == (it in titles) }
    }

    /** Types into the search field and lets the view model's 350 ms debounce run out. */
    private fun search(text: String) {
        rule.onNodeWithTag("blog_search_input").performTextClearance()
        // Nothing is typed for an empty string, so search("") just clears the filter.
        if (text.isNotEmpty()) rule.onNodeWithTag("blog_search_input").performTextInput(text)
        // 400 ms is more than the debounce, so the filter has been applied when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun listNarrowsBySearchAndCategoryAndResetRestoresIt() {
        showNews()
        showsOnly(*all.toTypedArray())
        search("islamabad")
        showsOnly("Lahore to Islamabad by EV")
        search("")
        showsOnly(*all.toTypedArray())

        // onFirst chooses one node when several carry the same text.
        rule.onAllNodesWithText("Guides").onFirst().performClick()
        showsOnly("What charging at home really costs")
        search("zzz")
        rule.waitText("No articles found")
        rule.onNodeWithText("Reset").performClick()
        showsOnly(*all.toTypedArray())
    }

    @Test
    fun aCategoryThatAnswersAfterTheNextPickDoesNotReplaceItsList() {
        showNews()
        showsOnly(*all.toTypedArray())
        // A category is picked, then the full list is asked for before that category's response
        // arrives; the full list must remain.
        rule.pickThenAllWhileTheFilterAnswersLate(server.state.blog, "Guides", "slug" to "slow", "title" to "Slow", "category" to "News")
        showsOnly(*all.toTypedArray())
    }

    @Test
    fun articleShowsTakeawaysAndBodyBlocksAndSharesTitleAndLink() {
        showNews()
        rule.waitText(all[0])
        // Card tags end in the article's slug.
        rule.onNodeWithTag("blog_card_home-charging-cost").performClick()
        rule.waitText("Key takeaways")
        listOf(
            "• A 7 kW wall box fills a 50 kWh battery overnight",
            "Most EV owners here charge at home. The bill depends on your tariff slab more than on the car.",
            "Work out your rate", "Wall box or socket?", "1.", "Find the per-unit price on your bill",
            "A 3-pin socket gives about 2 kW", "Check your wiring", "Rs 9", "per km at peak rate",
            "Distribution company tariff sheet, 2025",
        ).forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithContentDescription("Share article").performClick()
        // Sharing opens a chooser; the send intent sits inside it as EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(
            "What charging at home really costs\nhttps://news.example/blog/home-charging-cost",
            send.getStringExtra(Intent.EXTRA_TEXT),
        )
    }

    @Test
    fun offlineTheListAndOpenedArticlesComeFromTheSavedCopy() {
        showNews()
        rule.waitText(all[2])
        rule.onNodeWithTag("blog_card_ev-policy-update").performClick()
        // Opening the article online stores a saved copy that is read later while offline.
        rule.waitText("Not final")

        // The port is kept so the server can restart at the same address the client already uses.
        val port = URI(server.baseUrl).port
        server.stop()
        try {
            // As after a restart without a connection: nothing held in memory, only the saved copies.
            app.apiClient.clearMemoryCache()
            // The state changes happen on the UI thread between frames, and clearing opened
            // returns to the list.
            rule.runOnIdle {
                opened = null
                vm = BlogViewModel(app.repository)
            }
            showsOnly(*all.toTypedArray())
            rule.onNodeWithText("Offline: showing saved data").assertExists()
            rule.onNodeWithTag("blog_card_ev-policy-update").performClick()
            rule.waitText("Not final")
            rule.onNodeWithText("Offline: showing saved data").assertExists()
        } finally {
            // Restarting in finally keeps a server running for later tests and for stopServer,
            // even when an assertion fails.
            server = PakEvStubServer.start(port)
        }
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
