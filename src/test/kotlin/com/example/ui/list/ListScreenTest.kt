/*
 * Drives the Chargers tab through ListScreen and the real ListViewModel against a stub server
 * shared by the whole class. Tests compose through show, then assert on the "N stations across
 * Pakistan" total and on the top row, using firstRow. Some tests add stations to the server's
 * state to force extra pages or slow answers. They always remove those stations in finally, so the
 * next test again sees the 15 seeded stations.
 */
package com.example.ui.list

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.slowConnectors
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import com.example.stub.Station
import com.example.ui.theme.PakEvTheme
import com.example.waitText
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The Chargers tab through ListScreen and the real ListViewModel, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ListScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val repository = ApplicationProvider.getApplicationContext<PakEvApplication>().repository
    /**
     * Built on first use, which is after the test has added any stations, for example the broken
     * one in the error test.
     */
    private val vm by lazy { ListViewModel(repository) }
    /**
     * Records the id that onChargerClick reports.
     */
    private var opened: String? = null

    /**
     * By default the test waits for the total of the 15 seeded stations.
     */
    private fun show(total: String = "15 stations across Pakistan") {
        rule.setContent { PakEvTheme { ListScreen(viewModel = vm, onChargerClick = { opened = it }) } }
        rule.waitText(total)
    }

    /** Taps the first node showing [text]: a chip or menu item comes before a row's status pill. */
    private fun tap(text: String) = rule.onAllNodesWithText(text)[0].performClick()

    /** Scrolls the list to its start and waits until its top row shows [name]. */
    private fun firstRow(name: String) = rule.waitUntil(10_000) {
        // The list is the first node with a scroll-to-index action.
        val list = rule.onAllNodes(hasScrollToIndexAction())
        if (list.fetchSemanticsNodes().isNotEmpty()) list[0].performScrollToIndex(0)
        // The top row is the child with the smallest top bound, and its first text is compared
        // with name. This is false until rows are composed, so the poll keeps waiting.
        list.fetchSemanticsNodes().firstOrNull()?.children?.minByOrNull { it.boundsInRoot.top }
            ?.config?.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == name
    }

    /**
     * Builds a test station in the given city at fixed coordinates, with a single Type 2 connector
     * and a price of 50.0.
     */
    private fun station(id: String, city: String, powerKw: Double = 7.0) =
        Station(id, "Test $id", city = city, address = "Road", lat = 32.5, lng = 74.5, connectors = listOf("Type 2"), powerKw = powerKw, price = 50.0)

    @Test
    fun listShowsTheTotalSearchNarrowsAndATapOpensTheCharger() {
        show()
        firstRow("Gulberg Main Boulevard AC")
        tap("Gulberg Main Boulevard AC")
        assertEquals("c-lhr-2", opened)
        rule.onNodeWithTag("list_search_input").performTextInput("GT Road")
        // Advances the main looper's clock by 350 ms so the delayed search runs before the total
        // is checked.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS)
        rule.waitText("3 stations across Pakistan")
    }

    @Test
    fun citySheetConnectorFreeNowAndBookableFilter() {
        show()
        tap("All cities")
        rule.waitText("Select city")
        // Matching both texts picks the city sheet's Lahore row instead of other nodes that
        // mention Lahore.
        rule.onNode(hasText("Lahore") and hasText("4 chargers")).performClick()
        rule.waitText("4 stations across Pakistan")
        tap("Connector")
        tap("CHAdeMO")
        rule.waitText("1 stations across Pakistan")
        // The connector chip now reads "CHAdeMO", so tapping it reopens the menu, where "Any
        // connector" clears the filter.
        tap("CHAdeMO")
        tap("Any connector")
        rule.waitText("4 stations across Pakistan")
        // The filters stack: Lahore alone gives 4 stations, adding Free now gives 2, and adding
        // Bookable gives 1.
        tap("Free now")
        rule.waitText("2 stations across Pakistan")
        tap("Bookable")
        rule.waitText("1 stations across Pakistan")
        firstRow("Ayesha's Home Charger")
    }

    @Test
    fun eachSortOptionReorders() {
        show()
        firstRow("Gulberg Main Boulevard AC")
        // Setting a location reorders the default list so that Clifton Ultra Charge comes first.
        vm.updateUserLocation(24.86, 67.0)
        firstRow("Clifton Ultra Charge")
        // Pairs each sort option with the station it must put on top.
        for ((option, first) in listOf("Cheapest" to "Ayesha's Home Charger", "Best rated" to "Blue Area Rapid Hub", "Most powerful" to "Clifton Ultra Charge")) {
            rule.onNodeWithTag("sort_picker_button").performClick()
            tap(option)
            firstRow(first)
        }
    }

    @Test
    fun scrollingToTheEndLoadsPagesUntilTheTotalWithoutRepeats() {
        // 40 more stations bring the total to 55, which takes several pages to load.
        val added = List(40) { station("p-$it", "Sialkot") }
        server.state.stations += added
        try {
            show("55 stations across Pakistan")
            // Each pass scrolls to the last held row and waits until the list grows, so each page
            // is requested only after the previous one has arrived.
            while (vm.uiState.value.chargers.size < 55) {
                val held = vm.uiState.value.chargers.size
                rule.onNode(hasScrollToIndexAction()).performScrollToIndex(held - 1)
                // The page's result reaches the view model on the main looper.
                rule.waitUntil(10_000) { ShadowLooper.idleMainLooper().let { vm.uiState.value.chargers.size > held } }
            }
            // 55 distinct ids across 55 rows shows that no page was appended twice.
            assertEquals(55, vm.uiState.value.chargers.map { it.id }.toSet().size)
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(54)
            rule.waitText("Clifton Ultra Charge")
        } finally {
            server.state.stations -= added.toSet()
        }
    }

    @Test
    fun aPageStillLoadingWhenAFilterChangesIsNotAddedToTheNewList() {
        // The farthest station sits on the second page and reads slowly, so that page answers late.
        val added = List(20) { station("p-$it", "Sialkot") } +
            Station("far", "Test far", city = "Karachi", address = "Road", lat = 24.0, lng = 66.9, connectors = slowConnectors, powerKw = 7.0, price = 50.0)
        server.state.stations += added
        try {
            // The 15 seeded stations plus 21 added ones give 36.
            show("36 stations across Pakistan")
            tap("Free now")
            // Waits until the Free now result has loaded with fewer than 36 stations, and keeps
            // that total for the final check.
            rule.waitUntil(10_000) { ShadowLooper.idleMainLooper().let { vm.uiState.value.onlyFreeNow && !vm.uiState.value.isLoading && vm.uiState.value.total < 36 } }
            val free = "${vm.uiState.value.total} stations across Pakistan"
            tap("Free now")
            rule.waitText("36 stations across Pakistan")
            // Scrolling to row 24 asks for the next page, which answers late because of the slow
            // station on it.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(24)
            rule.waitUntil(10_000) { vm.uiState.value.isLoadingMore }
            // Switching Free now on while that page is still loading starts a new list.
            tap("Free now")
            rule.waitText(free)
            // Real time is needed for the slow page to answer. The looper is then idled so its
            // result is delivered, and the total must still be the Free now count.
            Thread.sleep(1500)
            ShadowLooper.idleMainLooper()
            rule.onNodeWithText(free).assertExists()
        } finally {
            server.state.stations -= added.toSet()
        }
    }

    @Test
    fun bookmarkSavesAndSavedShowsOnlySavedChargers() {
        // Removes favourites left by other tests so the saved count starts at 0.
        runBlocking { repository.getFavoriteChargers().first().forEach { repository.setFavorite(it, false) } }
        show()
        firstRow("Gulberg Main Boulevard AC")
        // The first Save icon belongs to the top row, Gulberg Main Boulevard AC.
        rule.onAllNodesWithContentDescription("Save")[0].performClick()
        rule.waitText("Saved (1)")
        tap("Saved (1)")
        rule.waitText("1 saved on this device")
        rule.onNodeWithText("Gulberg Main Boulevard AC").assertExists()
        rule.onNodeWithContentDescription("Unsave").performClick()
        rule.waitText("No saved chargers yet")
        tap("Browse all")
        rule.waitText("15 stations across Pakistan")
    }

    @Test
    fun noMatchResetClearsSearchCityAndConnectorAndShowsTheFullList() {
        show()
        tap("All cities")
        rule.onNode(hasText("Lahore") and hasText("4 chargers")).performClick()
        rule.waitText("4 stations across Pakistan")
        tap("Connector")
        tap("CHAdeMO")
        rule.waitText("1 stations across Pakistan")
        // With Lahore and CHAdeMO set, "zzqx" matches nothing, so the no-match state with Reset
        // filters appears.
        rule.onNodeWithTag("list_search_input").performTextInput("zzqx")
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS)
        rule.waitText("No chargers match")
        // A station whose connectors read slowly makes the server answer the reset's in-between
        // filter (any city, CHAdeMO) only after the full list has come from the cache.
        val slow = station("slow", "Sialkot").apply { connectors = slowConnectors }
        server.state.stations += slow
        try {
            tap("Reset filters")
            rule.waitText("15 stations across Pakistan")
            // Waits past the slow in-between answer and then delivers it; the total must still be
            // 15.
            Thread.sleep(1500)
            ShadowLooper.idleMainLooper()
            rule.onNodeWithText("15 stations across Pakistan").assertExists()
        } finally {
            server.state.stations -= slow
        }
        // The chips are back to their default labels and the query is empty, so reset cleared the
        // city, the connector and the search.
        rule.onNodeWithText("All cities").assertExists()
        rule.onNodeWithText("Connector").assertExists()
        assertEquals("", vm.uiState.value.searchQuery)
    }

    @Test
    fun serverErrorOnAnEmptyListShowsTheErrorCardAndRetryReloads() {
        // A charger the server can't encode (power NaN) makes its charger list answer 500.
        val broken = station("broken", "Lahore", powerKw = Double.NaN)
        // The broken station is added before the first composition, so the very first load fails
        // on an empty list.
        server.state.stations += broken
        rule.setContent { PakEvTheme { ListScreen(viewModel = vm, onChargerClick = {}) } }
        try {
            rule.waitText("Try again")
        } finally {
            server.state.stations -= broken
        }
        tap("Try again")
        rule.waitText("15 stations across Pakistan")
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
