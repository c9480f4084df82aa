/*
 * Holds one support thread (contact details, subject, status, messages) for kotlinx.serialization,
 * so fields missing from input take the shown defaults.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminSupportThread(
    val id: String = "",
    val name: String? = null,
    val email: String? = null,
    val subject: String = "",
    val status: String = "open",
    val messages: List<AdminSupportMessage> = emptyList()
)
