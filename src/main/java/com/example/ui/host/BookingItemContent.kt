/*
 * Composes one row of the host booking list. It reads the booking at the given index, reuses or
 * rebuilds an action callback and a dial callback, and passes both to HostBookingCard. The mask
 * handling and the skip test match the charger rows. The action callback is rebuilt when the view
 * model or booking instance changes, and the dial callback when the item scope or context changes.
 */
package com.example.ui.host

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, resultMask: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var paramMask = resultMask
        if ((resultMask and 6) == 0) {
            paramMask = paramMask or (if (composer.changed(scope)) 4 else 2)
        }
        if ((resultMask and 0x30) == 0) {
            paramMask = paramMask or (if (composer.changed(index)) 32 else 16)
        }
        if ((paramMask and 0x93) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, paramMask, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // The index must be within items, or List.get throws.
            val booking = items[index]
            composer.startReplaceGroup(114014353)
            sourceInformation(
                composer,
                "C*226@10117L161,229@10331L263,224@9998L630:HostModeScreen.kt#9egu27"
            )
            // onAction:
            sourceInformationMarkerStart(composer, -273413443, "CC(remember):HostModeScreen.kt#9igjgp")
            // A different view model or booking object triggers a rebuild, and the stored callback
            // reads booking.id only when it is invoked.
            val changedAction = composer.changedInstance(viewModel) or composer.changedInstance(booking)
            val onAction: (String) -> Unit
            var tmpCache = composer.rememberedValue()
            if (changedAction || tmpCache === Composer.Companion.Empty) {
                val newAnon = BookingActionCallback(viewModel = viewModel, booking = booking)
                composer.updateRememberedValue(newAnon)
                tmpCache = newAnon
            }
            onAction = tmpCache as Function1<String, Unit>
            sourceInformationMarkerEnd(composer)

            // onDial:
            sourceInformationMarkerStart(composer, -273406493, "CC(remember):HostModeScreen.kt#9igjgp")
            // Decides from the mask whether scope changed. Scope bits 4 mean changed with no
            // composer query, and bits 2 mean unchanged. A value such as 0 (0 xor 6 = 6, which is
            // greater than 4) falls back to composer.changed(scope). The context check is joined
            // with a non-short-circuit or, so it always runs.
            val changedDial =
                (((paramMask and 0xe) xor 6) > 4 && composer.changed(scope) || (paramMask and 6) == 4) or
                        composer.changedInstance(context)
            val onDial: (String) -> Unit
            tmpCache = composer.rememberedValue()
            if (changedDial || tmpCache === Composer.Companion.Empty) {
                val newAnon = DialPhoneCallback(scope, context)
                composer.updateRememberedValue(newAnon)
                tmpCache = newAnon
            }
            onDial = tmpCache as Function1<String, Unit>
            sourceInformationMarkerEnd(composer)

            // Both callbacks come from the remembered slots above, so unchanged inputs hand the
            // card the same objects as before.
            HostBookingCard(
                booking = booking,
            onAction = onAction,
            onDial = onDial,
            composer,
            BookingItem.`$stable`)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the earlier card and both remembered callbacks untouched.
            composer.skipToGroupEnd()
        }
    }
}
