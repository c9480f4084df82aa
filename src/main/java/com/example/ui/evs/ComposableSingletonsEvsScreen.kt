/*
 * Holds the loading and error slots for a Coil SubcomposeAsyncImage on the EV list screen. Both
 * call EvImagePlaceholder with no arguments, so they use its default height rather than the detail
 * screen's 210.
 */
package com.example.ui.evs

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/** Composable lambdas shared by the EV list screen: image loading/error placeholders. */
internal object ComposableSingletonsEvsScreen {

    internal val cardImageLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        EvImagePlaceholder()
    }

    internal val cardImageError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        EvImagePlaceholder()
    }
}
