/*
 * Exercises encrypted storage on Robolectric preferences. KeyBuilder acts as a storage cipher
 * whose key is wrapped into the "keys" file, and StorageHandler holds the active preferences.
 * SecureStorageMigrator copies values from an older EncryptedPreferences file into the "new" file,
 * and KeyBuilder also acts as a migration callback. A migration either switches the handler to the
 * new file or leaves it on the fallback, and in both cases marks its MigrationResult done.
 * Builders come from cipher(), so later builders read back the key the first one stored.
 */
package app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.storage.SecureStorageMigrator
import b5.i0_2
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import keysets.SerializedData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
  /**
   * config names the "keys" file in which cipher builders keep their wrapped key; deleteKey
   * removes that entry from it.
   */
  private val context = RuntimeEnvironment.getApplication()
  private val config = PreferencesConfig("keys")

  // A plain JCE key stands in for the keystore key that wraps the storage key.
  private val wrappingKey = KeyGenerator.getInstance("AES").generateKey()

  private fun prefs(name: String): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

  private fun cipher(): KeyBuilder {
    val keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    // The mode follows what is stored: with "keys" empty the builder gets an encrypting cipher,
    // and once a key is stored every later builder gets a decrypting one, which is how a second
    // builder can open what the first sealed.
    keyCipher.init(if (prefs("keys").all.isEmpty()) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, wrappingKey)
    return KeyBuilder(context, keyCipher, config)
  }

  /**
   * Wires a migrator from the fallback file into "new", reporting to the given storage handler;
   * followUp runs after a successful copy, and the MigrationResult in quaternary records when the
   * migration is done.
   */
  private fun migrator(storage: StorageHandler, fallback: b6.EncryptedPreferences, followUp: Runnable = Runnable {}) =
    SecureStorageMigrator().apply {
      primary = fallback
      secondary = prefs("new")
      tertiary = i0_2(0, followUp, null)
      quaternary = a6.MigrationResult()
      collector = storage
    }

  @Test
  fun cipherRoundTripsAcrossBuilders() {
    val sealed = cipher().encrypt("hello".toByteArray())
    // Sealing adds a fixed 28 bytes, so the 5 bytes of "hello" become 12 + 5 + 16 = 33.
    assertEquals(12 + 5 + 16, sealed.size)
    assertEquals("hello", String(cipher().decrypt(sealed)))
  }

  @Test
  fun tamperedCiphertextFailsAndDeleteRemovesOnlyTheWrappedKey() {
    val builder = cipher()
    val sealed = builder.encrypt(byteArrayOf(1, 2, 3))
    // Changing a single byte, here index 13, is enough for decrypt to throw.
    sealed[13] = (sealed[13] + 1).toByte()
    assertThrows(GeneralSecurityException::class.java) { builder.decrypt(sealed) }
    // An unrelated entry in "keys" survives deleteKey, so the delete touches only the builder's
    // own entry.
    prefs("keys").edit().putString("other", "kept").commit()
    builder.deleteKey(context)
    assertEquals(setOf("other"), prefs("keys").all.keys)
  }

  @Test
  fun migrationMovesValuesIntoTheNewPreferences() {
    val fallback = b6.EncryptedPreferences(prefs("old"))
    fallback.edit().putString("token", "secret").commit()
    val cipher = cipher()
    var followedUp = false
    val storage = StorageHandler(fallback, cipher, config)
    val migrator = migrator(storage, fallback) { followedUp = true }
    // onSuccess copies the token into "new" as Base64 of its encrypted bytes, switches the handler
    // to that file, runs the follow-up and marks the result done; the last line undoes the Base64
    // and the encryption to get "secret" back.
    migrator.onSuccess(null)
    assertSame(prefs("new"), storage.preferences)
    assertTrue(followedUp)
    assertTrue((migrator.quaternary as a6.MigrationResult).isDone)
    assertEquals("secret", String(cipher.decrypt(Base64.decode(prefs("new").getString("token", null), Base64.DEFAULT))))
  }

  @Test
  fun failedCopyOrCipherLeavesTheStorageOnTheFallback() {
    val fallback = b6.EncryptedPreferences(prefs("old"))
    fallback.edit().putString("token", "secret").commit()
    // A storage cipher without a key makes the copy throw.
    val broken = StorageHandler(prefs("new"), KeyBuilder(3, false), config)
    val copyFails = migrator(broken, fallback)
    copyFails.onSuccess(null)
    // The failed copy does not escape onSuccess: the handler stays on the fallback, yet the result
    // is still marked done.
    assertSame(fallback, broken.preferences)
    assertTrue((copyFails.quaternary as a6.MigrationResult).isDone)

    val storage = StorageHandler(prefs("new"), cipher(), config)
    val cipherFails = migrator(storage, fallback)
    // A failure reported before any copy has the same outcome as a failed copy.
    cipherFails.onFailure(Exception("no keystore"))
    assertSame(fallback, storage.preferences)
    assertTrue((cipherFails.quaternary as a6.MigrationResult).isDone)
  }

  /**
   * Records each callback in order, as the string "completed" or as the exception itself.
   */
  private class Events : MigrationCallback {
    val seen = ArrayList<Any?>()

    override fun onMigrationCompleted(result: Any?) {
      seen += "completed"
    }

    override fun onMigrationFailed(e: Exception) {
      seen += e
    }
  }

  @Test
  fun migrationCallbackRecordsCompletionBeforeTellingTheCaller() {
    val data = SerializedData(prefs("data"))
    val events = Events()
    // Completion both writes MIGRATION_COMPLETED as true into the data file and forwards one
    // completed event.
    KeyBuilder(StorageHandler(prefs("data"), cipher(), config), data, events, "AES").onMigrationCompleted(null)
    assertTrue(prefs("data").getBoolean(StorageHandler.MIGRATION_COMPLETED, false))
    assertEquals(listOf("completed"), events.seen)
  }

  @Test
  fun migrationFailureResetsOrIsPassedOn() {
    val data = SerializedData(prefs("data"))
    prefs("data").edit().putString("token", "secret").commit()
    val events = Events()
    val resetting = StorageHandler(prefs("data"), cipher(), PreferencesConfig("keys", resetOnError = true))
    // With resetOnError set, a failure clears the data file down to the MIGRATION_COMPLETED flag
    // and is reported as a completion, not a failure.
    KeyBuilder(resetting, data, events, "AES").onMigrationFailed(Exception("bad key"))
    assertEquals(setOf(StorageHandler.MIGRATION_COMPLETED), prefs("data").all.keys)
    assertEquals(listOf("completed"), events.seen)

    val cause = Exception("bad key")
    // Without the reset, the failure is passed on in a new exception whose message names the
    // algorithm string "AES" given to the builder and whose cause is the original.
    KeyBuilder(StorageHandler(prefs("data"), cipher(), config), data, events, "AES").onMigrationFailed(cause)
    val failure = events.seen.last() as Exception
    assertTrue(failure.message!!.contains("algorithm change (AES)"))
    assertSame(cause, failure.cause)
  }
}
