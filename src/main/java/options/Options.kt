/*
 * Option key strings for a target's name and its executor.
 */
package options

object TargetOptions {
  const val TARGET_NAME = "target.name"
}

object ExecutorOptions {
  const val EXECUTOR = "executor"
}
