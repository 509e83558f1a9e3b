/*
 * Shared helpers: checks that throw IllegalStateException or IllegalArgumentException on a false
 * condition, a main-thread guard, a cached background pool, a main-Looper executor, and thin
 * factories for channels and ImageReaders.
 */
package util

import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import capture.CaptureCallbackBundle
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object Preconditions {
  fun checkState(message: String, condition: Boolean) {
    if (!condition) throw IllegalStateException(message)
  }

  fun checkArgument(message: String, condition: Boolean) {
    if (!condition) throw IllegalArgumentException(message)
  }
}

object ThreadChecks {
  /**
   * A thread without a Looper gets null, which differs from the main Looper, so it fails too.
   */
  fun checkMainThread() =
    Preconditions.checkState("Not in application's main thread", Looper.myLooper() == Looper.getMainLooper())
}

object ExecutorUtil {
  /**
   * Made on first use by the lazy delegate, then shared by every caller.
   */
  private val background by lazy { Executors.newCachedThreadPool() }

  fun defaultExecutor(): Executor = background

  // Runs each task on the main Looper.
  fun mainExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}

object CallbackUtil {
  fun add(bundle: CaptureCallbackBundle, callback: Any?) {
    bundle.add(callback)
  }
}

object ChannelFactory {
  fun create(capacity: Int) = n7.h_2(capacity)
}

object ImageReaderFactory {
  fun create(width: Int, height: Int, format: Int, maxImages: Int): ImageReader =
    ImageReader.newInstance(width, height, format, maxImages)
}
