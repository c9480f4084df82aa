/*
 * Turns a per-item key function into the per-index form a lazy list asks for, so each message
 * keeps its key when positions shift.
 */
package com.example.ui.admin

/** Maps a list index to the key of the item at that index. */
internal class ThreadSheetItemKeyLambda(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  /**
   * index must be within items, and key must not return null.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
