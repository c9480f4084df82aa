/*
 * Callback bound to one charger and view model that forwards each availability value it receives
 * to toggleHostChargerAvailability unchanged.
 */
package com.example.ui.host

import com.example.data.model.Charger
import com.example.ui.account.AccountViewModel

internal class ChargerAvailabilityToggle(
    private val viewModel: AccountViewModel,
    private val charger: Charger,
) : Function1<Boolean, Unit> {
    override fun invoke(available: Boolean) {
        viewModel.toggleHostChargerAvailability(charger, available)
    }
}
