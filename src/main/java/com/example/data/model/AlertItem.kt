/*
 * Serializable alert with an optional charger id and read flag; defaulted fields let sparse
 * payloads decode.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlertItem(
    val id: String = "",
    val text: String = "",
    val chargerId: String? = null,
    val read: Boolean = false,
    val date: String = ""
)
