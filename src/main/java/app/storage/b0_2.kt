/*
 * Declares b0_2, an empty class with no members or state.
 */
package app.storage

class b0_2
