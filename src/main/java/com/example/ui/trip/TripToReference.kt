/*
 * Forwards each string to TripViewModel.setTo, casting the stored receiver on every call.
 */
package com.example.ui.trip

// Bound reference to TripViewModel.setTo.
internal class TripToReference(private val receiver: Any) : kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p0: kotlin.String) {
        (receiver as TripViewModel).setTo(p0)
    }
}
