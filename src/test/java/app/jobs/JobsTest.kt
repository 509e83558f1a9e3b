/*
 * Tests several uses of KeyBuilder and the batching in SecureStorageMigrator, mostly under
 * runBlocking. A store initializer applies its tasks to the store's data once and publishes the
 * result as the state. collectBatches takes what is queued in a channel and hands it to an emitter
 * as one list; on an emitter failure it delivers what is queued before rethrowing. The last tests
 * check that a completion action is hooked only to a task-wrapped job. They also check that a
 * result sink stores its value, locates the flutter library and logs only once it has a listener.
 */
package app.jobs

import adapters.ListenerAdapter
import android.content.Context
import app.crypto.KeyBuilder
import app.storage.SecureStorageMigrator
import coroutines.Scope
import coroutines.Task
import handlers.CompletionAction
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import shared.Block
import store.StoreImpl

@RunWith(RobolectricTestRunner::class)
class JobsTest {
  @Test
  fun storeInitRunsItsTasksOnce() = runBlocking {
    // The task adds 1 to the stored 1, and the second collectSafely does not apply it again, so
    // the data is 2 rather than 3.
    val store = StoreImpl(1)
    val init = KeyBuilder(store, listOf({ data: Any? -> data as Int + 1 }))
    init.collectSafely()
    init.collectSafely()
    assertEquals(2, store.data)
    assertEquals(2, store.stateHolder.state!!.data)
  }

  @Test
  fun storeWithoutTasksPublishesItsState() = runBlocking {
    val store = StoreImpl("stored")
    // With no tasks, the stored value is published unchanged.
    KeyBuilder(store, emptyList<Any>()).collectSafely()
    assertEquals("stored", store.stateHolder.state!!.data)
  }

  /**
   * The emitter records each batch it gets but throws on the first batch holding "boom", as
   * counted by failures, so a later emit of that batch succeeds.
   */
  private class Batching {
    val batches = ArrayList<List<*>>()
    var failures = 0
    val channel = n7.h_2(Channel.UNLIMITED)
    val migrator = SecureStorageMigrator().apply {
      val emitter = z6.l_2 {
        if (it.contains("boom") && failures++ == 0) throw IllegalStateException("boom")
        batches += it
      }
      primary = emitter
      secondary = b0.u_2(emitter)
      quaternary = channel
      collector = ArrayDeque<Any?>()
    }
  }

  @Test
  fun queuedElementsAreHandedOnAsOneBatch() = runBlocking {
    val batching = Batching()
    // Both elements are queued before collection starts, so one yield lets them arrive as the
    // single batch [1, 2]; the collector is cancelled because runBlocking waits for its children.
    batching.channel.l(1)
    batching.channel.l(2)
    val collecting = launch { SecureStorageMigrator.collectBatches(batching.migrator) }
    yield()
    assertEquals(listOf(listOf(1, 2)), batching.batches)
    collecting.cancel()
  }

  @Test
  fun failureDeliversWhatIsQueuedThenRethrows() = runBlocking {
    val batching = Batching()
    // hasValue accepts the node, which then heads the batch ahead of "boom".
    val node = b0.o_2()
    assertTrue(batching.migrator.hasValue(node))
    batching.channel.l("boom")
    var failure: Throwable? = null
    // The first emit of a batch holding "boom" throws and is not recorded, so the recorded [node,
    // "boom"] comes from a later emit; the error then ends collection with its message, and
    // afterwards hasValue no longer accepts a node.
    launch { failure = runCatching { SecureStorageMigrator.collectBatches(batching.migrator) }.exceptionOrNull() }.join()
    assertEquals(listOf(listOf(node, "boom")), batching.batches)
    assertEquals("boom", failure!!.message)
    assertFalse(batching.migrator.hasValue(b0.o_2()))

    val queued = Batching()
    queued.channel.l(3)
    queued.channel.l(4)
    // drainAndEmitError, called directly, hands on 3 and 4 as one batch.
    queued.migrator.drainAndEmitError(IllegalStateException())
    assertEquals(listOf(listOf(3, 4)), queued.batches)
  }

  @Test
  fun completionActionRunsWhenTheScopesTaskCompletes() {
    val block = Block(KeyBuilder(13, false), null, 11)
    val job = Job()
    var ran = false
    // With the job wrapped in a Task, the action runs only when the job completes.
    KeyBuilder(Scope(Task(job)), CompletionAction { ran = true }, block)
    assertFalse(ran)
    job.complete()
    assertTrue(ran)

    val plainJob = Job()
    var ranWithoutTask = false
    // A scope over a bare Job gets no hook, so completing it runs nothing.
    KeyBuilder(Scope(plainJob), CompletionAction { ranWithoutTask = true }, block)
    plainJob.complete()
    assertFalse(ranWithoutTask)
  }

  @Test
  fun resultSinkLibraryFileAndLog() {
    val sink = KeyBuilder(21, false)
    sink.success("done")
    assertEquals("done", sink.first)
    val context = RuntimeEnvironment.getApplication()
    // The library file is System.mapLibraryName("flutter") inside the app's private lib directory.
    assertEquals(File(context.getDir("lib", Context.MODE_PRIVATE), System.mapLibraryName("flutter")), sink.getLibraryFile(context))

    // Logging does nothing until fourth holds a listener; after that, "%.1f%%" with 12.5 is logged
    // under FlutterJNI as "12.5%".
    sink.logFormatted("%.1f%%", 12.5)
    assertTrue(ShadowLog.getLogsForTag("FlutterJNI").isEmpty())
    sink.fourth = ListenerAdapter(0, null)
    sink.logFormatted("%.1f%%", 12.5)
    assertEquals("12.5%", ShadowLog.getLogsForTag("FlutterJNI").single().msg)
  }
}
