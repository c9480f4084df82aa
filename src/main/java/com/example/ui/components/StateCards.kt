/*
 * What a screen shows instead of, or above, its content: the offline banner, skeleton cards while
 * loading, and the error and empty cards with their one action button.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PakAmberSoft
import com.example.ui.theme.PakAmberWarning
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakErrorRed
import com.example.ui.theme.PakFill
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite

/** Draws nothing unless isOffline is true. */
@Composable
fun OfflineBanner(isOffline: Boolean) {
    if (!isOffline) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(PakAmberSoft)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.CloudOff, contentDescription = null, tint = PakAmberWarning, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Offline: showing saved data", style = MaterialTheme.typography.bodySmall, color = PakTextPrimary)
    }
}

/** count grey placeholder cards stacked while content loads. */
@Composable
fun SkeletonCardList(count: Int = 3) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(count) {
            Box(Modifier.fillMaxWidth().height(96.dp).clip(RoundedCornerShape(16.dp)).background(PakFill))
        }
    }
}

/** The error message with a "Try again" button that calls onRetry. */
@Composable
fun ErrorStateCard(message: String, onRetry: () -> Unit) {
    StateCard(Icons.Outlined.ErrorOutline, PakErrorRed, null, message, "Try again", onRetry)
}

/** Tells why nothing is listed and offers one action, such as resetting the filters. */
@Composable
fun EmptyStateCard(
    title: String,
    message: String,
    icon: ImageVector = Icons.Outlined.Info,
    actionLabel: String,
    onAction: () -> Unit,
) {
    StateCard(icon, PakBluePrimary, title, message, actionLabel, onAction)
}

@Composable
private fun StateCard(
    icon: ImageVector,
    iconTint: Color,
    title: String?,
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(PakWhite)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(40.dp))
        if (title != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = PakNavy,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(message, style = MaterialTheme.typography.bodyMedium, color = PakTextMuted, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onAction,
            colors = ButtonDefaults.buttonColors(containerColor = PakBluePrimary, contentColor = PakWhite),
        ) {
            Text(actionLabel)
        }
    }
}
