package z6

// Takes each batch.
fun interface l_2 {
  fun c(list: List<*>)
}
