/*
 * Defines a kotlinx.serialization request body that carries one admin action name as a string.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the property name "action" as its field key.
 */
@Serializable
data class AdminActionRequest(
    val action: String
)
