/*
 * Renders a fixed, scrollable about-and-support page in Jetpack Compose: a top bar with a back
 * button, a summary card, a button that opens an external support page, and two cards of bullet
 * text. The only input is the onBack callback. The screen keeps no state except its scroll
 * position. The content column applies the scaffold's inner padding before verticalScroll, so the
 * scrolling area stays below the top bar, and applies the 16 dp padding after it, so that padding
 * scrolls along with the content.
 */
package com.example.ui.about

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakBlueSoftSurface
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakLogoNavy
import com.example.ui.theme.PakOffWhite
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakTextSecondary
import com.example.ui.theme.PakWhite

/**
 * The caller owns navigation. onBack runs on every tap of the back icon with no debouncing, so a
 * double tap can call it twice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The context is read here, during composition, because LocalContext.current is composable and
    // cannot be read inside the non-composable onClick lambda that later uses it.
    val context = LocalContext.current

    // The scaffold passes the top bar's height to the content lambda as innerPadding. Dropping
    // that padding would draw the first card underneath the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "About & Support",
                        color = PakLogoNavy,
                        fontWeight = FontWeight.ExtraBold,
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.minimumInteractiveComponentSize()
                    ) {
                        // The auto-mirrored arrow flips in right-to-left layouts, so it always
                        // points toward the leading edge.
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Back",
                            tint = PakTextPrimary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PakOffWhite),
            )
        },
        containerColor = PakOffWhite,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = PakBlueSoftSurface,
                border = BorderStroke(1.dp, PakDivider)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("PAK EV", style = MaterialTheme.typography.titleLarge, color = PakLogoNavy, fontWeight = FontWeight.ExtraBold)
                    Text("Pakistan EV Charging Connector", color = PakTextPrimary, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "Find supported chargers, compare active fees, check availability, and prepare your EV journey in Pakistan.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = PakTextSecondary,
                    )
                }
            }

            // The test tag lets UI tests find this button, so renaming the string breaks any test
            // that looks it up.
            Button(
                onClick = {
                    runCatching {
                        // An ACTION_VIEW intent with an https URI is resolved by the platform to a
                        // browser or another app that handles that URI. Which app opens it is
                        // outside this screen's control.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://help-portal.example/support"))
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("support_button"),
                colors = ButtonDefaults.buttonColors(containerColor = PakBluePrimary),
                shape = RoundedCornerShape(14.dp),
            ) {
                // The description is null because the Text beside it already labels the button. A
                // screen reader therefore announces the button once instead of reading the icon
                // too.
                Icon(Icons.Rounded.OpenInNew, contentDescription = null)
                // Button content is laid out in a row, so this square spacer adds only an 8 dp
                // horizontal gap between the icon and the label.
                Spacer(modifier = Modifier.size(8.dp))
                Text("Open Web Support")
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = PakWhite,
            ) {
                // spacedBy puts 8 dp between the bullet lines without adding space above the first
                // line or below the last.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("What's New in V2", color = PakTextPrimary, fontWeight = FontWeight.ExtraBold)
                    Text("• Official Pakistan EV landing branding and fallback brand visuals", style = MaterialTheme.typography.bodyMedium)
                    Text("• Warm light EV charging connector background image", style = MaterialTheme.typography.bodyMedium)
                    Text("• Firebase auth restore on app startup", style = MaterialTheme.typography.bodyMedium)
                    Text("• Safer online map for station pins", style = MaterialTheme.typography.bodyMedium)
                }
            }

            // PAKISTAN EV STANDARDS POINTS
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = PakWhite,
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("National Connector Standards (PEVPC)", color = PakTextPrimary, fontWeight = FontWeight.ExtraBold)
                    // A fixed 12.sp size overrides the theme typography, so these lines do not
                    // follow the bodyMedium style used in the card above. They still scale with
                    // the user's font-size setting.
                    Text("• Mandatory Support: All imported EVs sold in Pakistan must support Type 2 (Type 2M) charging ports for daily grid compatibility.", fontSize = 12.sp, color = PakTextSecondary)
                    Text("• Fast DC Charging Port: For intercity highway speeds, compliant EVs and public-AC stations are equipped with CCS or CHAdeMO connector standards.", fontSize = 12.sp, color = PakTextSecondary)
                    Text("• Private Grid Security: Grid safe load shedding sensors directly capped by MoEWR mandates to stop transformer blasts during peak hours.", fontSize = 12.sp, color = PakTextSecondary)
                }
            }
        }
    }
}
