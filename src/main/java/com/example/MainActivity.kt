/*
 * Hosts the Compose UI and reads invite codes from deep-link intents, both at launch and when the
 * running activity gets a new intent. A found code is stored in the shared repository as pending,
 * and at launch this happens before the first composition. The UI is then drawn from that
 * repository with a capped font scale.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.example.ui.theme.PakEvTheme

class MainActivity : ComponentActivity() {
    private val app get() = application as PakEvApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        handleDeepLinkIntent(intent)
        setContent {
            PakEvTheme {
                val baseDensity = LocalDensity.current
                // A system scale of 1.3 becomes 1.15, while 1.0 stays 1.0. Pixel density is kept,
                // so only text sizing is limited.
                val cappedFontScale = baseDensity.fontScale.coerceAtMost(1.15f)
                CompositionLocalProvider(
                    LocalDensity provides Density(baseDensity.density, cappedFontScale),
                ) {
                    PakEvApp(repository = app.repository)
                }
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one instead of the
        // launch intent.
        setIntent(intent)
        handleDeepLinkIntent(intent)
    }

    private fun handleDeepLinkIntent(intent: android.content.Intent?) {
        val data = intent?.data ?: return
        // Lookup order is the ref query parameter, then code, then the segment after an invite
        // path segment, so /invite/ABC yields ABC.
        val refFromQuery = data.getQueryParameter("ref")
            ?: data.getQueryParameter("code")
            ?: run {
                val segments = data.pathSegments
                val inviteIdx = segments?.indexOf("invite") ?: -1
                // The bounds check gives null when invite is the last segment.
                if (inviteIdx >= 0 && inviteIdx + 1 < segments.size) segments[inviteIdx + 1] else null
            }
        // A blank or missing value leaves any existing pending code untouched.
        if (!refFromQuery.isNullOrBlank()) {
            app.repository.setPendingInviteCode(refFromQuery)
        }
    }
}
