/*
 * iOS-style page parts shared by the screens: the large page title, the pill menu button, the
 * search field, the chip row, the segmented control and the filled button. Each draws only what
 * it is given and reports taps and edits through its callbacks.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakFill
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite

/** The trailing slot sits at the end of the title row, aligned to the title's bottom edge. */
@Composable
fun IosLargeTitle(title: String, subtitle: String? = null, trailing: (@Composable () -> Unit)? = null) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                color = PakNavy,
            )
            trailing?.invoke()
        }
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = PakTextMuted)
        }
    }
}

/** Filled blue while isActive, outlined otherwise; the arrow shows that it opens a menu. */
@Composable
fun IosMenuButton(label: String, isActive: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Pill(isActive, onClick, modifier) { color ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = MaterialTheme.typography.labelLarge, color = color)
            Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
        }
    }
}

/** A single-line rounded field; testTag goes on the text input itself. */
@Composable
fun IosSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String, testTag: String) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag(testTag),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = PakFill,
            unfocusedContainerColor = PakFill,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/** A horizontally scrolling row with one chip per option; a tap reports that option. */
@Composable
fun IosChipRow(options: List<String>, isSelected: (String) -> Boolean, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { option ->
            Pill(isSelected(option), { onSelect(option) }, Modifier) { color ->
                Text(option, style = MaterialTheme.typography.labelLarge, color = color)
            }
        }
    }
}

/** Equal segments on a grey track; the selected one is white and bold, and a tap reports its index. */
@Composable
fun IosSegmentedControl(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit, modifier: Modifier) {
    Row(modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(PakFill).padding(2.dp)) {
        labels.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (selected) PakWhite else Color.Transparent)
                    .selectable(selected, role = Role.Tab, onClick = { onSelect(index) })
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    color = PakTextPrimary,
                    maxLines = 1,
                )
            }
        }
    }
}

/** A 50dp filled primary button with a leading icon. */
@Composable
fun IosButton(text: String, onClick: () -> Unit, modifier: Modifier, icon: ImageVector) {
    Button(
        onClick = onClick,
        modifier = modifier.height(50.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PakBluePrimary, contentColor = PakWhite),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

// A rounded pill: blue with white content when selected, white with a grey border otherwise.
@Composable
private fun Pill(selected: Boolean, onClick: () -> Unit, modifier: Modifier, content: @Composable (Color) -> Unit) {
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = if (selected) PakBluePrimary else PakWhite,
        border = if (selected) null else BorderStroke(1.dp, PakDivider),
    ) {
        Box(Modifier.padding(horizontal = 14.dp, vertical = 7.dp)) {
            content(if (selected) PakWhite else PakTextPrimary)
        }
    }
}
