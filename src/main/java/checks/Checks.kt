package checks

import android.util.Log
import java.security.GeneralSecurityException

object Checks {
  // Reports a failed check; the caller then returns null.
  fun fail(message: String) {
    Log.e("Checks", message)
  }

  fun failWith(message: String, value: Any?) {
    // Appends value's string form to message; a null value shows as "null".
    throw GeneralSecurityException(message + value)
  }

  fun unsupported() {
    throw UnsupportedOperationException()
  }
}
