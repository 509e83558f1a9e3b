package com.it_nomads.fluttersecurestorage.ciphers

import android.content.Context

// The storage cipher: c encrypts, e decrypts, d deletes its key.
interface f_2 {
  fun c(bs: ByteArray): ByteArray

  fun d(context: Context)

  fun e(bs: ByteArray): ByteArray
}
