/*
 * A serializable singleton object with no fields, used as a route value.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
object TripRoute
