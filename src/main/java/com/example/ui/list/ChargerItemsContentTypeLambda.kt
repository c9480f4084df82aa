/*
 * Turns a list index into a content type by applying the charger selector to items[index].
 */
package com.example.ui.list

import com.example.data.model.Charger

class ChargerItemsContentTypeLambda(
    private val contentType: Function1<Charger, Any?>,
    private val items: List<Charger>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
