/*
 * Serializable value and label pair, where both default to empty strings when absent from decoded
 * input.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatItem(
    val value: String = "",
    val label: String = ""
)
