/*
 * The bottom tab bar: one item per IosTab with its icon, label and badge. The item whose key
 * equals the selected key is highlighted; a null key highlights none. The bar pads itself for the
 * navigation bar because the scaffold leaves insets to its children.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakWhite

/** A badge appears only when the tab's count is above zero. */
@Composable
fun IosTabBar(tabs: List<IosTab>, selected: String?, onSelected: (IosTab) -> Unit) {
    Column(Modifier.fillMaxWidth().background(PakWhite).navigationBarsPadding()) {
        HorizontalDivider(thickness = 0.5.dp, color = PakDivider)
        Row(Modifier.fillMaxWidth().height(56.dp)) {
            tabs.forEach { tab ->
                val isSelected = tab.key == selected
                val tint = if (isSelected) PakBluePrimary else PakTextMuted
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(isSelected, role = Role.Tab, onClick = { onSelected(tab) }),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BadgedBox(badge = { if (tab.badge > 0) Badge { Text("${tab.badge}") } }) {
                        Icon(if (isSelected) tab.selectedIcon else tab.icon, contentDescription = null, tint = tint)
                    }
                    Text(tab.label, color = tint, fontSize = 11.sp)
                }
            }
        }
    }
}
