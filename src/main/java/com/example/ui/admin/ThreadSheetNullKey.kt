/*
 * A single shared function that gives every thread message the same null content type.
 */
package com.example.ui.admin

import kotlin.jvm.internal.Lambda

/** Default content type for thread messages: none. */
internal object ThreadSheetNullKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
  public override fun invoke(item: Any?): Nothing? = null
}
