package com.example

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.data.remote.PakEvApiClient
import com.example.stub.PakEvStubServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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

/** A blog article or EV whose fields the stand-in reads slowly (1 s a field), as [slowConnectors]. */
fun slowItem(vararg fields: Pair<String, String>): JsonObject {
    val content = fields.associate { (key, value) -> key to JsonPrimitive(value) }
    return JsonObject(object : Map<String, JsonElement> by content {
        override fun get(key: String) = content[key].also { Thread.sleep(1000) }
    })
}
