/*
 * A field-free serializable singleton whose encoded form carries no values.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
object AboutRoute
