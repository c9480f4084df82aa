/*
 * Turns a per-review content type function into an index lookup over the held review list.
 */
package com.example.ui.host

import com.example.data.model.HostReviewItem

class ReviewItemsContentTypeLambda(
    private val contentType: (HostReviewItem) -> Any?,
    private val items: List<HostReviewItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
