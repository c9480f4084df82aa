/*
 * Serializable person reference in the admin data (a host or a driver); every field has a default.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminPerson(
    val id: String = "",
    val name: String = "",
    val email: String? = null,
    val phone: String? = null
)
