package shared

import adapters.ListenerAdapter
import android.media.ImageReader
import android.view.Surface
import app.crypto.KeyBuilder
import cameracore.ImageSource
import java.util.concurrent.Executor

// Holds content of a kind: key material (Bytes), or with kind 22 an ImageReader, as an ImageSource.
open class Wrapper(val kind: Int, val content: Any?) : ImageSource {
  var listener: ListenerAdapter? = null
  var executor: Executor? = null

  override fun getSurface(): Surface = (content as ImageReader).surface

  // The camera device, which is not rebuilt here, delivers images to the listener on the executor.
  override fun setListener(listener: ListenerAdapter, executor: Executor) {
    this.listener = listener
    this.executor = executor
  }

  override fun close() = (content as ImageReader).close()
}

class Block(val builder: KeyBuilder, val x: Any?, val kind: Int)

class Operation
