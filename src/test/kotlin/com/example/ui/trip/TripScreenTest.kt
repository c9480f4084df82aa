/*
 * Compose tests that render TripScreen and CalculatorScreen directly, without an activity, using a
 * real TripViewModel over the application's repository and a PakEvStubServer started once for the
 * class. show composes the Trip tab with optional user coordinates and waits for the car options
 * to load. Taps on charger names are collected in opened, and started intents are read from the
 * Robolectric shadow of the application. Fields are found by test tag and the single slider by its
 * SetProgress action, and the checks read the figures the screen renders from each plan.
 */
package com.example.ui.trip

import android.content.Intent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import com.example.ui.theme.PakEvTheme
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Trip tab and the calculator, with the real TripViewModel and repository against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TripScreenTest {
    companion object {
        private lateinit var server: PakEvStubServer

        @BeforeClass @JvmStatic fun start() {
            // One server serves all tests of the class.
            server = startStubServer()
        }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<PakEvApplication>()
    /**
     * JUnit makes a new test instance for each test, so each test gets its own view model, built
     * on first use.
     */
    private val vm by lazy { TripViewModel(app.repository) }
    /**
     * Holds charger ids in the order onOpenCharger received them.
     */
    private val opened = mutableListOf<String>()

    private fun show(lat: Double? = null, lng: Double? = null) {
        rule.setContent {
            PakEvTheme { TripScreen(viewModel = vm, userLat = lat, userLng = lng, onOpenCharger = { opened += it }, onOpenCalculator = {}) }
        }
        // MG ZS EV is the car the screen shows before any choice, so seeing its text means the
        // options have loaded.
        waitFor("MG ZS EV")
    }

    /**
     * Matches a substring on any node and gives up with a timeout after 10 seconds.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because the button can sit below the visible part of the screen.
     */
    private fun planTrip() = rule.onNodeWithTag("trip_plan_button").performScrollTo().performClick()
    private fun field(tag: String) = rule.onNodeWithTag(tag)
    /**
     * onNode needs exactly one node with SetProgress, so a second slider on screen would make
     * setSlider fail.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
    /**
     * v is in the slider's own units: percent of charge on the Trip tab and km on the calculator.
     */
    private fun setSlider(v: Float) = rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(v) }

    @Test
    fun optionsLoadAndFromToAreEditedSwappedAndPickedFromChips() {
        show()
        rule.onNodeWithText("320 km range · 50 kWh").assertExists()
        field("trip_from").performTextReplacement("Multan")
        // The city chip fills the destination field and leaves the typed start as it was.
        rule.onNodeWithText("Karachi").performClick()
        field("trip_to").assertTextEquals("Karachi")
        rule.onNodeWithContentDescription("Swap").performClick()
        field("trip_from").assertTextEquals("Karachi")
        field("trip_to").assertTextEquals("Multan")
        // Without user coordinates, the screen offers no way to start from a location.
        rule.onNodeWithText("Start from my location").assertDoesNotExist()
    }

    @Test
    fun myLocationIsTheStartThatIsPlanned() {
        show(31.52, 74.36)
        // When coordinates are given, the start defaults to My location.
        field("trip_from").assertTextEquals("My location")
        field("trip_from").performTextReplacement("Multan")
        // Once the start is typed over, this option appears and puts My location back.
        rule.onNodeWithText("Start from my location").performClick()
        field("trip_from").assertTextEquals("My location")
        planTrip()
        // The plan title names the start as My location and the destination as the default
        // Islamabad.
        waitFor("My location to Islamabad")
    }

    @Test
    fun afterSwapMyLocationIsTheDestinationThatIsPlanned() {
        show(31.52, 74.36)
        rule.onNodeWithContentDescription("Swap").performClick()
        field("trip_to").assertTextEquals("My location")
        planTrip()
        waitFor("Islamabad to My location")
        rule.onNodeWithText("Start in Google Maps").performScrollTo().performClick()
        // The ampersands on both sides make this match the whole destination parameter, which must
        // carry the user's coordinates.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("&destination=31.52,74.36&"))
    }

    @Test
    fun blankPlaceIsRefusedThenPlanShowsFiguresStopsAndNavigation() {
        show()
        // A lone space counts as blank, so planning is refused with the message below.
        field("trip_to").performTextReplacement(" ")
        planTrip()
        rule.onNodeWithText("Enter where you start and where you're going.").assertExists()

        field("trip_to").performTextReplacement("Islamabad")
        // Sets the starting charge to 60 percent for the stops traced below.
        setSlider(60f)
        planTrip()
        waitFor("Lahore to Islamabad")
        rule.onNodeWithText("Enter where you start and where you're going.").assertDoesNotExist()
        // MG ZS EV, 320 km range, from 60%: Gujranwala at km 88, then Jhelum at km 201.
        listOf("324 km", "4 h 3 min", "51 min", "2", "Stops", "Rs 4,169", "42%", "km 88 · 33% → 80% · 27 min · Rs 2,382")
            .forEach { rule.onNodeWithText(it).performScrollTo() }
        // Each stop's name opens its charger, so opened fills in route order.
        listOf("GT Road Gujranwala DC", "Jhelum Bypass DC").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        assertEquals(listOf("c-gjw-1", "c-jlm-1"), opened)

        rule.onNodeWithText("Start in Google Maps").performScrollTo().performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Origin and destination are the places' coordinates, and the stops follow as waypoints:
        // %2C is the encoded comma and %7C the encoded bar between them.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=31.5204,74.3587&destination=33.6844,73.0479" +
            "&travelmode=driving&waypoints=32.1877%2C74.1945%7C32.9425%2C73.7257", intent.dataString)
    }

    @Test
    fun carWithNoChargerOnTheRouteShowsTheGapWarning() {
        show()
        // Opens the car picker by tapping the current car.
        rule.onNodeWithText("MG ZS EV").performClick()
        rule.onNodeWithText("Honri VE").performClick() // GB/T AC, 150 km range
        rule.onNodeWithText("150 km range · 9 kWh").assertExists()
        planTrip()
        // 324 km is also the route length in the plan test, so no charger that fits this car lies
        // ahead.
        waitFor("Your battery runs low around km 120, and the next charger is at km 324.")
        rule.onNodeWithText("None").assertExists()
        // With a gap and no stop, the stops figure reads None and the stops section is not shown.
        rule.onNodeWithText("Charging stops").assertDoesNotExist()
    }

    @Test
    fun calculatorOpensWithTheOptionsPetrolPriceAndFollowsItsInputs() {
        // One composition switches between the two screens on a remembered flag, and the
        // calculator reads its petrol price from the same view model's state.
        rule.setContent {
            var calc by remember { mutableStateOf(false) }
            PakEvTheme {
                if (!calc) TripScreen(vm, null, null, onOpenCharger = {}, onOpenCalculator = { calc = true })
                else CalculatorScreen(petrolPrice = vm.uiState.collectAsState().value.options.petrolRs, onBack = {})
            }
        }
        waitFor("MG ZS EV")
        rule.onNodeWithText("EV vs petrol calculator").performScrollTo().performClick()
        // The calculator's opening line shows the petrol price and the fuel economy it calculates
        // with.
        waitFor("Petrol at Rs 265/litre, 12 km/litre.")
        rule.onNodeWithText("Rs 21,650").assertExists() // 1500 km: Rs 33,125 petrol less Rs 11,475 at home
        rule.onNodeWithText("Motorbike").performClick()
        // Choosing Motorbike changes the distance to 900 km.
        rule.onNodeWithText("900 km").assertExists()
        // Then sets the distance to 2000 km.
        setSlider(2000f)
        rule.onNodeWithText("Solar").performClick()
        rule.onAllNodesWithText("Rs 11,778").assertCountEquals(2) // saving = petrol bar
        // Solar charging costs nothing here, which is why the saving equals the petrol figure.
        rule.onNodeWithText("Rs 0").assertExists()
        rule.onNodeWithText("Fast").performClick()
        rule.onNodeWithText("Rs 7,200").assertExists() // 2000 km × 3 kWh/100 km × Rs 120
        // This is the saving with fast charging: Rs 11,778 for petrol less Rs 7,200 leaves Rs
        // 4,578.
        rule.onNodeWithText("Rs 4,578").assertExists()
    }
}
