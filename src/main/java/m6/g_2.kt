package m6

import java.util.LinkedList

class g_2<E> : LinkedList<E>() {
  val e: Int get() = size
}
