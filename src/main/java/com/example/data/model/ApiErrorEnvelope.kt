/*
 * Wraps ApiErrorDetail, and error stays null when the JSON omits that key.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(
    val error: ApiErrorDetail? = null,
)
