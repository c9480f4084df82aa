/*
 * Turns a list index into a key by applying the city key selector.
 */
package com.example.ui.list

import com.example.data.model.CityInfo

class CityItemsKeyLambda(
    private val key: Function1<CityInfo, Any>,
    private val items: List<CityInfo>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
