/*
 * Content type function that returns null for every item it receives.
 */
package com.example.ui.host

/** Default content type for the booking list items: every item gets `null`. */
object BookingItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
