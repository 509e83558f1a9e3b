package j3

interface b_2<T> {
  fun get(): T
}
