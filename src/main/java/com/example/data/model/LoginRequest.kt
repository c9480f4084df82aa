/*
 * Serializable email and password pair; neither field has a default, so both are required.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
