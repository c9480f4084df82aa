/*
 * Holds the fixed icons and button labels for the sign-in screens as composable lambdas that
 * capture nothing, so the same instances are reused on every recomposition. The two label lambdas
 * take a RowScope receiver and so belong in row-shaped slots such as button content.
 */
package com.example.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakWhite

/** Singletons for AuthScreens.kt — banner Bolt icon, About info icon, and the
 *  host sign-up / About button labels. */
internal object ComposableSingletonsAuthScreens {

    /**
     * The padding adds 8 dp around the icon's default size. The null description keeps this bolt
     * out of accessibility announcements.
     */
    internal val boltIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Bolt,
            contentDescription = null,
            modifier = Modifier.padding(8.dp),
            tint = PakWhite,
        )
    }

    /**
     * Uses the same icon, description and tint as aboutIcon in the account singletons.
     */
    internal val aboutInfoIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Info, "About PakEV", tint = PakNavy)
    }

    internal val hostStartText: @Composable RowScope.() -> Unit = @Composable {
        Text("Get started as a host")
    }

    internal val aboutSupportText: @Composable RowScope.() -> Unit = @Composable {
        Text("About PakEV & Support", color = PakBluePrimary)
    }
}
