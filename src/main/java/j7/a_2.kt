package j7

import checks.Checks

object a_2 {
  fun m(message: String) = Checks.fail(message)
}
