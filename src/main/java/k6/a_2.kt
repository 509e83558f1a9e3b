package k6

fun interface a_2<T> {
  fun get(): T
}
