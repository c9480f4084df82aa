/*
 * iOS "inset grouped" lists: a section header, a white rounded group inset from the screen
 * edges, and the rows that go inside it.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite

/** The label sits above a group, lined up with the text of the rows inside it. */
@Composable
fun IosSectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 32.dp, end = 32.dp, top = 20.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelLarge,
        color = PakTextMuted,
    )
}

/** Stacks its children in a white rounded card, 16dp in from each screen edge. */
@Composable
fun IosInsetGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(PakWhite),
        content = content,
    )
}

/**
 * A row with a tinted leading icon, a title and an optional subtitle. It is clickable only when
 * onClick is given; the chevron and the divider under it can be turned off.
 */
@Composable
fun IosRow(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    iconTint: Color,
    onClick: (() -> Unit)? = null,
    showDivider: Boolean = true,
    showChevron: Boolean = true,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, color = PakTextPrimary)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = PakTextMuted)
                }
            }
            if (showChevron) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = PakTextMuted)
            }
        }
        // The 52dp inset lines the divider up with the text: 16dp padding, 22dp icon, 14dp spacer.
        if (showDivider) {
            HorizontalDivider(Modifier.padding(start = 52.dp), thickness = 0.5.dp, color = PakDivider)
        }
    }
}
