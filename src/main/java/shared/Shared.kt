package shared

import adapters.ListenerAdapter
import android.media.ImageReader
import android.view.Surface
import app.crypto.KeyBuilder
import cameracore.ImageSource
import java.util.concurrent.Executor

// Holds content of a kind: key material (Bytes), or with kind 22 an ImageReader, as an ImageSource.
open class Wrapper(val kind: Int, val content: Any?) : ImageSource {
  /**
   * Valid only for kind 22 content; other content throws ClassCastException.
   */
  override fun getSurface(): Surface = (content as ImageReader).surface

  // The camera device, which would deliver images to the listener on the executor, is not rebuilt here:
  // no image arrives, so there is nothing to hand on.
  override fun setListener(listener: ListenerAdapter, executor: Executor) {}

  /**
   * Same cast as getSurface, so close also requires an ImageReader.
   */
  override fun close() = (content as ImageReader).close()
}

class Block(val builder: KeyBuilder, val x: Any?, val kind: Int)

class Operation
