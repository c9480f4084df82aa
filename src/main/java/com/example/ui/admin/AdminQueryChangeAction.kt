/*
 * Adapts an AdminActions receiver into a one-String callback that forwards each value to
 * onQueryChange.
 */
package com.example.ui.admin

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [AdminActions.onQueryChange]. */
internal class AdminQueryChangeAction(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, AdminActions::class.java, "onQueryChange", "onQueryChange(Ljava/lang/String;)V", 0
), Function1<String, Unit> {
  /**
   * The cast happens at call time, not when the object is constructed.
   */
  override fun invoke(p0: String) {
    (this.receiver as AdminActions).onQueryChange(p0)
  }
}
