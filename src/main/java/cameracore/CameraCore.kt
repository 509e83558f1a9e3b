/*
 * Declares the camera image-source contract, a use case's options with the keys they are looked up
 * by, and a quirk lookup by type.
 */
package cameracore

import adapters.ListenerAdapter
import android.view.Surface
import java.util.concurrent.Executor

interface ImageSource {
  fun getSurface(): Surface

  fun setListener(listener: ListenerAdapter, executor: Executor)

  fun close()
}

// A use case's options by key, and the image format its input takes.
class ImageCaptureConfig(private val options: Map<String, Any?>, private val inputFormat: Int) {
  /**
   * A key present with a null value gives null, not default; only an absent key falls back to
   * default.
   */
  fun retrieveOption(key: String, default: Any?): Any? = if (key in options) options[key] else default

  fun getInputFormat() = inputFormat

  companion object {
    const val BUFFER_FORMAT = "imageCapture.bufferFormat"
    const val READER_PROVIDER = "imageCapture.imageReaderProxyProvider"
  }
}

object UseCaseConfig {
  const val CAPTURE_CONFIG_UNPACKER = "useCase.captureConfigUnpacker"
}

object ImageInputConfig {
  const val CAPTURE_MODE_FLAG = "imageInput.captureModeFlag"
  const val OUTPUT_FORMAT = "imageInput.outputFormat"
}

class QuirkSet(private val quirks: List<Any>) {
  /**
   * The first quirk that is an instance of type wins; no match gives null.
   */
  fun get(type: Class<*>): Any? = quirks.firstOrNull { type.isInstance(it) }
}

class CameraHandle
