/*
 * Serializable sign-up payload of name, email, phone and password, where ref is optional and
 * defaults to null.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SignUpRequest(
    val name: String,
    val email: String,
    val phone: String,
    val password: String,
    val ref: String? = null
)
