/*
 * Draws one charger card in a lazy list, found by its index in the given charger list, and
 * connects the card's taps to the view model and to the detail callback.
 */
package com.example.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.data.model.Charger
import com.example.ui.components.ChargerCard

// Item content for the charger list: one card per charger.
class ChargerItemContent(
    private val items: List<Charger>,
    private val viewModel: ListViewModel,
    private val onOpenChargerDetail: (String) -> Unit,
    private val favoriteIds: State<Set<String>>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val charger = items[index]
        // The card recomposes when the favorite set changes because favoriteIds.value is read
        // here.
        ChargerCard(
            charger = charger,
            isFavorite = favoriteIds.value
                .contains(charger.id),
            onFavoriteClick = { viewModel.toggleFavorite(charger) },
            onClick = { onOpenChargerDetail(charger.id) },
        )
    }
}
