/*
 * Serializable summary of one support item, with its subject, status, unread flag and last-message
 * time string.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode to these values.
 */
@Serializable
data class AdminSupportItem(
    val id: String = "",
    val name: String? = null,
    val email: String? = null,
    val subject: String = "",
    val status: String = "open",
    val unread: Boolean = false,
    val lastMessageAt: String = ""
)
