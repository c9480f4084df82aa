/*
 * Reply text and date, each defaulting to empty when missing from input.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HostReply(
    val text: String = "",
    val date: String = ""
)
