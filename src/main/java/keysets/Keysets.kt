/*
 * Builds key output prefixes and holds lookup types for key serialization. Each prefix is five
 * bytes: a marker byte, 1 or 0, then the ID as a big-endian int, ByteBuffer's default order.
 */
package keysets

import android.content.SharedPreferences
import binary.Bytes
import java.nio.ByteBuffer

object OutputPrefixes {
  val EMPTY = Bytes(ByteArray(0))

  /**
   * A null id throws NullPointerException through !!; id 5, for example, gives the bytes 01 00 00
   * 00 05.
   */
  fun withId(id: Int?) = prefix(1, id!!)

  fun withLegacyId(id: Int?) = prefix(0, id!!)

  private fun prefix(marker: Int, id: Int) = Bytes(ByteBuffer.allocate(5).put(marker.toByte()).putInt(id).array())
}

class SerializationRegistry(
  val keySerializers: Map<Any?, Any?> = HashMap(),
  val parametersParsers: Map<Any?, Any?> = HashMap(),
  val parametersSerializers: Map<Any?, Any?> = HashMap(),
  val keyParsers: Map<Any?, Any?> = HashMap()
)

data class ParserIndex(val type: Class<*>, val objectIdentifier: Any?)

open class ParametersParser(val objectIdentifier: String)

open class KeyParser(val objectIdentifier: String)

class ParametersSerialization

// The stored data of the secure storage.
class SerializedData(val preferences: SharedPreferences)
