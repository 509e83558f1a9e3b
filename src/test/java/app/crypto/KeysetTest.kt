/*
 * Checks KeyBuilder in four roles, each set up through a different constructor: an AEAD parameters
 * builder whose sizes are set one at a time, a MAC parameters builder, a builder of AEAD keys that
 * derives each key's output prefix, and a registry builder for parsers. The builds return the
 * object, return null when an input is missing or inconsistent, or throw a
 * GeneralSecurityException for a size the rules refuse. Tests share only the helpers mac and
 * aeadKey, and each builds fresh objects.
 */
package app.crypto

import aead.AeadVariant
import aead.CtrHmacParameters
import aead.EaxParameters
import aead.GcmParameters
import binary.Bytes
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import keysets.KeyParser
import keysets.ParametersParser
import keysets.SerializationRegistry
import macparams.HashType
import macparams.MacParameters
import macparams.MacVariant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shared.Wrapper

@RunWith(RobolectricTestRunner::class)
class KeysetTest {
  /**
   * Builds MAC parameters with no output prefix; the tag size may be null, which makes the build
   * return null instead of throwing.
   */
  private fun mac(keySize: Int, tagSize: Int, hash: HashType) =
    KeyBuilder(keySize, tagSize, hash, MacVariant.NO_PREFIX, 2).buildKeyParameters()

  @Test
  fun buildersMakeParametersFromTheSetSizes() {
    // One builder serves both AEAD formats: after key 32, IV 16 and the default tag, GCM and EAX
    // parameters both come out as (32, 16, 16), and the variant set in fourth is carried into
    // both.
    val builder = KeyBuilder(15, false)
    builder.setKeySize(32)
    builder.setIvSize(16)
    builder.setDefaultTagSize()
    builder.fourth = AeadVariant.PREFIXED
    assertEquals(GcmParameters(32, 16, 16, AeadVariant.PREFIXED), builder.buildKeyFormat())
    assertEquals(EaxParameters(32, 16, 16, AeadVariant.PREFIXED), builder.buildParameters())
    assertEquals(MacParameters(32, 16, MacVariant.NO_PREFIX, HashType.SHA256), mac(32, 16, HashType.SHA256))
  }

  @Test
  fun sizeRulesThrow() {
    // assertThrows accepts subclasses, so the GeneralSecurityException checks also pass for
    // InvalidAlgorithmParameterException; a 21-byte tag is one more than a SHA-1 digest's 20
    // bytes.
    assertThrows(InvalidAlgorithmParameterException::class.java) { KeyBuilder(15, false).setKeySize(20) }
    assertThrows(GeneralSecurityException::class.java) { KeyBuilder(15, false).setIvSize(8) }
    assertThrows(InvalidAlgorithmParameterException::class.java) { mac(8, 16, HashType.SHA256) }
    assertThrows(GeneralSecurityException::class.java) { mac(16, 9, HashType.SHA256) }
    assertThrows(GeneralSecurityException::class.java) { mac(16, 21, HashType.SHA1) }
  }

  @Test
  fun missingFieldsGiveNull() {
    // The tag size is never set here, so both builds give null rather than throwing; a MAC with a
    // null tag size does the same.
    val builder = KeyBuilder(15, false)
    builder.setKeySize(16)
    builder.setDefaultIvSize()
    assertNull(builder.buildKeyFormat())
    assertNull(builder.buildParameters())
    assertNull(KeyBuilder(16, null, HashType.SHA256, MacVariant.NO_PREFIX, 2).buildKeyParameters())
  }

  /**
   * Key material is sized to CtrHmacParameters(16, 32, ...), with 16 bytes for the AES key by
   * default and 32 for the HMAC key, so only the arguments a test changes can cause a mismatch.
   */
  private fun aeadKey(variant: AeadVariant, id: Int?, aesKeySize: Int = 16) =
    KeyBuilder(CtrHmacParameters(16, 32, variant), Wrapper(0, Bytes(ByteArray(aesKeySize))), Wrapper(0, Bytes(ByteArray(32))), id, 2)
      .buildAeadKey()

  @Test
  fun aeadKeyCarriesTheOutputPrefixOfItsVariant() {
    // The prefix is a lead byte, 1 for PREFIXED and 0 for LEGACY_PREFIXED, then the id as four
    // big-endian bytes, so 0x0102 gives 00 00 01 02; NO_PREFIX gives an empty prefix.
    assertArrayEquals(ByteArray(0), aeadKey(AeadVariant.NO_PREFIX, null)!!.outputPrefix!!.data)
    assertArrayEquals(byteArrayOf(1, 0, 0, 1, 2), aeadKey(AeadVariant.PREFIXED, 0x0102)!!.outputPrefix!!.data)
    assertArrayEquals(byteArrayOf(0, 0, 0, 1, 2), aeadKey(AeadVariant.LEGACY_PREFIXED, 0x0102)!!.outputPrefix!!.data)
  }

  @Test
  fun aeadKeyRefusesMismatches() {
    // Each case gives null: a 32-byte AES key against parameters for 16, a prefixed variant with
    // no id, and an id given to a variant that takes none.
    assertNull(aeadKey(AeadVariant.NO_PREFIX, null, aesKeySize = 32))
    assertNull(aeadKey(AeadVariant.PREFIXED, null))
    assertNull(aeadKey(AeadVariant.NO_PREFIX, 7))
  }

  @Test
  fun registryBuilderRegistersOneParserPerIdentifier() {
    // Registering the same parser object again is accepted, but another object with the same
    // identifier throws; the registry handed in stays empty, while second, read as a map, ends
    // with one entry.
    val registry = SerializationRegistry()
    val builder = KeyBuilder(registry)
    val parser = ParametersParser("aes-gcm")
    builder.registerParser(parser)
    builder.registerParser(parser)
    assertThrows(GeneralSecurityException::class.java) { builder.registerParser(ParametersParser("aes-gcm")) }
    val keyParser = KeyParser("aes-gcm")
    builder.registerKeyParser(keyParser)
    assertThrows(GeneralSecurityException::class.java) { builder.registerKeyParser(KeyParser("aes-gcm")) }
    assertEquals(1, (builder.second as Map<*, *>).size)
    assertTrue(registry.parametersParsers.isEmpty() && registry.keyParsers.isEmpty())
  }
}
