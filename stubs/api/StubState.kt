/*
 * Stand-in for the PakEV API server, which can't be had here: its in-memory state. Everything is
 * seeded at start from the JSON files in stubs/api/data (copied to the test class path under
 * pakev-stub/) and lives only as long as the process. The records below are the server's own
 * rows; the views turn them into the app's model classes, which the server sends as JSON.
 */
package com.example.stub

import com.example.data.model.AdminSupportMessage
import com.example.data.model.BookingChargerRef
import com.example.data.model.BookingCost
import com.example.data.model.BookingItem
import com.example.data.model.BookingPayWith
import com.example.data.model.BookingPersonRef
import com.example.data.model.Charger
import com.example.data.model.ChargerHours
import com.example.data.model.ChargerPrice
import com.example.data.model.HostReply
import com.example.data.model.PakEvConstants
import com.example.data.model.PaymentOption
import com.example.data.model.TripOptions
import com.example.data.model.TripPlace
import com.example.data.model.UserProfile
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true; explicitNulls = false }

/** Pakistan time, in which bookings are made and shown. */
val PKT: ZoneOffset = ZoneOffset.ofHours(5)
val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
fun now(): LocalDateTime = LocalDateTime.now(PKT).withSecond(0).withNano(0)
fun stamp(t: LocalDateTime = now()): String = t.format(STAMP)
fun today(): String = LocalDate.now(PKT).toString()

@Serializable
class User(
    val id: String, var name: String, val email: String, var phone: String, val password: String,
    var isHost: Boolean = false, val isAdmin: Boolean = false, val refCode: String = "",
    var referredBy: String? = null, val createdAt: String = stamp(),
)

@Serializable
class Review(
    val id: String, var chargerId: String = "", val author: String, val rating: Int, val comment: String,
    val date: String = today(), var hidden: Boolean = false, var hostReply: HostReply? = null,
)

/** A charger: public ones have no host; a host's wait for approval before they show in search. */
@Serializable
class Station(
    val id: String, var name: String, val kind: String? = null, val hostId: String? = null,
    val city: String, val address: String, val lat: Double, val lng: Double,
    var connectors: List<String>, var powerKw: Double, val pricingMode: String = "per_kwh",
    var price: Double, var solarPrice: Double? = null, var openFrom: String? = null, var openTo: String? = null,
    var status: String = "unknown", var paymentMethods: List<String> = listOf("cash"),
    val operator: String? = null, val source: String? = null, var approval: String = "approved",
    var paused: Boolean = false, var description: String? = null, var amenities: List<String> = emptyList(),
    val createdAt: String = stamp(),
    /** Seed only: moved into [StubState.reviews] at start. */
    val reviews: List<Review> = emptyList(),
) {
    val visible: Boolean get() = approval == "approved" && !paused
    val bookable: Boolean get() = hostId != null && visible
}

@Serializable
class Booking(
    val id: String, val chargerId: String, val driverId: String, val start: String, val hours: Double,
    val paymentMethod: String, var status: String = "pending", var reviewed: Boolean = false,
    val createdAt: String = stamp(),
) {
    val startAt: LocalDateTime get() = LocalDateTime.parse(start, STAMP)
    val endAt: LocalDateTime get() = startAt.plusMinutes((hours * 60).toLong())
}

class Alert(val id: String, val userId: String, val text: String, val chargerId: String, var read: Boolean = false, val date: String = stamp())

@Serializable
class SupportThread(
    val id: String, val name: String? = null, val email: String? = null, val subject: String,
    var status: String = "open", var unread: Boolean = false, val messages: MutableList<AdminSupportMessage>,
)

/** Booking states that hold a slot on the charger. */
val HOLDING = setOf("pending", "confirmed")

class StubState {
    val users: MutableList<User> = load("users.json")
    val stations: MutableList<Station> = load("chargers.json")
    val reviews: MutableList<Review> = stations.flatMap { s -> s.reviews.onEach { it.chargerId = s.id } }.toMutableList()
    val cities: List<TripPlace> = load("cities.json")
    val evs: MutableList<JsonObject> = load("evs.json")
    val blog: MutableList<JsonObject> = load<List<JsonObject>>("blog.json").sortedByDescending { it.text("date") }.toMutableList()
    val trip: TripOptions = load("trip.json")
    val bookings: MutableList<Booking> = load("bookings.json")
    val threads: MutableList<SupportThread> = load("support.json")
    val tokens = mutableMapOf<String, String>()
    /** Pairs of user id and charger id. */
    val watches = mutableSetOf<Pair<String, String>>()
    val alerts = mutableListOf<Alert>()
    private var seq = 100

    fun nextId(prefix: String) = "$prefix-${++seq}"

    fun user(id: String?) = users.find { it.id == id }

    fun profile(u: User) = UserProfile(
        u.id, u.name, u.email, u.phone, u.isHost, u.isAdmin, alerts.count { it.userId == u.id && !it.read },
    )

    fun visibleReviews(s: Station) = reviews.filter { it.chargerId == s.id && !it.hidden }.sortedByDescending { it.date }

    /** Moves a host's charger between free and busy; becoming free alerts everyone watching it. */
    fun setStatus(s: Station, status: String) {
        if (status == "free" && s.status != "free") {
            watches.filter { it.second == s.id }.forEach { (userId, _) ->
                alerts += Alert(nextId("a"), userId, "${s.name} in ${s.city} is free now.", s.id)
            }
        }
        s.status = status
    }

    fun charger(s: Station, lat: Double? = null, lng: Double? = null): Charger {
        val shown = reviews.filter { it.chargerId == s.id && !it.hidden }
        val per = if (s.pricingMode == "per_hour") "hour" else "kWh"
        val labels = PakEvConstants.PAYMENT_METHODS.toMap()
        return Charger(
            id = s.id, name = s.name, title = s.name, type = if (s.hostId == null) "public" else "host", kind = s.kind,
            city = s.city, address = s.address, lat = s.lat, lng = s.lng,
            distanceKm = if (lat != null && lng != null) round1(km(lat, lng, s.lat, s.lng)) else null,
            connectors = s.connectors, powerKw = s.powerKw, speed = speedOf(s.powerKw),
            price = ChargerPrice(s.price, "PKR", per), solarPrice = s.solarPrice?.let { ChargerPrice(it, "PKR", "kWh") },
            hours = if (s.openFrom == null || s.openTo == null) ChargerHours(true, text = "Open 24 hours")
            else ChargerHours(false, s.openFrom, s.openTo, "${s.openFrom} – ${s.openTo}"),
            openFrom = s.openFrom, openTo = s.openTo,
            status = if (s.approval != "approved") s.approval else s.status, bookable = s.bookable,
            paymentOptions = s.paymentMethods.map { PaymentOption(it, labels[it] ?: it) }, paymentMethods = s.paymentMethods,
            operator = s.operator, source = s.source,
            rating = if (shown.isEmpty()) null else round1(shown.map { it.rating }.average()), reviewCount = shown.size,
            directionsUrl = "https://www.google.com/maps/dir/?api=1&destination=${s.lat},${s.lng}",
            isAvailable = s.status == "free", paused = s.paused, approved = s.approval == "approved",
            approvalStatus = s.approval, description = s.description, amenities = s.amenities,
        )
    }

    /** The energy a booking should deliver: the charger's power, capped at 22 kW, for its hours. */
    fun kwh(b: Booking, s: Station) = minOf(s.powerKw, 22.0) * b.hours

    fun amount(b: Booking, s: Station): Long =
        (if (s.pricingMode == "per_hour") s.price * b.hours else s.price * kwh(b, s)).roundToLong()

    fun fee(amount: Long) = (amount * 0.1).roundToLong()

    fun actions(b: Booking, asHost: Boolean): List<String> = when {
        asHost && b.status == "pending" -> listOf("confirm", "decline")
        asHost && b.status == "confirmed" -> listOf("complete")
        !asHost && b.status in HOLDING -> listOf("cancel")
        else -> emptyList()
    }

    fun bookingItem(b: Booking, asHost: Boolean): BookingItem {
        val s = stations.first { it.id == b.chargerId }
        val host = user(s.hostId)
        val driver = user(b.driverId)
        val amount = amount(b, s)
        return BookingItem(
            id = b.id, status = b.status, startAt = stamp(b.startAt), endAt = stamp(b.endAt),
            estKwh = round1(kwh(b, s)), estimatedCost = BookingCost(amount.toDouble()),
            payWith = BookingPayWith(b.paymentMethod, PakEvConstants.PAYMENT_METHODS.toMap()[b.paymentMethod] ?: b.paymentMethod),
            paymentStatus = if (b.status == "completed") "paid" else "unpaid",
            charger = BookingChargerRef(s.id, s.name, s.city, s.address),
            host = host?.let { BookingPersonRef(it.name, it.phone) },
            driver = driver?.let { BookingPersonRef(it.name, it.phone) },
            hostEarns = if (asHost) JsonPrimitive(amount - fee(amount)) else null,
            actions = actions(b, asHost), canCancel = !asHost && b.status in HOLDING,
            canReview = !asHost && b.status == "completed" && !b.reviewed,
        )
    }

    private inline fun <reified T> load(name: String): T {
        val text = StubState::class.java.getResourceAsStream("/pakev-stub/$name")?.use { it.readBytes().decodeToString() }
            ?: error("Seed file pakev-stub/$name is not on the class path")
        return json.decodeFromString(text)
    }
}

fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.content.orEmpty()

fun speedOf(kw: Double) = when {
    kw >= 150 -> "ultra"
    kw >= 50 -> "rapid"
    kw >= 22 -> "fast"
    else -> "slow"
}

fun round1(v: Double) = Math.round(v * 10) / 10.0

/** Great-circle distance in km. */
fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}
