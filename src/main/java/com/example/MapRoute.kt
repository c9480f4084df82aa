/*
 * Serializable singleton with no fields, serving as a type-safe navigation route.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
object MapRoute
