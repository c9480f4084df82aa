/*
 * Adapts an AdminActions receiver into a zero-argument callback that calls refresh.
 */
package com.example.ui.admin

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [AdminActions.refresh]. */
internal class AdminRefreshAction(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, AdminActions::class.java, "refresh", "refresh()V", 0
), Function0<Unit> {
  /**
   * The receiver is cast on every call, so a receiver that is not an AdminActions fails here with
   * ClassCastException.
   */
  override fun invoke() {
    (this.receiver as AdminActions).refresh()
  }
}
