/*
 * Adapts a per-charger content type function to index lookup; an index outside items makes
 * List.get throw.
 */
package com.example.ui.host

import com.example.data.model.Charger

/**
 * Resolves the content type of the charger at a list index through [contentType].
 */
class ChargerItemsContentTypeLambda(
    private val contentType: (Charger) -> Any?,
    private val items: List<Charger>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
