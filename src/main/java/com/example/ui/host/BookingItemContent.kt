/*
 * Composes one row of the host booking list. It reads the booking at the given index, reuses or
 * rebuilds an action callback and a dial callback, and passes both to HostBookingCard. The action
 * callback is rebuilt when the view model or booking instance changes, and the dial callback when
 * the item scope or context changes.
 */
package com.example.ui.host

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.model.BookingItem
import com.example.ui.account.AccountViewModel

/**
 * Item content for the host booking list: renders a [HostBookingCard] per booking
 * with remembered action and dial callbacks.
 */
class BookingItemContent(
    private val items: List<BookingItem>,
    private val viewModel: AccountViewModel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must be within items, or List.get throws.
            val booking = items[index]
            // A different view model or booking object triggers a rebuild, and the stored callback
            // reads booking.id only when it is invoked.
            val onAction: (String) -> Unit = remember(viewModel, booking) {
                BookingActionCallback(viewModel = viewModel, booking = booking)
            }

            val onDial: (String) -> Unit = remember(scope, context) {
                DialPhoneCallback(scope, context)
            }

            // Both callbacks come from the remembered slots above, so unchanged inputs hand the
            // card the same objects as before.
            HostBookingCard(
                booking = booking,
            onAction = onAction,
            onDial = onDial,
            )
    }
}
