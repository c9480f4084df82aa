/*
 * Maps a list index to the caller-supplied key of the review there; the index must lie within
 * items.
 */
package com.example.ui.host

import com.example.data.model.HostReviewItem

/**
 * Resolves the key of the review at a list index through [key].
 */
class ReviewItemsKeyLambda(
    private val key: (HostReviewItem) -> Any,
    private val items: List<HostReviewItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
