/*
 * Copies a list into a new ArrayList, detached from the source.
 */
package lists

object ListUtil {
  fun copy(list: List<*>): List<*> = ArrayList(list)
}
