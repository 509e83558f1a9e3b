/*
 * A strategy identified only by an integer kind.
 */
package loading

class Strategy(val kind: Int)
