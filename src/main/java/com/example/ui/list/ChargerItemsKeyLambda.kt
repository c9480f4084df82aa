/*
 * Turns a list index into a key by applying the charger key selector.
 */
package com.example.ui.list

import com.example.data.model.Charger

class ChargerItemsKeyLambda(
    private val key: Function1<Charger, Any>,
    private val items: List<Charger>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
