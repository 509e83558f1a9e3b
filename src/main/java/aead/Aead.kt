/*
 * Holds GCM, EAX and CTR-HMAC parameter sets and a CTR-HMAC key as plain values; CtrHmacParameters
 * also derives from its variant whether a key needs an ID.
 */
package aead

import binary.Bytes
import shared.Wrapper

enum class AeadVariant { NO_PREFIX, PREFIXED, LEGACY_PREFIXED }

data class GcmParameters(val keySize: Int?, val ivSize: Int?, val tagSize: Int?, val variant: AeadVariant?)

data class EaxParameters(val keySize: Int?, val ivSize: Int?, val tagSize: Int?, val variant: AeadVariant?)

data class CtrHmacParameters(val aesKeySize: Int, val hmacKeySize: Int, val variant: AeadVariant) {
  /**
   * NO_PREFIX gives false; both prefixed variants give true.
   */
  fun hasIdRequirement() = variant != AeadVariant.NO_PREFIX
}

class CtrHmacKey(
  val parameters: CtrHmacParameters?,
  val aesKey: Wrapper?,
  val hmacKey: Wrapper?,
  val outputPrefix: Bytes?,
  val idRequirement: Int?
)
