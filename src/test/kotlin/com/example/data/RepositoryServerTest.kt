/*
 * Checks the repository's API calls end to end against PakEvStubServer, which the class starts
 * once, using its driver, host and admin accounts. A test that acts as two users in turn, for a
 * booking, a watch, a charger or admin rights, switches between them with signIn, which logs out
 * first. ok asserts a Success and unwraps its data, while error only casts, so an unexpected
 * Success fails there with a cast error.
 */
package com.example.data

import androidx.test.core.app.ApplicationProvider
import com.example.PakEvApplication
import com.example.data.model.CreateBookingRequest
import com.example.data.model.PatchChargerRequest
import com.example.data.remote.ApiResult
import com.example.startStubServer
import com.example.stub.PakEvStubServer
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data jobs through the repository as PakEvApplication builds it, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepositoryServerTest {
    private val repository = ApplicationProvider.getApplicationContext<PakEvApplication>().repository

    /**
     * The message carries the whole result, so a failure shows what the server answered.
     */
    private fun <T> ok(result: ApiResult<T>): T {
        assertTrue("expected success, got $result", result is ApiResult.Success)
        return (result as ApiResult.Success).data
    }

    private fun error(result: ApiResult<*>) = result as ApiResult.Error

    /**
     * Logging out first drops the previous user's token, so each step acts only as the user named.
     */
    private suspend fun signIn(email: String, password: String) {
        repository.logout()
        ok(repository.login(email, password))
    }

    @Test
    fun signUpThenGetMe() = runBlocking {
        // The phone number contains a space and BILAL7 is passed as the invite code; sign-up must
        // still succeed and store a token.
        ok(repository.signUp("Zara Ali", "zara@example.pk", "0300 1112233", "secret1234", "BILAL7"))
        assertTrue(repository.hasToken())
        val me = ok(repository.getMe())
        assertEquals("Zara Ali" to "zara@example.pk", me.name to me.email)
        // updateMe is given a new name and null as its second argument, and returns the updated
        // user.
        assertEquals("Zara A.", ok(repository.updateMe("Zara A.", null)).name)

        repository.logout()
        // Signing up again with the same email must fail with a message on the email field and
        // leave no token stored.
        val taken = error(repository.signUp("Zara", "zara@example.pk", "03001112233", "secret1234", null))
        assertTrue(taken.fieldErrors.getValue("email").isNotEmpty())
        assertFalse(repository.hasToken())
    }

    @Test
    fun wrongPasswordGivesTheServersMessageAndNoSessionExpiry() = runBlocking {
        val wrong = error(repository.login("driver@pakev.test", "not-it"))
        assertEquals("Incorrect email or password.", wrong.message)
        // The wrong password must get a 4xx other than 401, as the test's name ties a 401 to
        // session expiry.
        assertTrue(wrong.statusCode in 400..499 && wrong.statusCode != 401)
        ok(repository.login("driver@pakev.test", "driver123"))
        assertEquals("Bilal Ahmed", ok(repository.getMe()).name)
    }

    @Test
    fun chargersAreFilteredSortedAndPaged() = runBlocking {
        // Islamabad has three matches in all; sorting by power with limit 2 returns the first two,
        // and total still counts 3.
        val first = ok(repository.getChargers(city = "Islamabad", sort = "power", limit = 2))
        assertEquals(3, first.total)
        assertEquals(listOf("c-isb-1", "c-isb-2"), first.data.map { it.id })
        // Offset 2 skips those two and returns the third.
        val second = ok(repository.getChargers(city = "Islamabad", sort = "power", limit = 2, offset = 2))
        assertEquals(listOf("h-isb-1"), second.data.map { it.id })
        // The bookable filter leaves only the host charger h-isb-1.
        assertEquals(listOf("h-isb-1"), ok(repository.getChargers(city = "Islamabad", bookable = true, limit = 25)).data.map { it.id })

        // speed takes a comma-separated list; the !! below relies on each result carrying
        // distanceKm when lat and lng are given.
        val near = ok(repository.getChargers(lat = 31.5204, lng = 74.3587, speed = "rapid,ultra", connector = "CCS2", sort = "distance", limit = 60))
        val km = near.data.map { it.distanceKm!! }
        assertEquals("c-lhr-1", near.data.first().id)
        // The distances must already be in ascending order.
        assertEquals(km.sorted(), km)
        assertTrue(near.data.all { it.speed in setOf("rapid", "ultra") && "CCS2" in it.connectors })
    }

    @Test
    fun bookingIsListedForDriverAndHostAndConfirmedByHost() = runBlocking {
        // Tomorrow at the +05:00 offset, so the date is the same whatever zone the test machine
        // uses.
        val date = LocalDate.now(ZoneOffset.ofHours(5)).plusDays(1).toString()
        signIn("driver@pakev.test", "driver123")
        val booking = ok(repository.createBooking(CreateBookingRequest("h-lhr-1", date, "10:00", 2.0, "jazzcash")))
        assertEquals("pending", booking.status)
        assertTrue(ok(repository.getChargerSlots("h-lhr-1")).any { it.startAt == "$date 10:00" })
        // A booking at 11:00 on the same charger and date overlaps the 10:00 one and is refused
        // with an error on the time field.
        val overlap = error(repository.createBooking(CreateBookingRequest("h-lhr-1", date, "11:00", 1.0, "cash")))
        assertTrue("time" in overlap.fieldErrors)
        // While the booking is pending, cancel is the only action the driver has.
        assertEquals(listOf("cancel"), ok(repository.getMyBookings()).single { it.id == booking.id }.actions)

        signIn("host@pakev.test", "host1234")
        // asHost lists the bookings on the host's own chargers, including the driver's new one.
        val hosted = ok(repository.getMyBookings(asHost = true)).single { it.id == booking.id }
        assertEquals(listOf("confirm", "decline"), hosted.actions)
        ok(repository.updateBookingAction(booking.id, "confirm"))
        val confirmed = ok(repository.getMyBookings(asHost = true)).single { it.id == booking.id }
        // After confirm the status is confirmed and complete is the only action left.
        assertEquals("confirmed" to listOf("complete"), confirmed.status to confirmed.actions)
    }

    @Test
    fun watcherIsAlertedWhenTheHostFreesTheCharger() = runBlocking {
        signIn("driver@pakev.test", "driver123")
        ok(repository.watchCharger("h-lhr-2"))
        assertTrue(ok(repository.getMyWatches()).any { it.resolvedChargerId == "h-lhr-2" })

        signIn("host@pakev.test", "host1234")
        // The host marking the watched charger available must create an alert for the driver who
        // watches it.
        ok(repository.updateMyCharger("h-lhr-2", PatchChargerRequest(isAvailable = true)))

        signIn("driver@pakev.test", "driver123")
        // getMe reports the unread count; markAlertsRead brings it back to 0.
        assertEquals(1, ok(repository.getMe()).unreadAlerts)
        assertEquals("h-lhr-2", ok(repository.getAlerts()).single().chargerId)
        ok(repository.markAlertsRead())
        assertEquals(0, ok(repository.getMe()).unreadAlerts)
    }

    @Test
    fun tripOptionsAndAPlannedTripWithAStop() = runBlocking {
        val options = ok(repository.tripOptions())
        assertTrue(options.places.map { it.name }.containsAll(listOf("Lahore", "Islamabad")))
        // Planning Lahore to Islamabad with the first car offered, and 80 passed as the last
        // argument, must give exactly one stop.
        val plan = ok(repository.planTrip("Lahore", "Islamabad", options.cars.first().id, 80))
        val stop = plan.stops.single()
        assertEquals("c-jlm-1", stop.charger.id)
        // The stop must lie inside the route, and the charge level must be higher on leaving it
        // than on arriving.
        assertTrue(stop.atKm in 1 until plan.totalKm && stop.arrivePct < stop.leavePct)
        assertTrue(plan.arrivePct > 10)
        assertNull(plan.gap)
        // The route line starts at the same Lahore coordinates that the distance search above
        // uses.
        assertEquals(listOf(31.5204, 74.3587), plan.line.first())
    }

    @Test
    fun adminOverviewAndApprovalAreForAdminsOnly() = runBlocking {
        signIn("driver@pakev.test", "driver123")
        // A driver gets 404 from the admin overview and keeps the session.
        assertEquals(404, error(repository.adminOverview()).statusCode)
        assertTrue(repository.hasToken())

        signIn("admin@pakev.test", "admin1234")
        // The server starts with exactly one charger pending, h-khi-1.
        assertEquals(1, ok(repository.adminOverview()).chargers.pending)
        assertEquals(listOf("h-khi-1"), ok(repository.adminChargers(status = "pending")).map { it.id })
        // Approving it empties the pending list and brings the overview's pending count to 0.
        ok(repository.adminAction("chargers", "h-khi-1", "approve"))
        assertTrue(ok(repository.adminChargers(status = "pending")).isEmpty())
        assertEquals(0, ok(repository.adminOverview()).chargers.pending)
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
