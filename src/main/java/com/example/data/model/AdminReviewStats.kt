/*
 * Carries three review counts, total, hidden and low, each defaulting to zero when absent.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminReviewStats(
    val total: Int = 0,
    val hidden: Int = 0,
    val low: Int = 0
)
