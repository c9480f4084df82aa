/*
 * Renders AboutScreen under the app theme, taps the web support entry and checks what was
 * launched. Robolectric's shadow application records started activities without running them, so
 * the next started intent must be a view action whose data is the support link.
 */
package com.example.ui.about

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.ui.theme.PakEvTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun openWebSupportOpensTheSupportLink() {
        rule.setContent { PakEvTheme { AboutScreen(onBack = {}) } }
        rule.onNodeWithText("Open Web Support").performClick()
        val view = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://help-portal.example/support", view.dataString)
    }
}
