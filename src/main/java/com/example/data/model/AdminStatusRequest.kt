/*
 * Serializable payload with one required status string; it has no default, so decoding fails
 * without it.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminStatusRequest(val status: String)
