/*
 * Marks one review as the reply target by writing it into the shared state holder each time it is
 * invoked.
 */
package com.example.ui.host

import androidx.compose.runtime.MutableState
import com.example.data.model.HostReviewItem

internal class ReplyTargetAction(
    private val review: HostReviewItem,
    private val replyTargetReview: MutableState<HostReviewItem?>,
) : Function0<Unit> {
    override fun invoke() {
        replyTargetReview.value = review
    }
}
