/*
 * Callback bound to one charger and view model that forwards each paused value it receives to
 * toggleHostChargerPaused unchanged.
 */
package com.example.ui.host

import com.example.data.model.Charger
import com.example.ui.account.AccountViewModel

internal class ChargerPausedToggle(
    private val viewModel: AccountViewModel,
    private val charger: Charger,
) : Function1<Boolean, Unit> {
    override fun invoke(paused: Boolean) {
        viewModel.toggleHostChargerPaused(charger, paused)
    }
}
