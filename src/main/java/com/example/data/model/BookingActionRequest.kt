/*
 * Carries one booking action name (one of the booking's own actions) as a request body.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BookingActionRequest(
    val action: String
)
