/*
 * Declares f_2, an empty class with no members or state.
 */
package n3

class f_2
