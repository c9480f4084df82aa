/*
 * A serializable data class holding one slug string; two values with equal slugs are equal.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
data class BlogDetailRoute(val slug: String)
