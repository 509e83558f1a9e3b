/*
 * Declares e_2, an empty class with no members or state.
 */
package i3

class e_2
