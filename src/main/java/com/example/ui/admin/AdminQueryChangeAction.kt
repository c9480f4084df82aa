/*
 * Adapts an AdminActions receiver into a one-String callback that forwards each value to
 * onQueryChange.
 */
package com.example.ui.admin

/** Bound reference to [AdminActions.onQueryChange]. */
internal class AdminQueryChangeAction(private val receiver: Any?) : Function1<String, Unit> {
  /**
   * The cast happens at call time, not when the object is constructed.
   */
  override fun invoke(p0: String) {
    (this.receiver as AdminActions).onQueryChange(p0)
  }
}
