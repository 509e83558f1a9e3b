/*
 * Exposes the empty coroutine context as EmptyContext.INSTANCE.
 */
package coroutinecontext

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object EmptyContext {
  val INSTANCE: CoroutineContext = EmptyCoroutineContext
}
