/*
 * Adapts an AdminActions receiver into a zero-argument callback that calls refresh.
 */
package com.example.ui.admin

/** Bound reference to [AdminActions.refresh]. */
internal class AdminRefreshAction(private val receiver: Any?) : Function0<Unit> {
  /**
   * The receiver is cast on every call, so a receiver that is not an AdminActions fails here with
   * ClassCastException.
   */
  override fun invoke() {
    (this.receiver as AdminActions).refresh()
  }
}
