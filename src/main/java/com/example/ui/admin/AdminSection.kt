/*
 * Admin tabs, each pairing a display label with a path; HELP uses the path support.
 */
package com.example.ui.admin

enum class AdminSection(val label: String, val path: String) {
    CHARGERS("Chargers", "chargers"),
    USERS("Users", "users"),
    BOOKINGS("Bookings", "bookings"),
    REVIEWS("Reviews", "reviews"),
    HELP("Help", "support"),
}
