/*
 * Serializable review record where every field has a default, so decoding fills absent keys; a
 * missing rating becomes 5 and author "Driver".
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HostReviewItem(
    val id: String = "",
    val rating: Int = 5,
    val comment: String = "",
    val author: String = "Driver",
    val chargerName: String? = null,
    val chargerId: String? = null,
    val date: String = "",
    val hostReply: HostReply? = null
)
