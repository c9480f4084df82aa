/*
 * Turns a per-booking content type function into an index lookup over the held booking list.
 */
package com.example.ui.host

import com.example.data.model.BookingItem

class BookingItemsContentTypeLambda(
    private val contentType: (BookingItem) -> Any?,
    private val items: List<BookingItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
