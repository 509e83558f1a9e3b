package futures

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

// A future whose listeners run on a given executor once it completes.
class ListenableFuture<T> : CompletableFuture<T>() {
  fun addListener(executor: Executor, listener: Runnable) {
    // Runs whether the future succeeds or fails, and also when it is already done.
    whenCompleteAsync({ _, _ -> listener.run() }, executor)
  }

  fun a(executor: Executor, listener: Runnable) = addListener(executor, listener)
}

object FutureUtil {
  // Completes with future; cancelling the result leaves future alone.
  fun <T> nonCancelling(future: CompletableFuture<T>): ListenableFuture<T> {
    val result = ListenableFuture<T>()
    future.whenComplete { value, error -> if (error == null) result.complete(value) else result.completeExceptionally(error) }
    return result
  }
}
