/*
 * Maps a list index to the caller-supplied key of the booking there; the index must lie within
 * items.
 */
package com.example.ui.host

import com.example.data.model.BookingItem

/**
 * Resolves the key of the booking at a list index through [key].
 */
class BookingItemsKeyLambda(
    private val key: (BookingItem) -> Any,
    private val items: List<BookingItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
