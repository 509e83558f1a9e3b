package imaging

import android.util.Size
import android.view.Surface
import app.crypto.CaptureNode
import cameracore.ImageSource
import futures.ListenableFuture
import java.util.concurrent.CompletableFuture
import shared.Wrapper
import util.ImageReaderFactory

class NodeConsumer(val node: CaptureNode, val kind: Int)

class MetadataImageReader(width: Int, height: Int, format: Int, maxImages: Int) :
  Wrapper(22, ImageReaderFactory.create(width, height, format, maxImages)) {
  // The callback that the camera reports capture results to.
  val cameraCallback = Any()
}

// A surface ready for use; once closed, its termination future completes.
class ReadySurface(val surface: Surface, val size: Size, val format: Int) {
  /**
   * Completes on the first close only; later closes leave it as it is.
   */
  val terminationFuture = CompletableFuture<Void?>()

  fun close() {
    terminationFuture.complete(null)
  }

  /**
   * Already completed with the surface, so listeners run without waiting.
   */
  fun c(): ListenableFuture<Any?> = ListenableFuture<Any?>().apply { complete(surface) }
}

class ClosingImageReader(val source: ImageSource) {
  fun close() = source.close()
}
