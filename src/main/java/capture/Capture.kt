package capture

import android.hardware.camera2.CameraCharacteristics
import cameracore.QuirkSet
import imaging.ClosingImageReader
import java.util.concurrent.Executor

class ProcessingNode(val executor: Executor?, val characteristics: CameraCharacteristics) {
  // No device quirk is known for this host.
  val quirks = QuirkSet(emptyList())
}

/**
 * A plain list, so it accepts null and duplicate callbacks.
 */
class CaptureCallbackBundle : ArrayList<Any?>()

// Closes the reader (none for the postview surface, kind 1).
class SurfaceCloser(private val reader: ClosingImageReader?, val kind: Int) : Runnable {
  override fun run() {
    // A null reader makes run a no-op.
    reader?.close()
  }
}
