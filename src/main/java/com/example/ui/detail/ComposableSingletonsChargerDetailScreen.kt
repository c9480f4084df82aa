/*
 * Holds fixed Compose content lambdas for a charger detail view: back and share icons, Book and
 * Directions row labels, an empty-reviews message and two half-hour step labels. Each property is
 * created once when the object initializes, so every caller gets the same lambda instance. None of
 * them reads parameters or state, and they can be used in any order.
 */
package com.example.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Directions
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakTextMuted

internal object ComposableSingletonsChargerDetailScreen {
    /**
     * Label the back icon for screen readers and tint it PakNavy.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Back",
            tint = PakNavy,
        )
    }
    val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Share,
            contentDescription = "Share charger",
            tint = PakNavy,
        )
    }
    /**
     * The RowScope receiver lets this run inside a row; the icon's null description leaves the
     * adjacent "Book" text as the only spoken label.
     */
    val bookButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.CalendarMonth,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Book",
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Icon tint and text color are both PakBluePrimary, so they stay matched.
     */
    val directionsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Directions,
            contentDescription = null,
            tint = PakBluePrimary,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Directions",
            color = PakBluePrimary,
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Padding is applied to the text itself, with no container around it.
     */
    val emptyReviewsMessage: @Composable () -> Unit = {
        Text(text = "No reviews yet. Complete a booking to share your charging experience.",
            modifier = Modifier.padding(16.dp),
            color = PakTextMuted, style = MaterialTheme.typography.bodyMedium)
    }
    /**
     * Only a label; the half-hour step appears here as text and nothing is calculated.
     */
    val decreaseDurationLabel: @Composable RowScope.() -> Unit = {
        Text("- 0.5h")
    }
    val increaseDurationLabel: @Composable RowScope.() -> Unit = {
        Text("+ 0.5h")
    }
}
