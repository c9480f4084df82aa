/*
 * Error details decoded from JSON, where any missing key takes the default shown.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDetail(
    val status: Int = 0,
    val message: String = "Something went wrong",
    val fields: Map<String, List<String>> = emptyMap(),
)
