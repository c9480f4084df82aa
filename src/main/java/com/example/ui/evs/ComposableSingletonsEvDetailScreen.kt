/*
 * Holds three reusable composable lambdas for the EV detail screen. The first draws a back-arrow
 * icon tinted PakNavy. The other two are loading and error slots for a Coil SubcomposeAsyncImage,
 * and both draw EvImagePlaceholder at height 210.
 */
package com.example.ui.evs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.example.ui.theme.PakNavy

/** Composable lambdas shared by the EV detail screen: back icon and image loading/error placeholders. */
internal object ComposableSingletonsEvDetailScreen {

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Back",
            tint = PakNavy
        )
    }

    /**
     * Loading and error both pass height 210, so a pending request and a failed one draw the same
     * placeholder in the image area.
     */
    internal val heroImageLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        EvImagePlaceholder(height = 210)
    }

    internal val heroImageError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        EvImagePlaceholder(height = 210)
    }
}
