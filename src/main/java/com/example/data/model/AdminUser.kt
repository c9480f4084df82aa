/*
 * Serializable user row for the admin panel; every field has a default.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminUser(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String? = null,
    val isHost: Boolean = false,
    val isAdmin: Boolean = false,
    val createdAt: String = ""
)
