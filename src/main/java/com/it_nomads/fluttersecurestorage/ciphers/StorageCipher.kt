/*
 * Encrypts and decrypts byte arrays, and can delete its key given a Context.
 */
package com.it_nomads.fluttersecurestorage.ciphers

import android.content.Context

interface StorageCipher {
  fun encrypt(plaintext: ByteArray): ByteArray

  fun deleteKey(context: Context)

  fun decrypt(data: ByteArray): ByteArray
}
