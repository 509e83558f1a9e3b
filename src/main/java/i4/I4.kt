/*
 * Forwards, under short names, to debug logging, the main-thread check, a state check and the main
 * executor.
 */
package i4

import android.util.Log
import util.ExecutorUtil
import util.Preconditions
import util.ThreadChecks

object p0_2 {
  fun a(tag: String, message: String) {
    Log.d(tag, message)
  }
}

object sa {
  fun a() = ThreadChecks.checkMainThread()
}

object wa {
  fun f(message: String, condition: Boolean) = Preconditions.checkState(message, condition)
}

object mb {
  fun d() = ExecutorUtil.mainExecutor()
}
