/*
 * Carries an admin's reply to a support thread as a request body.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminReplyRequest(
    val body: String
)
