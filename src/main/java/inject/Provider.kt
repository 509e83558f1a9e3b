package inject

fun interface Provider {
  fun get(): Any
}
