/*
 * Ignores the requested class and always builds an AdminViewModel backed by the given repository,
 * so it should only be asked for that type.
 */
package com.example

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.data.repository.PakEvRepository
import com.example.ui.admin.AdminViewModel

class AdminViewModelFactory(
    private val repository: PakEvRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AdminViewModel(repository) as T
    }
}
