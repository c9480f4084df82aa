/*
 * Maps a list index to the caller-supplied key of the charger there; the index must be within
 * items.
 */
package com.example.ui.host

import com.example.data.model.Charger

/**
 * Resolves the key of the charger at a list index through [key].
 */
class ChargerItemsKeyLambda(
    private val key: (Charger) -> Any,
    private val items: List<Charger>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
