/*
 * Composable lambdas are built once at top level so screens can reuse the same instances. Two draw
 * the back and share icons tinted PakNavy. The other two fill an image's loading and error slots,
 * and both show the same 190-high BlogImagePlaceholder, so a failed image keeps the space it held
 * while loading.
 */
package com.example.ui.blog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.example.ui.theme.PakNavy

/**
 * The back arrow uses the auto-mirrored icon, so it flips direction in right-to-left layouts.
 */
internal val blogBackIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "Back",
        tint = PakNavy
    )
}

internal val blogShareIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Share,
        contentDescription = "Share article",
        tint = PakNavy
    )
}

// Shown while the article image is loading
internal val blogLoadingPlaceholderLambda: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    BlogImagePlaceholder(height = 190)
}

// Shown when the article image fails to load
internal val blogErrorPlaceholderLambda: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    BlogImagePlaceholder(height = 190)
}
