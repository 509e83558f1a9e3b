/*
 * Declares Dependency, an empty class with no members or state.
 */
package runtime

class Dependency
