/*
 * Serializable pair of counts; keys absent from the input decode as zero through the defaults.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminSupportStats(
    val open: Int = 0,
    val unread: Int = 0,
)
