/*
 * Forwards each string to TripViewModel.setTo.
 */
package com.example.ui.trip

// Bound reference to TripViewModel.setTo.
internal class TripToReference(private val receiver: TripViewModel) : Function1<String, Unit> {
    override fun invoke(place: String) {
        receiver.setTo(place)
    }
}
