/*
 * Calls TripViewModel.swap on the stored receiver.
 */
package com.example.ui.trip

// Bound reference to TripViewModel.swap.
internal class TripSwapReference(private val receiver: TripViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.swap()
    }
}
