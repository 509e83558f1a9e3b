package store

import app.crypto.KeyBuilder
import handlers.CompletionAction
import sync.Lock

class StoreState(val data: Any?)

// A data store: its data, the lock that its writers take, and the state it last published.
class StoreImpl(@Volatile var data: Any?) {
  private val coordinator = Lock()
  val stateHolder = StateHolder()

  fun coordinator() = coordinator

  // Applies the builder's init tasks, each a function of the data, in order.
  suspend fun runInitTasks(builder: KeyBuilder): StoreState {
    // builder.third must be a list of functions; another type throws ClassCastException.
    for (task in builder.third as List<*>) {
      @Suppress("UNCHECKED_CAST")
      data = (task as (Any?) -> Any?)(data)
    }
    return readState(this, false)
  }

  class StateHolder {
    @Volatile
    var state: StoreState? = null

    fun update(state: StoreState) {
      this.state = state
    }
  }

  companion object {
    @JvmStatic
    suspend fun readState(owner: StoreImpl, requireLock: Boolean): StoreState =
      if (requireLock) owner.coordinator.lock { StoreState(owner.data) } else StoreState(owner.data)
  }
}

class CompletionHandler(private val action: CompletionAction, val builder: KeyBuilder) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) = action.run(cause)
}
