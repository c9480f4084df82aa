/*
 * A serializable singleton with no properties; every reference shares the one instance.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
object AdminRoute
