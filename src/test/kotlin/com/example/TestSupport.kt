package com.example

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.data.remote.PakEvApiClient
import com.example.stub.PakEvStubServer

/** Starts the API stand-in on a free port and points the app's API client at it. */
fun startStubServer(): PakEvStubServer =
    PakEvStubServer.start(0).also { System.setProperty(PakEvApiClient.BASE_URL_PROPERTY, it.baseUrl) }

/** Waits up to 10 s until a node shows [text]. */
fun ComposeTestRule.waitText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
