/*
 * Declares an empty d0_2 and i, a five-value data class.
 */
package e0

class d0_2

data class i(val a: Any?, val b: Any?, val c: Any?, val d: Any?, val e: Any?)
