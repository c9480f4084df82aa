/*
 * A serializable object singleton; with no properties it encodes no field values.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
object CreateChargerRoute
