/*
 * Composes one row of the host charger list. It reads the charger at the given index, builds or
 * reuses three callbacks bound to that charger, and hands them to HostChargerCard. Each callback
 * sits in a remembered slot and is rebuilt only when the view model or charger instance changes,
 * so the card sees the same callback objects across recompositions. The remember blocks read slots
 * by position, so their order must stay the same on every pass.
 */
package com.example.ui.host

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.model.Charger
import com.example.ui.account.AccountViewModel

/**
 * Item content for the host charger list: renders a [HostChargerCard] per charger
 * with remembered availability, pause and edit callbacks.
 */
class ChargerItemContent(
    private val items: List<Charger>,
    private val viewModel: AccountViewModel,
    private val editingCharger: MutableState<Charger?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index comes from the lazy list, so it must be within items, or List.get throws.
            val charger = items[index]
            // A new view model or a different charger object rebuilds the callback.
            val onAvailabilityChange: (Boolean) -> Unit = remember(viewModel, charger) {
                ChargerAvailabilityToggle(viewModel = viewModel, charger = charger)
            }

            val onPausedChange: (Boolean) -> Unit = remember(viewModel, charger) {
                ChargerPausedToggle(viewModel = viewModel, charger = charger)
            }

            val onEdit: () -> Unit = remember(viewModel, charger) {
                ChargerEditAction(viewModel = viewModel, charger = charger, editingCharger = editingCharger)
            }

            // The card receives the cached callbacks, so an unchanged charger hands it the same
            // objects as on the previous pass.
            HostChargerCard(
                charger = charger,
            onAvailabilityChange = onAvailabilityChange,
            onPausedChange = onPausedChange,
            onEdit = onEdit,
            )
    }
}
