/*
 * Content type function that returns null for every item it receives.
 */
package com.example.ui.host

/**
 * Default content type for the charger list items: every item gets `null`.
 */
object ChargerItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
