/*
 * A sink taking either a result or an error with details.
 */
package results

interface ResultSink {
  fun success(result: Any?)

  fun onError(message: String, details: Any?)
}
