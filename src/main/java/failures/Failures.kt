/*
 * Appends value to message and reports it through Checks.fail.
 */
package failures

import checks.Checks

object Failures {
  fun withValue(message: String, value: Any?) = Checks.fail(message + value)
}
