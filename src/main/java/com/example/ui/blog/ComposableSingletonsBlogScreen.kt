package com.example.ui.blog

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

// Shown while a list image is loading
internal val blogScreenLoadingLambda: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    BlogImagePlaceholder()
}

// Shown when a list image fails to load
internal val blogScreenErrorLambda: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    BlogImagePlaceholder()
}
