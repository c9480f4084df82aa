/*
 * Builds a ChargerDetailViewModel for the charger id carried by the route, using the shared
 * repository. The requested class is never checked, so callers should ask only for that ViewModel
 * type.
 */
package com.example

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.data.repository.PakEvRepository
import com.example.ui.detail.ChargerDetailViewModel

class ChargerDetailViewModelFactory(
    private val route: ChargerDetailRoute,
    private val repository: PakEvRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ChargerDetailViewModel(route.chargerId, repository) as T
    }
}
