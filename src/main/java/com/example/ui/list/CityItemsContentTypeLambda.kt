/*
 * Turns a list index into a content type by applying the city selector to items[index].
 */
package com.example.ui.list

import com.example.data.model.CityInfo

class CityItemsContentTypeLambda(
    private val contentType: Function1<CityInfo, Any?>,
    private val items: List<CityInfo>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
