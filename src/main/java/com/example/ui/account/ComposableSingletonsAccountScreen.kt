/*
 * Holds fixed pieces of Compose UI for the account screen as values: icons, button labels,
 * empty-state messages and dialog texts. Each value is a composable lambda that reads nothing from
 * its caller, so one stored instance can be passed into slot parameters on every recomposition
 * instead of a new lambda being built each time. Lambdas with a RowScope receiver can only be
 * invoked inside a row-shaped slot, such as button content, while the plain ones fit any slot.
 * Colours come from the shared theme constants, and text styles are looked up when each lambda
 * runs.
 */
package com.example.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakErrorRed
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakTextMuted

/**
 * Composable lambdas used by AccountScreen.kt that capture no state, kept as
 * single shared instances.
 */
internal object ComposableSingletonsAccountScreen {

    /**
     * A non-null content description makes accessibility services announce the icon; passing a
     * tint fixes its colour instead of taking the surrounding content colour.
     */
    val aboutIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Info, "About PakEV", tint = PakNavy)
    }

    internal val editProfileIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Edit, "Edit profile", tint = PakBluePrimary)
    }

    internal val openHostModeLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Open Host Mode") }

    /**
     * Draws an 18 dp decorative icon, a 6 dp gap and a label side by side; the gap only works
     * horizontally because the receiving row lays them out in a line.
     */
    internal val listChargerLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.AddCircleOutline,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text("List a charger")
        }

    internal val markAllReadLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Mark all read", color = PakBluePrimary) }

    /**
     * MaterialTheme.typography is read when this lambda is composed, so the style follows whatever
     * theme wraps the caller rather than one fixed when this object is created.
     */
    internal val noAlertsMessage: @Composable () -> Unit =
        @Composable {
            Text(
                text = "No alerts yet. Booking updates and free-charger alerts will appear here.",
                modifier = Modifier.padding(14.dp),
                color = PakTextMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

    /**
     * Uses the same padding, colour and style as the empty alerts message so both empty states
     * look alike; change them together to keep that.
     */
    internal val emptyWatchlistMessage: @Composable () -> Unit =
        @Composable {
            Text(
                text = "Not watching any chargers. Tap \"Notify me when free\" on a busy host charger.",
                modifier = Modifier.padding(14.dp),
                color = PakTextMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

    /**
     * Its description is what screen readers announce for the control that hosts this icon.
     */
    internal val stopWatchingIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Outlined.NotificationsOff, "Stop watching", tint = PakTextMuted) }

    internal val shareLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(Icons.Outlined.Share, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Share")
        }

    internal val editProfileTitle: @Composable () -> Unit =
        @Composable { Text("Edit profile", color = PakNavy) }

    internal val profileNameLabel: @Composable () -> Unit =
        @Composable { Text("Name") }

    internal val profilePhoneLabel: @Composable () -> Unit =
        @Composable { Text("Phone") }

    internal val profileSaveLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Save") }

    internal val editProfileCancelLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }

    internal val reviewDialogTitle: @Composable () -> Unit =
        @Composable { Text("How was the charging experience?") }

    /**
     * The icon is 16 dp with a 4 dp gap, smaller than the 18 dp icon and 6 dp gap in the other
     * icon-and-label rows.
     */
    internal val callHostLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(Icons.Outlined.Call, null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text("Call host")
        }

    /**
     * The error colour sets this cancel label apart from the plain cancel label used elsewhere in
     * this object.
     */
    internal val cancelBookingLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel", color = PakErrorRed) }

    internal val leaveReviewLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Leave review") }

    internal val reviewFormDialogSubmit: @Composable RowScope.() -> Unit =
        @Composable { Text("Submit") }

    internal val reviewCancelLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }

    internal val signOutIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Outlined.Logout, "Sign out", tint = PakErrorRed) }

}
