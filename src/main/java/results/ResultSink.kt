package results

interface ResultSink {
  fun success(o: Any?)

  fun onError(s: String, o: Any?)
}
