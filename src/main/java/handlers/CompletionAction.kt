/*
 * A single-method action that takes a nullable Throwable cause.
 */
package handlers

fun interface CompletionAction {
  fun run(cause: Throwable?)
}
