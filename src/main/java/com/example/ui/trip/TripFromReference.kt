/*
 * Forwards each string to TripViewModel.setFrom, casting the stored receiver on every call.
 */
package com.example.ui.trip

// Bound reference to TripViewModel.setFrom.
internal class TripFromReference(private val receiver: Any) : kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p0: kotlin.String) {
        (receiver as TripViewModel).setFrom(p0)
    }
}
