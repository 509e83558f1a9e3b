/*
 * Wraps a coroutine Mutex; lock runs a block under it and releases it even when the block throws.
 */
package sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Lock {
  private val mutex = Mutex()

  suspend fun acquire() = mutex.lock()

  fun release(owner: Any?) = mutex.unlock(owner)

  suspend fun <T> lock(block: suspend () -> T): T = mutex.withLock { block() }
}
