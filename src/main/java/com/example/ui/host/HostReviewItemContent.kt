/*
 * Draws one review card for a lazy list index and turns its reply tap into a write of that review
 * into the shared replyTargetReview state, which the caller owns and reads.
 */
package com.example.ui.host

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.model.HostReviewItem

/**
 * An item of the host's review list: a review card whose reply click
 * sets it as the reply target in [replyTargetReview].
 */
internal class HostReviewItemContent(
    private val items: List<HostReviewItem>,
    private val replyTargetReview: MutableState<HostReviewItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes items directly, so the caller must pass an index below items.size or this
        // throws.
        val review = items[index]
        // Keyed on review, so the card keeps the same callback across recompositions until this
        // slot's review changes.
        val onReplyClick: () -> Unit = remember(review) { ReplyTargetAction(review, replyTargetReview) }
        HostReviewCard(
            review = review,
            onReplyClick = onReplyClick,
        )
    }
}
