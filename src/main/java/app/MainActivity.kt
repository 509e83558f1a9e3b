package app

import android.app.Activity
import android.os.Bundle
import android.util.Log
import app.crypto.KeyBuilder
import app.crypto.PreferencesConfig
import app.crypto.StorageHandler
import app.storage.SecureStorageMigrator
import b5.i0_2
import java.security.KeyPairGenerator
import javax.crypto.Cipher

// Opens the secure storage and moves it from the fallback preferences to the new ones.
class MainActivity : Activity() {
  lateinit var storage: StorageHandler

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val config = PreferencesConfig("FlutterSecureKeyStorage")
    // The key-wrapping cipher: it encrypts a new storage key, or decrypts the stored one.
    val keyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    // An empty preferences file holds no wrapped key yet, so a new key is wrapped with the public
    // key; otherwise the stored one is unwrapped with the private key.
    if (getSharedPreferences(config.getSharedPreferencesName(), MODE_PRIVATE).all.isEmpty()) {
      keyCipher.init(Cipher.ENCRYPT_MODE, wrappingKeys.public)
    } else {
      keyCipher.init(Cipher.DECRYPT_MODE, wrappingKeys.private)
    }
    val fallback = b6.EncryptedPreferences(getSharedPreferences("FlutterSecureStorage", MODE_PRIVATE))
    storage = StorageHandler(fallback, KeyBuilder(this, keyCipher, config), config)
    Log.i(TAG, "Secure storage opened on the fallback preferences")
    val migrator = SecureStorageMigrator()
    migrator.primary = fallback
    migrator.secondary = getSharedPreferences("FlutterSecureStorageCustomCipher", MODE_PRIVATE)
    // Kind 0 makes i0_2 run its Runnable, which logs once the storage is ready.
    migrator.tertiary = i0_2(0, Runnable { Log.i(TAG, "Secure storage ready") }, null)
    migrator.quaternary = a6.MigrationResult()
    migrator.collector = storage
    // Called last, once every field is set; it starts the move.
    migrator.onSuccess(null)
  }

  companion object {
    private const val TAG = "MainActivity"

    // A plain JCE key pair stands in for the device keystore's key, which a phone keeps across starts.
    private val wrappingKeys by lazy { KeyPairGenerator.getInstance("RSA").generateKeyPair() }
  }
}
