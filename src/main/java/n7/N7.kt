package n7

import kotlinx.coroutines.channels.Channel
import util.Preconditions

// A channel: A() waits for an element, C() takes one if queued, l(x) sends if there is room, g closes.
// C() and l(x) give n when they find nothing or no room.
class h_2(capacity: Int) {
  private val channel = Channel<Any?>(capacity)

  suspend fun A() = channel.receive()

  /**
   * A queued null is returned as null, unlike the n given for an empty channel.
   */
  fun C(): Any? = channel.tryReceive().let { if (it.isSuccess) it.getOrNull() else n }

  // Closes the channel with cause; queued elements can still be taken, unless cancel drops them.
  // True when this call closed it.
  fun g(cause: Throwable?, cancel: Boolean): Boolean {
    val closed = channel.close(cause)
    // Close comes first, so cancel only drops the queued elements and the close cause stays.
    if (cancel) channel.cancel()
    return closed
  }

  fun l(x: Any?): Any? = if (channel.trySend(x).isSuccess) x else n
}

object n

object o_2 {
  /**
   * Fails only on the n marker; a null element passes.
   */
  fun a(x: Any?) = Preconditions.checkState("No element", x !is n)
}
