/*
 * Edit callback for one charger that clears the host form errors first and then writes the charger
 * into the shared editing state.
 */
package com.example.ui.host

import androidx.compose.runtime.MutableState
import com.example.data.model.Charger
import com.example.ui.account.AccountViewModel

internal class ChargerEditAction(
    private val viewModel: AccountViewModel,
    private val charger: Charger,
    private val editingCharger: MutableState<Charger?>,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearHostFormErrors()
        editingCharger.value = charger
    }
}
