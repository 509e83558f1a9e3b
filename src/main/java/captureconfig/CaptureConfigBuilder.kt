/*
 * Builds a capture config as a copy; templateType defaults to -1.
 */
package captureconfig

data class CaptureConfigBuilder(var templateType: Int = -1) {
  fun build() = copy()
}
