/*
 * Holds an integer kind and an optional target object, fixed at construction.
 */
package adapters

class ListenerAdapter(val kind: Int, val target: Any?)
