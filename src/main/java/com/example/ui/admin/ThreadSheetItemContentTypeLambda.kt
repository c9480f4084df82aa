/*
 * Per-index counterpart of the content-type function. Unlike the key, it may return null, which is
 * what ThreadSheetNullContentType does.
 */
package com.example.ui.admin

/** Maps a list index to the content type of the item at that index. */
internal class ThreadSheetItemContentTypeLambda(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * items is read at call time, so later changes to the list are seen.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
