package u0

import imaging.ReadySurface
import java.util.function.Function

// An output edge: g its settings, c whether it has a surface of its own, l its surface,
// j whether a consumer is linked, output the surface output made for it.
class l_2(val g: e0.i, val c: Boolean, val l: ReadySurface) {
  var j = false
  var output: Any? = null
  var closed = false

  /**
   * Throws IllegalStateException once closed is true.
   */
  fun a() = i4.wa.f("Edge is already closed.", !closed)
}

// Makes the edge's surface output once its surface is ready.
class i(val edge: l_2, val surfaceOutput: ReadySurface, val rotation: Int, val previewEdge: e0.i, val streamEdge: e0.i) :
  Function<Any?, Any?> {
  var surface: Any? = null

  /**
   * Returns this function object itself, now holding surface, as the surface output.
   */
  override fun apply(surface: Any?): Any? = also { it.surface = surface }
}
