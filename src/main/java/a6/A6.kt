package a6

import java.util.concurrent.CompletableFuture

/**
 * onSuccess takes a nullable value, so a success may carry null.
 */
interface ResultListener<T> {
  fun onSuccess(value: T?)

  fun onFailure(e: Exception)
}

// The migration's result: its completion can be observed.
class MigrationResult : CompletableFuture<Any?>()

/**
 * A fun interface, so a Kotlin lambda can implement it.
 */
fun interface e_2 {
  fun get(): Any
}
