/*
 * Serializable support message; every field has a default, so kotlinx decoding accepts input
 * missing any key.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminSupportMessage(
    val id: String = "",
    val fromAdmin: Boolean = false,
    val body: String = "",
    val createdAt: String = ""
)
