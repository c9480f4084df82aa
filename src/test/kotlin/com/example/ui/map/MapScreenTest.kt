/*
 * Robolectric tests that launch MainActivity and drive its Map tab through Compose test nodes and
 * the osmdroid MapView inside it. One PakEvStubServer serves the whole class, so every test shares
 * its mutable state, and a test that changes that state undoes the change in a finally block. The
 * outer rule of chain grants the location permission and only then runs the compose rule, which
 * launches the activity. The helpers read MapViewModel state, find the MapView in the view tree,
 * and wait until the Marker overlays match the view model's chargers before each check.
 */
package com.example.ui.map

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.PakEvApplication
import com.example.data.model.Charger
import com.example.slowConnectors
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import com.example.stub.Station
import com.example.ui.list.ListViewModel
import com.example.waitText
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf

/** The Map tab's jobs, through MainActivity with the real MapViewModel, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    /**
     * Used to grant permissions, to reach system services through Robolectric shadows and to call
     * the app's repository directly.
     */
    private val app = ApplicationProvider.getApplicationContext<PakEvApplication>()
    private val rule = createAndroidComposeRule<MainActivity>()

    // Location is granted before the activity starts, as a user who allowed it earlier would have.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                // base is the compose rule's statement, so the activity starts here, after the
                // grant on the line above.
                base.evaluate()
            }
        }
    }.around(rule)

    /**
     * Each call makes a new provider, but it is backed by the activity's store, so every call for
     * one type returns the same instance while the activity lives.
     */
    private fun <T : androidx.lifecycle.ViewModel> vm(type: Class<T>) = ViewModelProvider(rule.activity)[type]
    /**
     * This is a getter, not a stored value: each access reads the current uiState, which the
     * polling loops below rely on.
     */
    private val mapState get() = vm(MapViewModel::class.java).uiState.value

    /**
     * The !! throws if no MapView is attached, so this works only while the Map screen is in the
     * view tree.
     */
    private fun mapView(): MapView = find(rule.activity.window.decorView)!!
    /**
     * The search is depth-first. A MapView returns itself, a ViewGroup returns the first hit among
     * its children in order, and any other view gives null.
     */
    private fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    /**
     * Only Marker overlays count as pins; any other overlay on the map is ignored.
     */
    private fun pins() = mapView().overlays.filterIsInstance<Marker>()

    /** Waits until the pins are the view model's chargers and they all pass the check. */
    private fun awaitPins(check: (List<Charger>) -> Boolean) = rule.waitUntil(10_000) {
        // Runs the tasks queued on the main looper before each check, so that state and marker
        // changes posted there are applied.
        ShadowLooper.idleMainLooper()
        val chargers = mapState.chargers
        // The pins must match the chargers by id and in the same order: chargers [a, b] with pins
        // [b, a] keep waiting, and after 10 seconds waitUntil times out and fails the test.
        !mapState.isLoading && chargers.isNotEmpty() && check(chargers) && pins().map { it.id } == chargers.map { it.id }
    }

    /** Taps a pin as a finger would: the map is drawn, then a tap lands on the pin's drawn icon. */
    private fun tapPin(id: String) {
        val map = mapView()
        val pin = pins().first { it.id == id }
        // Centring the map on the pin keeps the pin's pixel point inside the view.
        map.controller.setCenter(pin.position)
        // Drawing into an offscreen bitmap of the view's size updates the map for the new centre
        // before its projection is read.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val point = map.projection.toPixels(pin.position, null)
        val now = SystemClock.uptimeMillis()
        // The tap is an ACTION_UP at the pin's pixel, raised by half the icon's intrinsic height:
        // a 48 px icon puts the tap 24 px above the point.
        val tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x.toFloat(), point.y - pin.icon.intrinsicHeight / 2f, 0)
        // The overlay manager answers true only if an overlay took the tap, so a miss fails here
        // rather than as a later timeout.
        assertTrue(map.overlayManager.onSingleTapConfirmed(tap, map))
    }

    /**
     * On start the Map tab is selected and shows at least ten pins. Tapping Account shows its own
     * screen and removes the Map search field, which comes back when Map is tapped again.
     */
    @Test
    fun startsOnMapWithPinsAndTabBarAndSwitchesTabs() {
        awaitPins { it.size >= 10 }
        listOf("Map", "Trip", "Chargers", "EVs", "Account").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Map").assertIsSelected()
        rule.onNodeWithText("Account").performClick()
        rule.onNodeWithText("Account").assertIsSelected()
        rule.onNodeWithText("PakEV Account").assertExists()
        // The map_search_input tag is the sign that the Map screen is composed.
        rule.onNodeWithTag("map_search_input").assertDoesNotExist()
        rule.onNodeWithText("Map").performClick()
        rule.onNodeWithTag("map_search_input").assertExists()
    }

    /**
     * Typing a city narrows the pins to that city, and the camera then moves until all of them lie
     * inside the map's visible bounding box.
     */
    @Test
    fun searchNarrowsPinsAndBringsThemIntoView() {
        // The starting set must hold a charger outside Karachi; otherwise the narrowed condition
        // below would already hold before any typing.
        awaitPins { chargers -> chargers.any { it.city != "Karachi" } }
        rule.onNodeWithTag("map_search_input").performTextInput("Karachi")
        // More than one pin is required, so the bounding-box check that follows covers a spread of
        // points and not a single one.
        awaitPins { chargers -> chargers.size > 1 && chargers.all { it.city == "Karachi" } }
        // The map, centred on Lahore, moves until every Karachi pin lies in its visible box.
        rule.waitUntil(10_000) {
            // Advancing the looper clock by 100 ms on each poll lets timed map animation steps
            // run; idling without moving time would run only the tasks already due.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            pins().all { mapView().boundingBox.contains(it.position) }
        }
    }

    /**
     * Switches each chip on and then off in turn, and checks the pins against the test's own rule
     * for that chip.
     */
    @Test
    fun eachChipFiltersAsTheViewModelMapsIt() {
        val checks = mapOf<MapFilterChip, (Charger) -> Boolean>(
            MapFilterChip.FREE_NOW to { it.status == "free" },
            MapFilterChip.FAST_ABOVE to { it.speed in setOf("fast", "rapid", "ultra") },
            MapFilterChip.CCS2 to { "CCS2" in it.connectors },
            MapFilterChip.PUBLIC_STATIONS to { !it.isHostCharger },
            MapFilterChip.HOST_CHARGERS to { it.isHostCharger },
        )
        awaitPins { true }
        val all = mapState.chargers
        checks.forEach { (chip, check) ->
            assertTrue(chip.name, all.any { !check(it) })
            rule.onNodeWithText(chip.label).performClick()
            awaitPins { chargers -> chargers.all(check) }
            // Each chip is switched off before the next one, so filters never combine, and the
            // full count must come back.
            rule.onNodeWithText(chip.label).assertIsSelected().performClick()
            awaitPins { it.size == all.size }
        }
    }

    @Test
    fun aChipLoadThatAnswersAfterTheChipIsOffDoesNotReplaceThePins() {
        awaitPins { true }
        val all = mapState.chargers.size
        // A station whose connectors read slowly makes the server answer the CCS2 load only after
        // the unfiltered pins have come from memory.
        val slow = Station("slow", "Test slow", city = "Sialkot", address = "Road", lat = 32.5, lng = 74.5, connectors = slowConnectors, powerKw = 7.0, price = 50.0)
        // Adds the station to the shared server state for this test only.
        server.state.stations += slow
        try {
            rule.onNodeWithText(MapFilterChip.CCS2.label).performClick()
            // Turns the chip off again at once, before the slow CCS2 answer arrives.
            rule.onNodeWithText(MapFilterChip.CCS2.label).performClick()
            // This real-time sleep gives the late answer time to land. Without it, awaitPins could
            // pass on the unfiltered pins before that answer comes back.
            Thread.sleep(1500)
            awaitPins { it.size == all }
        } finally {
            // Removes the station so that later tests sharing the server do not see it.
            server.state.stations -= slow
        }
    }

    /**
     * A simulated fix must reload the pins with a Karachi charger first, fly the camera to the
     * fix, and give the list view model the same latitude.
     */
    @Test
    fun locationFixReloadsByDistanceFliesThereAndReachesTheList() {
        // Before any fix the first pin must be in Lahore, so the change after the fix can be seen.
        awaitPins { it.first().city == "Lahore" }
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 24.86; longitude = 67.01; time = System.currentTimeMillis() }
        // The shadow delivers the fix to the listeners registered with the location service.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        awaitPins { it.first().city == "Karachi" }
        // Waits until the fly-to flag has cleared and the latitude of the map centre is within
        // 0.01 of the fix.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !mapState.shouldFlyToUser && Math.abs(mapView().mapCenter.latitude - 24.86) < 0.01 }
        // ListViewModel is a separate view model; it must hold the fix's latitude to within 1e-9.
        assertEquals(24.86, vm(ListViewModel::class.java).uiState.value.userLat!!, 1e-9)
    }

    /**
     * Tapping pin c-isb-1 shows its name, and tapping the name opens the detail screen, which has
     * the directions button and no Map search field.
     */
    @Test
    fun pinOpensItsChargerDetail() {
        awaitPins { true }
        tapPin("c-isb-1")
        rule.waitText("Blue Area Rapid Hub")
        rule.onNodeWithText("Blue Area Rapid Hub").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("directions_button").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("map_search_input").assertDoesNotExist()
        // onFirst is used because the name can appear on more than one node once the detail is
        // open.
        rule.onAllNodesWithText("Blue Area Rapid Hub").onFirst().assertExists()
    }

    /**
     * Save on a tapped pin turns into Unsave, and the charger then appears under the saved filter
     * of the Chargers tab.
     */
    @Test
    fun savingFromTheMapMarksTheChargerSaved() {
        awaitPins { true }
        val charger = mapState.chargers.first { it.id == "c-khi-1" }
        // Clears the favourite through the repository first, so the Save button shows whatever
        // state the charger was left in.
        runBlocking { app.repository.setFavorite(charger, false) }
        tapPin(charger.id)
        rule.waitText(charger.name)
        rule.onNodeWithContentDescription("Save").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Unsave").fetchSemanticsNodes().isNotEmpty() }
        // The Chargers tab lists it among the saved ones.
        rule.onNodeWithText("Chargers").performClick()
        // Matched as a substring because the saved tab's label continues after the opening
        // bracket.
        rule.onNodeWithText("Saved (", substring = true).performClick().assertIsSelected()
        rule.waitText(charger.name)
    }

    /**
     * Checks the About screen and the trip shortcut, and that Add your charger behaves differently
     * when signed out and signed in.
     */
    @Test
    fun aboutTripAndAddChargerNavigate() {
        awaitPins { true }
        rule.onNodeWithContentDescription("About PakEV").performClick()
        rule.onNodeWithText("Pakistan EV Charging Connector").assertExists()
        // Runs back through the activity's dispatcher on the main thread, so the next tap can find
        // the Map screen's Plan a trip button.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Plan a trip").performClick()
        rule.onNodeWithText("Trip").assertIsSelected()
        rule.onNodeWithText("Map").performClick()
        // Signed out, adding a charger leads to Account with a prompt to sign in.
        rule.onNodeWithContentDescription("Add your charger").performClick()
        rule.onNodeWithText("Account").assertIsSelected()
        rule.onNodeWithText("PakEV Account").assertExists()
        rule.waitText("Sign in to add your charger")
        // Signed in, it opens the form for a new charger.
        runBlocking { app.repository.login("host@pakev.test", "host1234") }
        rule.onNodeWithText("Map").performClick()
        // Waits for the prompt to leave the UI, so that the next tap sees the signed-in state.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Sign in to add your charger").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithContentDescription("Add your charger").performClick()
        rule.waitText("Charger title")
    }

    companion object {
        private lateinit var server: PakEvStubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // One server is started for the whole class, and all its tests share its state.
            server = startStubServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
