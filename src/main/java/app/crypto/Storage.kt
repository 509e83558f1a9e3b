package app.crypto

import android.content.SharedPreferences
import android.util.Base64
import b5.i0_2
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipher
import keysets.SerializedData

interface MigrationCallback {
  fun onMigrationCompleted(result: Any?)

  fun onMigrationFailed(e: Exception)
}

// The storage's options: the preferences file that holds the wrapped key, and whether a failed
// migration deletes all data.
class PreferencesConfig(private val name: String, val resetOnError: Boolean = false) {
  fun getSharedPreferencesName() = name
}

// The secure storage: its values stand in preferences, encrypted with cipher.
class StorageHandler(var preferences: SharedPreferences, val cipher: StorageCipher, val options: PreferencesConfig) {

  // Copies every value stored in from into to, encrypted with cipher and Base64-encoded.
  fun copyEncrypted(from: SharedPreferences, to: SharedPreferences, cipher: StorageCipher) {
    val editor = to.edit()
    for ((key, value) in from.all) {
      // Every value, of any type, becomes its toString() bytes, so a non-string value reads back
      // as its string form.
      editor.putString(key, Base64.encodeToString(cipher.encrypt(value.toString().toByteArray()), Base64.DEFAULT))
    }
    // commit() writes synchronously, so the copied values are stored before this returns.
    editor.commit()
  }

  fun deleteAll(data: SerializedData, callback: MigrationCallback) {
    data.preferences.edit().clear().commit()
    // The clear is committed before the callback, which gets null as the result.
    callback.onMigrationCompleted(null)
  }

  companion object {
    const val MIGRATION_COMPLETED = "migrationCompleted"

    @JvmStatic
    fun runFollowUp(followUp: i0_2) = followUp.run()

    @JvmStatic
    fun completeMigration(data: SerializedData) {
      data.preferences.edit().putBoolean(MIGRATION_COMPLETED, true).commit()
    }
  }
}
