/*
 * Forwards each string to TripViewModel.setFrom.
 */
package com.example.ui.trip

// Bound reference to TripViewModel.setFrom.
internal class TripFromReference(private val receiver: TripViewModel) : Function1<String, Unit> {
    override fun invoke(place: String) {
        receiver.setFrom(place)
    }
}
