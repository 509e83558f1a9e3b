package b5

// A task whose kind says what it does. Kind 28 is a processor node's output callback: it hands the
// surface output it is given to the output edge in second. Any other kind runs first, a Runnable.
class i0_2(val kind: Int, val first: Any?, val second: Any?) : Runnable {
  fun onSuccess(value: Any?) {
    (second as u0.l_2).output = value
  }

  override fun run() {
    (first as Runnable).run()
  }
}
