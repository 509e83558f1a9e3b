package a6

import java.util.concurrent.CompletableFuture

// Success (a) and failure (g) listener.
interface r_2<T> {
  fun a(o: T?)

  fun g(e: Exception)
}

// The migration's result: a(value) completes it.
class o_2 : CompletableFuture<Any?>() {
  fun a(value: Any?) {
    complete(value)
  }
}

fun interface e_2 {
  fun get(): Any
}
