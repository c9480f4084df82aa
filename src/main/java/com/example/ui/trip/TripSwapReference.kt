/*
 * Calls TripViewModel.swap on the stored receiver, cast each time it runs.
 */
package com.example.ui.trip

// Bound reference to TripViewModel.swap.
internal class TripSwapReference(private val receiver: Any) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (receiver as TripViewModel).swap()
    }
}
