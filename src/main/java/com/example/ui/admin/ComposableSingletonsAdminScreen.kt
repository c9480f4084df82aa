/*
 * Holds the fixed composable content used by the admin screen: an icon, a notice row, list items
 * and a button label. Each is a lambda stored in a `val` on an object, so one instance of each is
 * shared by every caller and every recomposition. The `LazyItemScope` receivers let these be
 * passed straight to a lazy list's item content. The `RowScope` receiver fits a Material 3
 * button's content slot.
 */
package com.example.ui.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.IosInsetGroup
import com.example.ui.components.IosRow
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakTextMuted

internal object ComposableSingletonsAdminScreen {
    /**
     * The "Refresh" content description lets accessibility services announce the icon.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Refresh, "Refresh", tint = PakBluePrimary)
    }

    /**
     * A static notice row with no chevron and a muted icon colour.
     */
    internal val adminsOnlyRow: @Composable () -> Unit = {
        IosRow(
            title = "Admins only",
            subtitle = "Sign in with an admin account to use this panel.",
            icon = Icons.Rounded.Shield,
            iconTint = PakTextMuted,
            showChevron = false,
        )
    }

    /**
     * Wraps the notice row in an inset group so it renders as a single list item.
     */
    internal val adminsOnlyGroup: @Composable LazyItemScope.() -> Unit = {
        IosInsetGroup {
            adminsOnlyRow()
        }
    }

    internal val listSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    /**
     * A full-width box with 24dp padding centres a 28dp spinner in a band that spans the list.
     */
    internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(28.dp), PakBluePrimary, strokeWidth = 2.5.dp)
        }
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
