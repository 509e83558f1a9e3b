/*
 * Wraps a byte array, holding the very array it is given.
 */
package binary

class Bytes(val data: ByteArray)
