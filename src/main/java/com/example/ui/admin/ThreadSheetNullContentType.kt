/*
 * A single shared function that gives every thread message the same null content type.
 */
package com.example.ui.admin

/** Default content type for thread messages: none. */
internal object ThreadSheetNullContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
