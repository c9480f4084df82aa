package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Aggregated user statistics.
 *
 *   { "total": int, "hosts": int, "admins": int, "newThisWeek": int }
 */
@Serializable
data class AdminUserStats(
    val total: Int       = 0,
    val hosts: Int       = 0,
    val admins: Int      = 0,
    val newThisWeek: Int = 0
)
