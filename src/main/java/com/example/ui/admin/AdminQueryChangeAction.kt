/*
 * Adapts an AdminActions receiver into a one-String callback that forwards each value to
 * onQueryChange.
 */
package com.example.ui.admin

/** Bound reference to [AdminActions.onQueryChange]. */
internal class AdminQueryChangeAction(private val receiver: AdminActions) : Function1<String, Unit> {
  override fun invoke(query: String) {
    receiver.onQueryChange(query)
  }
}
