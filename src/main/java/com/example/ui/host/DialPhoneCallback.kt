/*
 * Starts the dial action with a tel: URI built from the given number, through the held context, so
 * the dialer opens prefilled without placing the call.
 */
package com.example.ui.host

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope

internal class DialPhoneCallback(private val itemScope: LazyItemScope, private val context: Context) :
    Function1<String, Unit> {
    override fun invoke(phone: String) {
        // Failures to start the dialer are ignored
        runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
    }
}
