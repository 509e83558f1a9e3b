package p0

import b5.i0_2
import futures.FutureUtil
import futures.ListenableFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.function.Function

object f_2 {
  // A future of function applied, on executor, to what future gives.
  fun f(future: CompletableFuture<*>, function: Function<Any?, Any?>, executor: Executor): ListenableFuture<Any?> =
    FutureUtil.nonCancelling(future.thenApplyAsync(function, executor))
}

// Hands the future's result to the callback.
class e_2(val kind: Int, private val future: Future<*>, private val callback: i0_2) : Runnable {
  override fun run() = callback.onSuccess(future.get())
}
