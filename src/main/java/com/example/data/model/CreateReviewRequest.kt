/*
 * Serializable review payload with a booking id, a numeric rating and comment text, all required.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateReviewRequest(
    val bookingId: String,
    val rating: Int,
    val comment: String
)
