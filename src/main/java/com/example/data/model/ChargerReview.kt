/*
 * Holds one charger review for kotlinx.serialization; absent fields decode to defaults, such as
 * rating 5 and author Driver.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChargerReview(
    val id: String? = null,
    val rating: Int = 5,
    val comment: String = "",
    val author: String = "Driver",
    val date: String = "",
    val hostReply: HostReply? = null,
)
