/*
 * A token identified only by an integer kind.
 */
package signals

class Token(val kind: Int)
