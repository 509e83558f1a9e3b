/*
 * Declares GrowableArray, holding only a size, and an empty KeyedArray.
 */
package collections

class GrowableArray(val size: Int)

class KeyedArray
