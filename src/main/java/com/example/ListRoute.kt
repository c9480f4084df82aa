/*
 * Argument-free serializable object, usable as a type-safe navigation destination key.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
object ListRoute
