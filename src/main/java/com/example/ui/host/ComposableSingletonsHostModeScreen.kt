/*
 * Holds fixed pieces of Compose UI for the host mode screen as stored composable lambdas: a title,
 * back and add icons, reply labels and buttons, a waiting-for-approval badge, icon-and-text button
 * contents, and form field labels. Each value is built once when the object is first used, so the
 * same instance is handed to every slot on every recomposition. None takes parameters or reads
 * state, so their output depends only on theme values. Values with a RowScope receiver can only be
 * invoked inside a Row-based slot, such as a button's content.
 */
package com.example.ui.host

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PakAmberWarning
import com.example.ui.theme.PakNavy

// Static composable content shared by the host mode screen.
internal object ComposableSingletonsHostModeScreen {

    /**
     * Pairs the theme's PakNavy colour with titleLarge typography.
     */
    internal val title: @Composable () -> Unit = {
        Text(
            text = "Host Mode",
            color = PakNavy,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * The "Back" content description lets accessibility services announce the icon, and the tint
     * matches the title colour.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back", tint = PakNavy)
    }

    /**
     * No tint is passed, so Icon falls back to the current content colour of whatever slot hosts
     * it.
     */
    internal val addChargerIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, "List a charger")
    }

    internal val replyFieldLabel: @Composable () -> Unit = {
        Text(text = "Your reply")
    }

    /**
     * The RowScope receiver means this text is laid out as a child of the surrounding Row.
     */
    internal val sendReplyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Send reply")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * The 10 by 4 dp padding keeps the text off the edges of whatever container frames it, and the
     * amber SemiBold style marks the pending state.
     */
    internal val pendingApprovalBadge: @Composable () -> Unit = {
        Text(
            text = "Waiting for approval",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = PakAmberWarning,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * contentDescription is null because the adjacent "Edit" text already labels the action; the
     * icon is 18 dp with a 6 dp gap.
     */
    internal val editButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Edit")
    }

    /**
     * Uses a 16 dp icon and a 4 dp gap, tighter than the 6 dp gap in the Edit and Reply contents.
     */
    internal val callDriverButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Call, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Call driver")
    }

    internal val replyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Reply, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Reply")
    }

    /**
     * These labels carry no style of their own, so each takes the text style provided by the slot
     * it is placed in.
     */
    internal val titleFieldLabel: @Composable () -> Unit = {
        Text(text = "Title")
    }

    internal val descriptionFieldLabel: @Composable () -> Unit = {
        Text(text = "Description")
    }

    /**
     * The unit in parentheses is only part of the label string; nothing here parses or checks
     * input.
     */
    internal val priceFieldLabel: @Composable () -> Unit = {
        Text(text = "Price (Rs)")
    }

    internal val solarPriceFieldLabel: @Composable () -> Unit = {
        Text(text = "Solar price (opt)")
    }

    internal val powerFieldLabel: @Composable () -> Unit = {
        Text(text = "Power (kW)")
    }

    /**
     * "Open from" and "Open to" are separate labels, so each can be placed on its own field.
     */
    internal val openFromFieldLabel: @Composable () -> Unit = {
        Text(text = "Open from")
    }

    internal val openToFieldLabel: @Composable () -> Unit = {
        Text(text = "Open to")
    }
}
