/*
 * Declares the Retrofit contract for a charging-network backend, covering auth, charger search and
 * watching, public content, trip planning, profile, hosting, bookings, reviews and admin
 * moderation. Every call is a suspend function that returns Response<JsonElement>. A non-2xx reply
 * therefore arrives as a Response, not an exception, so callers must check the status and parse
 * the untyped JSON themselves. Network failures still throw. Paths have no leading slash, so they
 * resolve relative to the Retrofit base URL. Nullable query parameters left null are dropped from
 * the URL.
 */
package com.example.data.remote

import com.example.data.model.AdminActionRequest
import com.example.data.model.AdminReplyRequest
import com.example.data.model.AdminStatusRequest
import com.example.data.model.BookingActionRequest
import com.example.data.model.CreateBookingRequest
import com.example.data.model.CreateChargerRequest
import com.example.data.model.CreateReviewRequest
import com.example.data.model.LoginRequest
import com.example.data.model.PatchChargerRequest
import com.example.data.model.ReplyReviewRequest
import com.example.data.model.SignUpRequest
import com.example.data.model.UpdateProfileRequest
import kotlinx.serialization.json.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface covering the PakEV API endpoints.
 */
interface PakEvApiService {

    // ── AUTH ────────
    @POST("auth/signup")
    suspend fun signUp(@Body body: SignUpRequest): Response<JsonElement>

    /**
     * Like signup, login hands back the raw JSON reply, and the caller must pull out whatever it
     * needs.
     */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): Response<JsonElement>

    /**
     * Sends a POST with no body or parameters, so nothing in this call identifies the user; that
     * has to come from how the client is set up.
     */
    @POST("auth/logout")
    suspend fun logout(): Response<JsonElement>
    

    // ── CHARGERS ────────
    @GET("chargers")
    suspend fun getChargers(
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null,
        @Query("radiusKm") radiusKm: Double? = null,
        @Query("q") q: String? = null,
        @Query("city") city: String? = null,
        @Query("type") type: String? = null,
        @Query("speed") speed: String? = null,
        @Query("connector") connector: String? = null,
        @Query("minKw") minKw: Int? = null,
        @Query("status") status: String? = null,
        @Query("bookable") bookable: Boolean? = null,
        @Query("sort") sort: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): Response<JsonElement>

    /**
     * The id is placed into the path and URL-encoded by Retrofit, so an id containing a slash
     * still stays one path segment.
     */
    @GET("chargers/{id}/slots")
    suspend fun getChargerSlots(@Path("id") id: String): Response<JsonElement>

    @GET("chargers/{id}")
    suspend fun getChargerDetail(@Path("id") id: String): Response<JsonElement>

    /**
     * Watch and unwatch share the same path and differ only by method: POST adds the watch and
     * DELETE removes it.
     */
    @POST("chargers/{id}/watch")
    suspend fun watchCharger(@Path("id") id: String): Response<JsonElement>

    @DELETE("chargers/{id}/watch")
    suspend fun unwatchCharger(@Path("id") id: String): Response<JsonElement>


    // ── PUBLIC CONTENT ────────

    @GET("cities")
    suspend fun getCities(): Response<JsonElement>

    /**
     * Every filter is optional. For example, getBlog(category = "news", limit = 10) requests
     * blog?category=news&limit=10, and limit together with offset pages through the results.
     */
    @GET("blog")
    suspend fun getBlog(
        @Query("q") q: String? = null,
        @Query("category") category: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): Response<JsonElement>

    @GET("blog/{slug}")
    suspend fun getBlogDetail(@Path("slug") slug: String): Response<JsonElement>

    /**
     * maxPrice is a Long, so price limits above the Int range are sent unchanged.
     */
    @GET("evs")
    suspend fun getEvs(
        @Query("q") q: String? = null,
        @Query("brand") brand: String? = null,
        @Query("type") type: String? = null,
        @Query("maxPrice") maxPrice: Long? = null,
        @Query("minRange") minRange: Int? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): Response<JsonElement>

    @GET("evs/{slug}")
    suspend fun getEvDetail(@Path("slug") slug: String): Response<JsonElement>


    // ── TRIP PLANNER ────────
    @GET("plan")
    suspend fun getPlan(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("car") car: String? = null,
        @Query("soc") soc: Int? = null
    ): Response<JsonElement>


    // ── PROFILE ────────
    @GET("me")
    suspend fun getMe(): Response<JsonElement>

    @PATCH("me")
    suspend fun updateMe(@Body body: UpdateProfileRequest): Response<JsonElement>

    /**
     * The Kotlin name roleAs maps to the query key "as", because as is a reserved keyword. Null
     * sends plain me/bookings with no filter.
     */
    @GET("me/bookings")
    suspend fun getMyBookings(@Query("as") roleAs: String? = null): Response<JsonElement>

    @GET("me/chargers")
    suspend fun getMyChargers(): Response<JsonElement>

    @GET("me/watches")
    suspend fun getMyWatches(): Response<JsonElement>

    @GET("me/alerts")
    suspend fun getMyAlerts(): Response<JsonElement>

    /**
     * Takes no alert ids, so the request cannot name individual alerts.
     */
    @POST("me/alerts/read")
    suspend fun markAlertsRead(): Response<JsonElement>


    // ── CHARGER HOST ────────
    @POST("me/chargers")
    suspend fun createMyCharger(@Body body: CreateChargerRequest): Response<JsonElement>

    /**
     * The body uses PatchChargerRequest rather than CreateChargerRequest, so that model alone
     * decides which fields an update can send.
     */
    @PATCH("me/chargers/{id}")
    suspend fun updateMyCharger(
        @Path("id") id: String,
        @Body body: PatchChargerRequest
    ): Response<JsonElement>


    // ── BOOKINGS ────────
    @POST("bookings")
    suspend fun createBooking(@Body body: CreateBookingRequest): Response<JsonElement>

    /**
     * Every booking change goes through this one PATCH, with the action carried in
     * BookingActionRequest instead of a separate endpoint per action.
     */
    @PATCH("bookings/{id}")
    suspend fun updateBooking(
        @Path("id") id: String,
        @Body body: BookingActionRequest
    ): Response<JsonElement>


    // ── REVIEWS ────────
    @POST("reviews")
    suspend fun createReview(@Body body: CreateReviewRequest): Response<JsonElement>

    @GET("me/reviews")
    suspend fun getMyReviews(): Response<JsonElement>

    /**
     * The review is chosen by its id in the path, and the reply content travels in the body.
     */
    @POST("reviews/{id}/reply")
    suspend fun replyToReview(
        @Path("id") id: String,
        @Body body: ReplyReviewRequest
    ): Response<JsonElement>


    // ── ADMIN ────────

    @GET("admin")
    suspend fun adminOverview(): Response<JsonElement>

    /**
     * limit defaults to 100 rather than null. So adminList(s) sends admin/{s}?limit=100, and you
     * must pass limit = null to drop the key entirely.
     */
    @GET("admin/{section}")
    suspend fun adminList(
        @Path("section") section: String,
        @Query("q") q: String? = null,
        @Query("status") status: String? = null,
        @Query("limit") limit: Int? = 100
    ): Response<JsonElement>

    /**
     * Both section and id are path segments, so this one method serves actions on every admin
     * section.
     */
    @PATCH("admin/{section}/{id}")
    suspend fun adminAction(
        @Path("section") section: String,
        @Path("id") id: String,
        @Body body: AdminActionRequest
    ): Response<JsonElement>

    /**
     * Reading a thread, replying and changing status all share admin/support/{id}; they are told
     * apart only by GET, POST and PATCH.
     */
    @GET("admin/support/{id}")
    suspend fun adminSupportThread(@Path("id") id: String): Response<JsonElement>

    @POST("admin/support/{id}")
    suspend fun adminSupportReply(
        @Path("id") id: String,
        @Body body: AdminReplyRequest
    ): Response<JsonElement>

    /**
     * Status changes use their own AdminStatusRequest body, separate from the reply body posted to
     * the same path.
     */
    @PATCH("admin/support/{id}")
    suspend fun adminSupportStatus(
        @Path("id") id: String,
        @Body body: AdminStatusRequest
    ): Response<JsonElement>
}
