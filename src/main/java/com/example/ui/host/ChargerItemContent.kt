/*
 * Composes one row of the host charger list. It reads the charger at the given index, builds or
 * reuses three callbacks bound to that charger, and hands them to HostChargerCard. Each callback
 * sits in a remembered slot and is rebuilt only when the view model or charger instance changes,
 * so the card sees the same callback objects across recompositions. The remember blocks read slots
 * by position, so their order must stay the same on every pass.
 */
package com.example.ui.host

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, resultMask: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var paramMask = resultMask
        // When the caller has not reported scope's status (the 6 bits are clear), ask the composer
        // and record 4 for changed or 2 for unchanged.
        if ((resultMask and 6) == 0) {
            paramMask = paramMask or (if (composer.changed(scope)) 4 else 2)
        }
        if ((resultMask and 0x30) == 0) {
            paramMask = paramMask or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the masked bits equal 146, meaning scope unchanged (2), index unchanged
        // (16), the 128 bit set and the 1 bit clear, and the composer also allows skipping; for
        // example, a mask of 146 gives 146 and 0x93 = 146.
        if ((paramMask and 0x93) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, paramMask, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // The index comes from the lazy list, so it must be within items, or List.get throws.
            val charger = items[index]
            composer.startReplaceGroup(-1058602572)
            sourceInformation(
                composer,
                "C*196@8551L152,199@8758L140,202@8945L176,194@8423L732:HostModeScreen.kt#9egu27"
            )
            // onAvailabilityChange:
            sourceInformationMarkerStart(composer, 1212781035, "CC(remember):HostModeScreen.kt#9igjgp")
            // The non-short-circuit or makes both instance checks run on every pass, and a new
            // view model or a different charger object rebuilds the callback.
            val changedAvail = composer.changedInstance(viewModel) or composer.changedInstance(charger)
            val onAvailabilityChange: (Boolean) -> Unit
            var tmpCache = composer.rememberedValue()
            // Composer.Companion.Empty means nothing has been stored yet, as on the first
            // composition, so the callback is created and stored.
            if (changedAvail || tmpCache === Composer.Companion.Empty) {
                val newAnon = ChargerAvailabilityToggle(viewModel = viewModel, charger = charger)
                composer.updateRememberedValue(newAnon)
                tmpCache = newAnon
            }
            onAvailabilityChange = tmpCache as Function1<Boolean, Unit>
            sourceInformationMarkerEnd(composer)

            // onPausedChange:
            sourceInformationMarkerStart(composer, 1212787647, "CC(remember):HostModeScreen.kt#9igjgp")
            val changedPaused = composer.changedInstance(viewModel) or composer.changedInstance(charger)
            val onPausedChange: (Boolean) -> Unit
            tmpCache = composer.rememberedValue()
            if (changedPaused || tmpCache === Composer.Companion.Empty) {
                val newAnon = ChargerPausedToggle(viewModel = viewModel, charger = charger)
                composer.updateRememberedValue(newAnon)
                tmpCache = newAnon
            }
            onPausedChange = tmpCache as Function1<Boolean, Unit>
            sourceInformationMarkerEnd(composer)

            // onEdit:
            sourceInformationMarkerStart(composer, 1212793667, "CC(remember):HostModeScreen.kt#9igjgp")
            val changedEdit = composer.changedInstance(viewModel) or composer.changedInstance(charger)
            val onEdit: () -> Unit
            tmpCache = composer.rememberedValue()
            if (changedEdit || tmpCache === Composer.Companion.Empty) {
                val newAnon = ChargerEditAction(viewModel = viewModel, charger = charger, editingCharger = editingCharger)
                composer.updateRememberedValue(newAnon)
                tmpCache = newAnon
            }
            onEdit = tmpCache as Function0<Unit>
            sourceInformationMarkerEnd(composer)

            // The card receives the cached callbacks, so an unchanged charger hands it the same
            // objects as on the previous pass.
            HostChargerCard(
                charger = charger,
            onAvailabilityChange = onAvailabilityChange,
            onPausedChange = onPausedChange,
            onEdit = onEdit,
            composer,
            Charger.`$stable`)
            // Closes the replace group opened before the remember blocks, and start and end must
            // stay paired on this path.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping leaves the previously composed card and its remembered callbacks in place.
            composer.skipToGroupEnd()
        }
    }
}
