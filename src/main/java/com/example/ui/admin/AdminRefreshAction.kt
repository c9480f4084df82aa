/*
 * Adapts an AdminActions receiver into a zero-argument callback that calls refresh.
 */
package com.example.ui.admin

/** Bound reference to [AdminActions.refresh]. */
internal class AdminRefreshAction(private val receiver: AdminActions) : Function0<Unit> {
  override fun invoke() {
    receiver.refresh()
  }
}
