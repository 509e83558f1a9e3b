/*
 * MAC parameters, namely key size, tag size, variant and hash type, each nullable, plus their
 * enums.
 */
package macparams

enum class HashType { SHA1, SHA224, SHA256, SHA384, SHA512 }

enum class MacVariant { NO_PREFIX, PREFIXED, LEGACY_PREFIXED }

data class MacParameters(val keySize: Int?, val tagSize: Int?, val variant: MacVariant?, val hashType: HashType?)
