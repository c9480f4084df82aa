package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.remote.PakEvApiClient
import com.example.stub.PakEvStubServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.robolectric.Shadows.shadowOf

/** Starts the API stand-in on a free port and points the app's API client at it. */
fun startStubServer(): PakEvStubServer =
    PakEvStubServer.start(0).also { System.setProperty(PakEvApiClient.BASE_URL_PROPERTY, it.baseUrl) }

/** Waits up to 10 s until a node shows [text]. */
fun ComposeTestRule.waitText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Connectors that the stand-in reads slowly (1 s a read), so a request that reads them answers late. */
val slowConnectors: List<String> = object : AbstractList<String>() {
    override val size = 1
    override fun get(index: Int) = "Type 2".also { Thread.sleep(1000) }
}

/**
 * Taps [filter] and then "All" at once while [items] hold one more entry, of [slowFields], that the
 * stand-in reads slowly (1 s a field): the server answers the filter only after All has come from
 * memory. Then lets that late answer reach the screen.
 */
fun ComposeTestRule.pickThenAllWhileTheFilterAnswersLate(items: MutableList<JsonObject>, filter: String, vararg slowFields: Pair<String, String>) {
    val content = slowFields.associate { (key, value) -> key to JsonPrimitive(value) }
    val slow = JsonObject(object : Map<String, JsonElement> by content {
        override fun get(key: String) = content[key].also { Thread.sleep(1000) }
    })
    items += slow
    try {
        onAllNodesWithText(filter).onFirst().performClick()
        onNodeWithText("All").performClick()
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
    } finally {
        items -= slow
    }
}
