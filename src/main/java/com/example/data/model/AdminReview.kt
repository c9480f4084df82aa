/*
 * Holds one review for admin use, with its visibility flag, optional host reply and the charger it
 * concerns.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys still decode.
 */
@Serializable
data class AdminReview(
    val id: String = "",
    val rating: Int = 0,
    val comment: String = "",
    val hidden: Boolean = false,
    val hostReply: String? = null,
    val createdAt: String = "",
    val author: String = "",
    val charger: AdminChargerRef = AdminChargerRef()
)
