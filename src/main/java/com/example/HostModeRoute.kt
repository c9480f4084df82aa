/*
 * Serializable singleton with no arguments, serving as a type-safe navigation route.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
object HostModeRoute
