/*
 * A serializable singleton object without properties, so it carries no payload.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
object BlogRoute
