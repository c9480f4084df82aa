/*
 * A property-less serializable object; every reference points to the same instance.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
object CalculatorRoute
