/*
 * A serializable singleton object with no properties, so encoding it stores no values.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
object AccountRoute
