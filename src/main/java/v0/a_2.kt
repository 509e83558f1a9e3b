package v0

// A dual-surface node's two outputs, a and b: each with c its rotation and d, f, g its settings.
class a_2(val a: Output, val b: Output) {
  class Output(val c: Int, val d: Any?, val f: Any?, val g: Any?)
}
