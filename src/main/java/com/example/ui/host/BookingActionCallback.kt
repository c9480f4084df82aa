/*
 * Forwards an action string for one booking to performBookingAction, passing the booking's id and
 * always true as the third argument.
 */
package com.example.ui.host

import com.example.data.model.BookingItem
import com.example.ui.account.AccountViewModel

internal class BookingActionCallback(
    private val viewModel: AccountViewModel,
    private val booking: BookingItem,
) : Function1<String, Unit> {
    override fun invoke(action: String) {
        viewModel.performBookingAction(booking.id, action, true)
    }
}
