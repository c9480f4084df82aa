/*
 * Stand-in for the PakEV API server, which can't be had here: a small working server on the JDK's
 * own HttpServer that answers the app's API (PakEvApiService) under /api/v1/ from the in-memory
 * state in StubState.kt. Tests start it in-process with PakEvStubServer.start(0) and point the
 * client at its baseUrl through the pakev.api.url system property; main runs it alone. Items come
 * back as {"data": …}, paged lists as {"total", "limit", "offset", "data"}, and errors as the
 * envelope {"error": {"status", "message", "fields"}}. 401 means only a missing or unknown token.
 */
package com.example.stub

import com.example.data.model.AdminActionRequest
import com.example.data.model.AdminBooking
import com.example.data.model.AdminBookingStats
import com.example.data.model.AdminCharger
import com.example.data.model.AdminChargerRef
import com.example.data.model.AdminChargerStats
import com.example.data.model.AdminOverview
import com.example.data.model.AdminPerson
import com.example.data.model.AdminReplyRequest
import com.example.data.model.AdminReview
import com.example.data.model.AdminReviewStats
import com.example.data.model.AdminStatusRequest
import com.example.data.model.AdminSupportItem
import com.example.data.model.AdminSupportMessage
import com.example.data.model.AdminSupportStats
import com.example.data.model.AdminSupportThread
import com.example.data.model.AdminUser
import com.example.data.model.AdminUserStats
import com.example.data.model.AdminWeek
import com.example.data.model.AlertItem
import com.example.data.model.AuthData
import com.example.data.model.BookedSlot
import com.example.data.model.BookingActionRequest
import com.example.data.model.ChargerReview
import com.example.data.model.ChargersResponse
import com.example.data.model.CityInfo
import com.example.data.model.CreateBookingRequest
import com.example.data.model.CreateChargerRequest
import com.example.data.model.CreateReviewRequest
import com.example.data.model.HostReply
import com.example.data.model.HostReviewItem
import com.example.data.model.LoginRequest
import com.example.data.model.PakEvConstants
import com.example.data.model.PatchChargerRequest
import com.example.data.model.ReplyReviewRequest
import com.example.data.model.SignUpRequest
import com.example.data.model.TripEnd
import com.example.data.model.TripGap
import com.example.data.model.TripPlan
import com.example.data.model.TripStop
import com.example.data.model.TripStopCharger
import com.example.data.model.UpdateProfileRequest
import com.example.data.model.WatchEntry
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class PakEvStubServer private constructor(private val http: HttpServer, val state: StubState) {
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/api/v1/"

    fun stop() = http.stop(0)

    companion object {
        /** Starts a freshly seeded server on [port] (0 picks a free one) of the loopback address. */
        fun start(port: Int = 0): PakEvStubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val server = PakEvStubServer(http, StubState())
            val api = StubApi(server.state)
            // No executor: requests are served one at a time, so the state needs no locking.
            http.createContext("/api/v1/") { api.handle(it) }
            http.start()
            return server
        }
    }
}

/** Runs the stand-in alone: the first argument is the port (default 8080). */
fun main(args: Array<String>) {
    val server = PakEvStubServer.start(args.firstOrNull()?.toInt() ?: 8080)
    println("PakEV API stand-in on ${server.baseUrl} (point the app at it with -Dpakev.api.url=${server.baseUrl})")
    Thread.currentThread().join()
}

class ApiError(val status: Int, override val message: String, val fields: Map<String, List<String>> = emptyMap()) :
    RuntimeException(message)

class Reply(val status: Int, val body: JsonElement?)

private class Call(ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: List<String> = ex.requestURI.path.removePrefix("/api/v1").trim('/').split('/')
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2).map { p -> URLDecoder.decode(p, Charsets.UTF_8) }
        k to v
    }.filterValues { it.isNotBlank() }
    val token: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    val body: String = ex.requestBody.readBytes().decodeToString()

    fun on(m: String, pattern: String): Boolean {
        val parts = pattern.split('/')
        return method == m && parts.size == path.size && parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
    }

    inline fun <reified T> read(): T = try {
        json.decodeFromString<T>(body)
    } catch (e: Exception) {
        throw ApiError(400, "The request body is not valid.")
    }
}

/** Collects field errors; [done] throws them as one 422 envelope. */
private class Checks {
    val fields = linkedMapOf<String, MutableList<String>>()

    fun check(ok: Boolean, field: String, message: String) {
        if (!ok) fields.getOrPut(field) { mutableListOf() } += message
    }

    fun done() {
        if (fields.isEmpty()) return
        val only = fields.values.singleOrNull()?.singleOrNull()
        throw ApiError(422, only ?: "Please fix the highlighted fields.", fields)
    }
}

private fun validate(block: Checks.() -> Unit) = Checks().apply(block).done()

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val PHONE = Regex("^(\\+92|0092|0)3\\d{9}$")
private val HHMM = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
private val LATLNG = Regex("^\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*$")
private val BOOKING_METHODS = PakEvConstants.BOOKING_PAYMENT_METHODS.map { it.first }

private fun cleanPhone(p: String) = p.filter { it.isDigit() || it == '+' }

private class StubApi(private val s: StubState) {

    fun handle(ex: HttpExchange) {
        val reply = try {
            route(Call(ex))
        } catch (e: ApiError) {
            Reply(e.status, buildJsonObject {
                put("error", buildJsonObject {
                    put("status", e.status)
                    put("message", e.message)
                    put("fields", json.encodeToJsonElement(e.fields))
                })
            })
        } catch (e: Exception) {
            Reply(500, buildJsonObject { put("error", buildJsonObject { put("message", "Server error: ${e.message}") }) })
        }
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        val bytes = reply.body?.toString()?.toByteArray()
        if (bytes == null) {
            ex.sendResponseHeaders(204, -1)
        } else {
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        ex.close()
    }

    private fun route(c: Call): Reply {
        val p = c.path
        return when {
            c.on("POST", "auth/signup") -> signUp(c)
            c.on("POST", "auth/login") -> login(c)
            c.on("POST", "auth/logout") -> none().also { c.token?.let { s.tokens.remove(it) } }
            c.on("GET", "chargers") -> chargers(c.query)
            c.on("GET", "chargers/*") -> chargerDetail(c, p[1])
            c.on("GET", "chargers/*/slots") -> slots(p[1])
            c.on("POST", "chargers/*/watch") -> none().also { s.watches += user(c).id to station(p[1]).id }
            c.on("DELETE", "chargers/*/watch") -> none().also { s.watches -= user(c).id to p[1] }
            c.on("GET", "cities") -> data(json.encodeToJsonElement(cities()))
            c.on("GET", "blog") -> paged(blogList(c.query), c.query, 20)
            c.on("GET", "blog/*") -> data(s.blog.find { it.text("slug") == p[1] } ?: throw ApiError(404, "Article not found."))
            c.on("GET", "evs") -> paged(evList(c.query), c.query, 20)
            c.on("GET", "evs/*") -> data(s.evs.find { it.text("slug") == p[1] } ?: throw ApiError(404, "EV not found."))
            c.on("GET", "plan") -> if (c.query.isEmpty()) data(json.encodeToJsonElement(s.trip)) else data(json.encodeToJsonElement(plan(c.query)))
            c.on("GET", "me") -> data(json.encodeToJsonElement(s.profile(user(c))))
            c.on("PATCH", "me") -> updateMe(c)
            c.on("GET", "me/bookings") -> myBookings(c)
            c.on("GET", "me/chargers") -> user(c).let { u -> data(json.encodeToJsonElement(s.stations.filter { it.hostId == u.id }.map { s.charger(it) })) }
            c.on("POST", "me/chargers") -> createCharger(c)
            c.on("PATCH", "me/chargers/*") -> patchCharger(c, p[2])
            c.on("GET", "me/watches") -> watches(user(c))
            c.on("GET", "me/alerts") -> user(c).let { u ->
                data(json.encodeToJsonElement(s.alerts.filter { it.userId == u.id }.reversed().map { AlertItem(it.id, it.text, it.chargerId, it.read, it.date) }))
            }
            c.on("POST", "me/alerts/read") -> user(c).let { u -> s.alerts.filter { it.userId == u.id }.forEach { it.read = true }; none() }
            c.on("GET", "me/reviews") -> myReviews(user(c))
            c.on("POST", "bookings") -> createBooking(c)
            c.on("PATCH", "bookings/*") -> bookingAction(c, p[1])
            c.on("POST", "reviews") -> createReview(c)
            c.on("POST", "reviews/*/reply") -> reply(c, p[1])
            c.on("GET", "admin") -> admin(c).let { data(json.encodeToJsonElement(overview())) }
            c.on("GET", "admin/support/*") -> admin(c).let { thread(p[2]).also { it.unread = false }.let { data(threadView(it)) } }
            c.on("POST", "admin/support/*") -> supportReply(c, p[2])
            c.on("PATCH", "admin/support/*") -> supportStatus(c, p[2])
            c.on("GET", "admin/*") -> adminList(c, p[1])
            c.on("PATCH", "admin/*/*") -> adminAction(c, p[1], p[2])
            else -> throw ApiError(404, "No such endpoint: ${c.method} /${p.joinToString("/")}")
        }
    }

    // ── helpers ──

    private fun data(v: JsonElement, status: Int = 200) = Reply(status, buildJsonObject { put("data", v) })
    private fun none() = Reply(204, null)

    private fun paged(items: List<JsonElement>, q: Map<String, String>, defaultLimit: Int): Reply {
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: defaultLimit
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        return Reply(200, buildJsonObject {
            put("total", items.size)
            put("limit", limit)
            put("offset", offset)
            put("data", JsonArray(items.drop(offset).take(limit)))
        })
    }

    private fun user(c: Call): User =
        c.token?.let { s.tokens[it] }?.let { s.user(it) } ?: throw ApiError(401, "Please sign in again.")

    private fun admin(c: Call): User = user(c).also { if (!it.isAdmin) throw ApiError(404, "Only admins can do that.") }

    private fun station(id: String) = s.stations.find { it.id == id } ?: throw ApiError(404, "Charger not found.")
    private fun thread(id: String) = s.threads.find { it.id == id } ?: throw ApiError(404, "Conversation not found.")
    private fun shortName(name: String) = name.trim().split(Regex("\\s+")).let { w ->
        if (w.size > 1) "${w[0]} ${w[1].first()}." else w[0]
    }

    // ── auth and profile ──

    private fun session(u: User, status: Int = 200): Reply {
        val token = UUID.randomUUID().toString()
        s.tokens[token] = u.id
        val expires = now().plusDays(30).atOffset(PKT).toString()
        return data(json.encodeToJsonElement(AuthData(token, expires, u.id)), status)
    }

    private fun signUp(c: Call): Reply {
        val r = c.read<SignUpRequest>()
        val email = r.email.trim().lowercase()
        val ref = r.ref?.trim()?.takeIf { it.isNotEmpty() }
        val referrer = ref?.let { code -> s.users.find { it.refCode.equals(code, true) } }
        validate {
            check(r.name.trim().length >= 2, "name", "Enter your full name.")
            check(EMAIL.matches(email), "email", "Enter a valid email address.")
            check(s.users.none { it.email == email }, "email", "This email is already registered. Sign in instead.")
            check(PHONE.matches(cleanPhone(r.phone)), "phone", "Enter a mobile number like 03001234567.")
            check(r.password.length >= 10, "password", "Use at least 10 characters.")
            check(ref == null || referrer != null, "ref", "This invite code is not valid.")
        }
        val id = s.nextId("u")
        val code = r.name.filter { it.isLetter() }.take(6).uppercase() + id.substringAfter('-')
        val u = User(id, r.name.trim(), email, cleanPhone(r.phone), r.password, refCode = code, referredBy = referrer?.id)
        s.users += u
        return session(u, 201)
    }

    private fun login(c: Call): Reply {
        val r = c.read<LoginRequest>()
        val u = s.users.find { it.email.equals(r.email.trim(), true) }
        if (u == null || u.password != r.password) {
            throw ApiError(400, "Incorrect email or password.", mapOf("password" to listOf("Incorrect email or password.")))
        }
        return session(u)
    }

    private fun updateMe(c: Call): Reply {
        val u = user(c)
        val r = c.read<UpdateProfileRequest>()
        validate {
            check(r.name?.let { it.trim().length >= 2 } ?: true, "name", "Enter your full name.")
            check(r.phone?.let { PHONE.matches(cleanPhone(it)) } ?: true, "phone", "Enter a mobile number like 03001234567.")
        }
        r.name?.let { u.name = it.trim() }
        r.phone?.let { u.phone = cleanPhone(it) }
        return data(json.encodeToJsonElement(s.profile(u)))
    }

    // ── chargers ──

    private fun chargers(q: Map<String, String>): Reply {
        val lat = q["lat"]?.toDoubleOrNull()
        val lng = q["lng"]?.toDoubleOrNull()
        val speeds = q["speed"]?.lowercase()?.split(',')?.map { it.trim() }
        val list = s.stations.filter { it.visible }.map { s.charger(it, lat, lng) }.filter { ch ->
            (q["q"]?.let { t -> listOf(ch.name, ch.address, ch.city, ch.operator.orEmpty()).any { it.contains(t, true) } } ?: true) &&
                (q["city"]?.let { ch.city.equals(it, true) } ?: true) &&
                (q["type"]?.let { ch.effectiveType.equals(it, true) || ch.type.equals(it, true) } ?: true) &&
                (speeds?.let { ch.speed in it } ?: true) &&
                (q["connector"]?.let { k -> ch.connectors.any { it.equals(k, true) } } ?: true) &&
                (q["minKw"]?.toDoubleOrNull()?.let { (ch.powerKw ?: 0.0) >= it } ?: true) &&
                (q["status"]?.let { ch.status.equals(it, true) } ?: true) &&
                (q["bookable"]?.toBooleanStrictOrNull()?.let { ch.bookable == it } ?: true) &&
                (q["radiusKm"]?.toDoubleOrNull()?.let { r -> (ch.distanceKm ?: 0.0) <= r } ?: true)
        }
        val sorted = when (q["sort"]) {
            "distance" -> list.sortedBy { it.distanceKm ?: Double.MAX_VALUE }
            "price" -> list.sortedBy { it.price?.amount ?: Double.MAX_VALUE }
            "rating" -> list.sortedByDescending { it.rating ?: 0.0 }
            "power" -> list.sortedByDescending { it.powerKw ?: 0.0 }
            else -> list
        }
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        return Reply(200, json.encodeToJsonElement(ChargersResponse(sorted.size, limit, offset, sorted.drop(offset).take(limit))))
    }

    private fun chargerDetail(c: Call, id: String): Reply {
        val st = station(id)
        val viewer = c.token?.let { s.tokens[it] }?.let { s.user(it) }
        if (!st.visible && viewer?.id != st.hostId && viewer?.isAdmin != true) throw ApiError(404, "Charger not found.")
        val host = s.user(st.hostId)
        val reviews = s.visibleReviews(st).map { ChargerReview(it.id, it.rating, it.comment, it.author, it.date, it.hostReply) }
        val extra = buildJsonObject {
            host?.let {
                put("hostName", it.name)
                put("hostSinceYear", it.createdAt.take(4).toInt())
            }
            put("reviews", json.encodeToJsonElement(reviews))
        }
        return data(JsonObject(json.encodeToJsonElement(s.charger(st)).jsonObject + extra))
    }

    private fun slots(id: String): Reply {
        val st = station(id)
        val upcoming = s.bookings.filter { it.chargerId == st.id && it.status in HOLDING && it.endAt.isAfter(now()) }
        return data(json.encodeToJsonElement(upcoming.sortedBy { it.startAt }.map { BookedSlot(stamp(it.startAt), stamp(it.endAt)) }))
    }

    private fun cities(): List<CityInfo> = s.cities
        .map { city -> CityInfo(city.name, s.stations.count { it.visible && it.city.equals(city.name, true) }, city.lat, city.lng) }
        .sortedByDescending { it.chargers }

    private fun watches(u: User): Reply {
        val list = s.watches.filter { it.first == u.id }.mapNotNull { (_, id) -> s.stations.find { it.id == id } }.map {
            WatchEntry(it.id, it.id, it.name, it.city, it.address, it.status, it.powerKw, speedOf(it.powerKw), s.charger(it))
        }
        return data(json.encodeToJsonElement(list))
    }

    // ── host ──

    private fun createCharger(c: Call): Reply {
        val u = user(c)
        val r = c.read<CreateChargerRequest>()
        validate {
            check(r.title.trim().length >= 3, "title", "Give your charger a name.")
            check(r.address.trim().length >= 5, "address", "Enter the full address.")
            check(r.lat in 23.5..37.1 && r.lng in 60.8..77.9, "address", "Pick the charger's place on the map.")
            check(r.city.isNotBlank(), "city", "Pick a city.")
            check(r.kind in listOf("home", "business"), "kind", "Choose home or business.")
            check(r.connectors.isNotEmpty(), "connectors", "Pick at least one connector.")
            check(r.powerKw > 0 && r.powerKw <= 400, "powerKw", "Enter the charger's power in kW.")
            check(r.pricingMode in listOf("per_kwh", "per_hour"), "pricingMode", "Choose per kWh or per hour.")
            check(r.price > 0, "price", "Enter a price.")
            check(r.paymentMethods.isNotEmpty(), "paymentMethods", "Pick at least one payment method.")
            check(HHMM.matches(r.openFrom) && HHMM.matches(r.openTo), "openFrom", "Enter opening hours as HH:mm.")
        }
        val st = Station(
            s.nextId("h"), r.title.trim(), r.kind, u.id, r.city.trim(), r.address.trim(), r.lat, r.lng, r.connectors, r.powerKw,
            r.pricingMode, r.price, r.solarPrice, r.openFrom, r.openTo, "free", r.paymentMethods, approval = "pending",
            amenities = r.amenities,
        )
        s.stations += st
        u.isHost = true
        return data(json.encodeToJsonElement(s.charger(st)), 201)
    }

    private fun patchCharger(c: Call, id: String): Reply {
        val u = user(c)
        val st = station(id)
        if (st.hostId != u.id) throw ApiError(403, "This isn't your charger.")
        val r = c.read<PatchChargerRequest>()
        validate {
            check(r.title?.let { it.trim().length >= 3 } ?: true, "title", "Give your charger a name.")
            check((r.price ?: 1.0) > 0, "price", "Enter a price.")
            check((r.powerKw ?: 1.0) > 0, "powerKw", "Enter the charger's power in kW.")
            check(r.connectors?.isNotEmpty() ?: true, "connectors", "Pick at least one connector.")
            check(listOfNotNull(r.openFrom, r.openTo).all { HHMM.matches(it) }, "openFrom", "Enter opening hours as HH:mm.")
        }
        r.title?.let { st.name = it.trim() }
        r.price?.let { st.price = it }
        r.solarPrice?.let { st.solarPrice = it }
        r.openFrom?.let { st.openFrom = it }
        r.openTo?.let { st.openTo = it }
        r.connectors?.let { st.connectors = it }
        r.powerKw?.let { st.powerKw = it }
        r.paymentMethods?.let { st.paymentMethods = it }
        r.description?.let { st.description = it }
        r.amenities?.let { st.amenities = it }
        r.paused?.let { st.paused = it }
        r.isAvailable?.let { s.setStatus(st, if (it) "free" else "busy") }
        return none()
    }

    private fun myReviews(u: User): Reply {
        val mine = s.stations.filter { it.hostId == u.id }.associateBy { it.id }
        val list = s.reviews.filter { it.chargerId in mine && !it.hidden }.sortedByDescending { it.date }.map {
            HostReviewItem(it.id, it.rating, it.comment, it.author, mine.getValue(it.chargerId).name, it.chargerId, it.date, it.hostReply)
        }
        return data(json.encodeToJsonElement(list))
    }

    private fun reply(c: Call, id: String): Reply {
        val u = user(c)
        val review = s.reviews.find { it.id == id } ?: throw ApiError(404, "Review not found.")
        if (station(review.chargerId).hostId != u.id) throw ApiError(403, "Only the charger's host can reply.")
        val text = c.read<ReplyReviewRequest>().reply.trim()
        validate { check(text.length in 1..1000, "reply", "Write a reply of up to 1000 characters.") }
        review.hostReply = HostReply(text, today())
        return none()
    }

    // ── bookings and reviews ──

    private fun myBookings(c: Call): Reply {
        val u = user(c)
        val asHost = c.query["as"] == "host"
        val list = s.bookings.filter { b ->
            if (asHost) s.stations.any { it.id == b.chargerId && it.hostId == u.id } else b.driverId == u.id
        }.sortedByDescending { it.startAt }
        return data(json.encodeToJsonElement(list.map { s.bookingItem(it, asHost) }))
    }

    private fun createBooking(c: Call): Reply {
        val u = user(c)
        val r = c.read<CreateBookingRequest>()
        val st = station(r.chargerId)
        if (!st.bookable) throw ApiError(409, "This charger can't be booked.")
        if (st.hostId == u.id) throw ApiError(409, "You can't book your own charger.")
        val date = runCatching { LocalDate.parse(r.date) }.getOrNull()
        val time = runCatching { LocalTime.parse(r.time) }.getOrNull()
        val start = if (date != null && time != null) date.atTime(time) else null
        val end = start?.plusMinutes((r.hours * 60).toLong())
        val method = r.paymentMethod.lowercase()
        validate {
            check(date != null, "date", "Pick a date.")
            check(date == null || !date.isAfter(LocalDate.now(PKT).plusDays(30)), "date", "Book at most 30 days ahead.")
            check(time != null && time.minute % 30 == 0 && time in LocalTime.of(6, 0)..LocalTime.of(22, 30), "time",
                "Pick a start time between 06:00 and 22:30.")
            check(start == null || start.isAfter(now()), "time", "That time has already passed.")
            check(r.hours in 0.5..12.0 && (r.hours * 2) % 1.0 == 0.0, "hours", "Book from half an hour to 12 hours.")
            val from = st.openFrom?.let(LocalTime::parse)
            val to = st.openTo?.let(LocalTime::parse)
            check(start == null || end == null || from == null || to == null ||
                (start.toLocalTime() >= from && end.toLocalDate() == start.toLocalDate() && end.toLocalTime() <= to),
                "time", "This charger is open ${st.openFrom} – ${st.openTo}.")
            check(method in BOOKING_METHODS && method in st.paymentMethods, "paymentMethod", "This host doesn't take that payment method.")
        }
        s.bookings.find { it.chargerId == st.id && it.status in HOLDING && it.startAt < end!! && start!! < it.endAt }?.let {
            val taken = "Already booked from ${stamp(it.startAt)} to ${stamp(it.endAt).takeLast(5)}."
            throw ApiError(409, taken, mapOf("time" to listOf(taken)))
        }
        val b = Booking(s.nextId("b"), st.id, u.id, stamp(start!!), r.hours, method)
        s.bookings += b
        return data(json.encodeToJsonElement(s.bookingItem(b, false)), 201)
    }

    private fun bookingAction(c: Call, id: String): Reply {
        val u = user(c)
        val b = s.bookings.find { it.id == id } ?: throw ApiError(404, "Booking not found.")
        val asHost = station(b.chargerId).hostId == u.id
        if (!asHost && b.driverId != u.id) throw ApiError(403, "This isn't your booking.")
        val action = c.read<BookingActionRequest>().action.lowercase()
        if (action !in s.actions(b, asHost)) throw ApiError(409, "This booking can't be changed that way now.")
        b.status = mapOf("confirm" to "confirmed", "decline" to "declined", "cancel" to "cancelled", "complete" to "completed").getValue(action)
        return none()
    }

    private fun createReview(c: Call): Reply {
        val u = user(c)
        val r = c.read<CreateReviewRequest>()
        val b = s.bookings.find { it.id == r.bookingId && it.driverId == u.id } ?: throw ApiError(404, "Booking not found.")
        if (b.status != "completed" || b.reviewed) throw ApiError(409, "This booking can't be reviewed.")
        validate {
            check(r.rating in 1..5, "rating", "Pick one to five stars.")
            check(r.comment.length <= 1000, "comment", "Keep it under 1000 characters.")
        }
        val review = Review(s.nextId("r"), b.chargerId, shortName(u.name), r.rating, r.comment.trim())
        s.reviews += review
        b.reviewed = true
        return data(buildJsonObject { put("id", review.id) }, 201)
    }

    // ── trip planner ──

    private fun place(text: String?, field: String): TripEnd {
        val t = text?.trim().orEmpty()
        LATLNG.matchEntire(t)?.let { return TripEnd("My location", it.groupValues[1].toDouble(), it.groupValues[2].toDouble()) }
        val p = (s.trip.places + s.cities).find { it.name.equals(t, true) }
            ?: throw ApiError(422, "We don't know the place \"$t\".", mapOf(field to listOf("Pick a place from the list.")))
        return TripEnd(p.name, p.lat, p.lng)
    }

    /**
     * Plans a straight route (stretched by a road factor) and, when the battery would fall below
     * the reserve, stops at the farthest reachable charger near the line that fits the car.
     */
    private fun plan(q: Map<String, String>): TripPlan {
        val from = place(q["from"], "from")
        val to = place(q["to"], "to")
        val car = q["car"]?.let { id -> s.trip.cars.find { it.id == id } ?: throw ApiError(422, "Unknown car.") } ?: s.trip.cars.first()
        val soc = q["soc"]?.toIntOrNull() ?: 90
        if (soc !in 5..100) throw ApiError(422, "Starting charge must be 5 to 100 percent.")
        val straight = km(from.lat, from.lng, to.lat, to.lng)
        if (straight < 1) throw ApiError(422, "Pick two different places.")
        val total = straight * ROAD_FACTOR
        // Local flat coordinates in km around the start: x east, y north.
        val kx = 111.32 * cos(Math.toRadians((from.lat + to.lat) / 2))
        val dx = (to.lng - from.lng) * kx
        val dy = (to.lat - from.lat) * 110.57
        val len2 = dx * dx + dy * dy
        val corridor = s.stations.filter { st -> st.visible && st.connectors.any { it.equals(car.connector, true) } }.mapNotNull { st ->
            val px = (st.lng - from.lng) * kx
            val py = (st.lat - from.lat) * 110.57
            val t = (px * dx + py * dy) / len2
            val off = abs(px * dy - py * dx) / Math.sqrt(len2)
            if (t in 0.0..1.0 && off <= CORRIDOR_KM) Triple(st, t * total, off) else null
        }.sortedBy { it.second }
        val pctPerKm = 100.0 / car.rangeKm
        var pos = 0.0
        var pct = soc.toDouble()
        var gap: TripGap? = null
        val stops = mutableListOf<TripStop>()
        while (true) {
            val reach = pos + (pct - RESERVE_PCT) / pctPerKm
            if (reach >= total) break
            val next = corridor.filter { it.second > pos + 1 && it.second <= reach }.maxByOrNull { it.second }
            if (next == null) {
                gap = TripGap(reach.roundToInt(), (corridor.firstOrNull { it.second > reach }?.second ?: total).roundToInt())
                break
            }
            val (st, atKm, off) = next
            val arrive = pct - (atKm - pos) * pctPerKm
            val leave = maxOf(arrive, LEAVE_PCT)
            val kwh = (leave - arrive) / 100 * car.batteryKwh
            val kw = minOf(st.powerKw, if (st.powerKw > 22) car.dcKw else car.acKw).coerceAtLeast(1.0)
            val minutes = ceil(kwh / kw * 60 * 1.1).toInt()
            val cost = if (st.pricingMode == "per_hour") st.price * minutes / 60 else st.price * kwh
            stops += TripStop(
                TripStopCharger(st.id, st.name, st.lat, st.lng, st.powerKw), atKm.roundToInt(), round1(off),
                arrive.roundToInt(), leave.roundToInt(), round1(kwh), minutes, cost.roundToInt(),
            )
            pos = atKm
            pct = leave
        }
        val points = 16
        return TripPlan(
            from = from, to = to, car = car, startPct = soc, totalKm = total.roundToInt(),
            driveMinutes = (total / AVERAGE_KMH * 60).roundToInt(), chargeMinutes = stops.sumOf { it.minutes },
            chargingCost = stops.sumOf { it.cost ?: 0 }, arrivePct = maxOf(0.0, pct - (total - pos) * pctPerKm).roundToInt(),
            gap = gap, stops = stops,
            corridor = corridor.map { (st) -> TripStopCharger(st.id, st.name, st.lat, st.lng, st.powerKw) },
            line = (0..points).map { i ->
                val f = i.toDouble() / points
                listOf(round5(from.lat + (to.lat - from.lat) * f), round5(from.lng + (to.lng - from.lng) * f))
            },
        )
    }

    private fun round5(v: Double) = Math.round(v * 100000) / 100000.0

    // ── public content ──

    private fun blogList(q: Map<String, String>) = s.blog.filter { b ->
        (q["q"]?.let { t -> listOf("title", "summary", "category").any { b.text(it).contains(t, true) } } ?: true) &&
            (q["category"]?.let { b.text("category").equals(it, true) } ?: true)
    }.map { JsonObject(it - setOf("takeaways", "body", "sources")) }

    private fun evList(q: Map<String, String>) = s.evs.filter { e ->
        (q["q"]?.let { t -> listOf("name", "brand", "model", "type", "tagline").any { e.text(it).contains(t, true) } } ?: true) &&
            (q["brand"]?.let { e.text("brand").equals(it, true) } ?: true) &&
            (q["type"]?.let { e.text("type").equals(it, true) } ?: true) &&
            (q["maxPrice"]?.toLongOrNull()?.let { max -> e.text("priceFromPkr").toLongOrNull()?.let { it <= max } ?: false } ?: true) &&
            (q["minRange"]?.toIntOrNull()?.let { min -> e.text("rangeKm").toDoubleOrNull()?.let { it >= min } ?: false } ?: true)
    }.map { JsonObject(it - setOf("variants", "specs", "review", "good", "watch", "sources")) }

    // ── admin ──

    private fun person(u: User?) = u?.let { AdminPerson(it.id, it.name, it.email, it.phone) } ?: AdminPerson()
    private fun ref(st: Station) = AdminChargerRef(st.id, st.name, st.city)

    private fun overview(): AdminOverview {
        val weekAgo = LocalDate.now(PKT).minusDays(6)
        val day = { text: String -> LocalDate.parse(text.take(10)) }
        val completed = s.bookings.filter { it.status == "completed" }
        val gmv = completed.sumOf { b -> s.amount(b, s.stations.first { it.id == b.chargerId }) }
        val fees = completed.sumOf { b -> s.fee(s.amount(b, s.stations.first { it.id == b.chargerId })) }
        val monday = LocalDate.now(PKT).with(DayOfWeek.MONDAY)
        return AdminOverview(
            users = AdminUserStats(s.users.size, s.users.count { it.isHost }, s.users.count { it.isAdmin },
                s.users.count { !day(it.createdAt).isBefore(weekAgo) }),
            chargers = AdminChargerStats(s.stations.size, s.stations.count { it.approval == "pending" }, s.stations.count { it.visible },
                s.stations.count { it.hostId != null }, s.stations.count { it.hostId == null }),
            bookings = AdminBookingStats(s.bookings.size, s.bookings.count { it.status == "pending" }, completed.size, gmv, fees, gmv - fees),
            support = AdminSupportStats(s.threads.count { it.status == "open" }, s.threads.count { it.unread }),
            reviews = AdminReviewStats(s.reviews.size, s.reviews.count { it.hidden }, s.reviews.count { it.rating <= 2 }),
            weekly = (5 downTo 0).map { back ->
                val start = monday.minusWeeks(back.toLong())
                val inWeek = { text: String -> day(text).let { !it.isBefore(start) && it.isBefore(start.plusWeeks(1)) } }
                AdminWeek(start.toString(), s.users.count { inWeek(it.createdAt) }, s.bookings.count { inWeek(it.createdAt) })
            },
        )
    }

    private fun adminList(c: Call, section: String): Reply {
        admin(c)
        val q = c.query["q"]?.trim().orEmpty()
        val status = c.query["status"]?.takeUnless { it == "all" }
        val limit = c.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 100
        fun hit(vararg texts: String?) = q.isEmpty() || texts.any { it?.contains(q, true) == true }
        val rows: List<JsonElement> = when (section) {
            "chargers" -> s.stations.filter { hit(it.name, it.city, it.address, s.user(it.hostId)?.name) && (status == null || it.approval == status) }
                .sortedByDescending { it.createdAt }.map {
                    json.encodeToJsonElement(AdminCharger(it.id, it.name, it.city, it.address, it.kind, it.powerKw, it.price, it.pricingMode,
                        it.approval, it.status == "free", it.source, it.createdAt, person(s.user(it.hostId))))
                }
            "users" -> s.users.filter { hit(it.name, it.email, it.phone) }.sortedByDescending { it.createdAt }.map {
                json.encodeToJsonElement(AdminUser(it.id, it.name, it.email, it.phone, it.isHost, it.isAdmin, it.createdAt))
            }
            "bookings" -> s.bookings.filter { status == null || it.status == status }.sortedByDescending { it.createdAt }.map { b ->
                val st = station(b.chargerId)
                val amount = s.amount(b, st)
                json.encodeToJsonElement(AdminBooking(b.id, b.status, stamp(b.startAt), stamp(b.endAt), amount, s.fee(amount), b.paymentMethod,
                    if (b.status == "completed") "paid" else "unpaid", if (b.status == "completed") "due" else "none",
                    ref(st), person(s.user(st.hostId)), person(s.user(b.driverId))))
            }
            "reviews" -> s.reviews.filter { hit(it.comment, it.author) }.sortedByDescending { it.date }.map {
                val st = station(it.chargerId)
                json.encodeToJsonElement(AdminReview(it.id, it.rating, it.comment, it.hidden, it.hostReply?.text, it.date, it.author, ref(st)))
            }
            "support" -> s.threads.filter { hit(it.subject, it.name, it.email) && (status == null || it.status == status) }.map {
                json.encodeToJsonElement(AdminSupportItem(it.id, it.name, it.email, it.subject, it.status, it.unread,
                    it.messages.lastOrNull()?.createdAt.orEmpty()))
            }
            else -> throw ApiError(404, "No such admin section.")
        }
        return data(JsonArray(rows.take(limit)))
    }

    private fun adminAction(c: Call, section: String, id: String): Reply {
        admin(c)
        val action = c.read<AdminActionRequest>().action.lowercase()
        val unknown = ApiError(400, "Unknown action \"$action\" for $section.")
        when (section) {
            "chargers" -> station(id).approval = when (action) {
                "approve" -> "approved"
                "reject" -> "rejected"
                else -> throw unknown
            }
            "reviews" -> (s.reviews.find { it.id == id } ?: throw ApiError(404, "Review not found.")).hidden = when (action) {
                "hide" -> true
                "show" -> false
                else -> throw unknown
            }
            else -> throw unknown
        }
        return none()
    }

    private fun threadView(t: SupportThread) =
        json.encodeToJsonElement(AdminSupportThread(t.id, t.name, t.email, t.subject, t.status, t.messages))

    private fun supportReply(c: Call, id: String): Reply {
        admin(c)
        val t = thread(id)
        val text = c.read<AdminReplyRequest>().body.trim()
        validate { check(text.isNotEmpty(), "body", "Write a reply.") }
        t.messages += AdminSupportMessage(s.nextId("m"), true, text, stamp())
        return data(threadView(t))
    }

    private fun supportStatus(c: Call, id: String): Reply {
        admin(c)
        val t = thread(id)
        val status = c.read<AdminStatusRequest>().status
        if (status !in listOf("open", "closed")) throw ApiError(422, "Status must be open or closed.")
        t.status = status
        return none()
    }

    private companion object {
        const val ROAD_FACTOR = 1.2
        const val CORRIDOR_KM = 25.0
        const val RESERVE_PCT = 10.0
        const val LEAVE_PCT = 80.0
        const val AVERAGE_KMH = 80.0
    }
}
