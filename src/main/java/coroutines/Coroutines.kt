/*
 * Wraps coroutine primitives: a one-shot completion signal over CompletableDeferred, a scope
 * holding a context, and a job wrapper that registers completion handlers.
 */
package coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

class CompletionSignal {
  private val deferred = CompletableDeferred<Any?>()

  fun isCompleted() = deferred.isCompleted

  /**
   * Only the first call completes it and returns true; later calls return false.
   */
  fun complete(value: Any?) = deferred.complete(value)
}

class Scope(private val context: CoroutineContext) {
  fun context() = context
}

// The job of a scope's context, found there under TaskKey.KEY.
class Task(private val job: Job) : AbstractCoroutineContextElement(TaskKey.KEY) {
  fun onCompletion(handler: (Throwable?) -> Unit) {
    job.invokeOnCompletion(handler)
  }
}

object TaskKey {
  val KEY = object : CoroutineContext.Key<Task> {}
}
