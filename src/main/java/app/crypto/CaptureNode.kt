package app.crypto

import capture.CaptureInput
import imaging.ClosingImageReader
import inject.Provider

// The capture node: one input and its readers. As a provider, each get() gives a new node of its kind.
class CaptureNode(val kind: Int) : Provider {
  var input: CaptureInput? = null
  var primaryReader: ClosingImageReader? = null
  var secondaryReader: ClosingImageReader? = null

  /**
   * Gives a fresh node on each call, with input and readers unset.
   */
  override fun get(): Any = CaptureNode(kind)
}
