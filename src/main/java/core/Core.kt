package core

import android.hardware.camera2.CameraDevice
import captureconfig.CaptureConfigBuilder
import cameracore.ImageCaptureConfig

object StringUtil {
  /**
   * A null part becomes "null" in the result, not an empty string.
   */
  fun concat(a: String?, b: String?, c: String?) = a + b + c
}

interface OptionUnpacker {
  fun unpack(config: ImageCaptureConfig, builder: CaptureConfigBuilder)
}

// The unpacker that an image-capture config carries: its capture requests use the still-capture template.
object StillCaptureUnpacker : OptionUnpacker {
  override fun unpack(config: ImageCaptureConfig, builder: CaptureConfigBuilder) {
    // Overwrites any template set before; config is not read.
    builder.templateType = CameraDevice.TEMPLATE_STILL_CAPTURE
  }
}

class Controller

class Session
