package x

class n1_2

// A camera: a its id, i_2 its lens facing.
class l_2(val a: String, val i_2: Int)

object s_2 {
  // A camera is supported when its info is known.
  fun c(info: Any?) = info != null
}
