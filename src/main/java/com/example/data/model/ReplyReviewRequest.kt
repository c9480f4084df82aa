/*
 * Carries a review reply's text as a kotlinx.serialization payload.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Unlike the other models, reply has no default, so it must be present when decoding.
 */
@Serializable
data class ReplyReviewRequest(val reply: String)
