/*
 * Checks that after MainActivity starts, its storage sits on the custom-cipher preferences and
 * holds the value seeded in the fallback ones, encrypted so that the storage's cipher recovers it.
 */
package app

import android.content.Context
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startMovesTheStorageToTheNewPreferences() {
    val context = RuntimeEnvironment.getApplication()
    // Seeded before the activity starts, so there is a value to carry over.
    context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE).edit().putString("token", "secret").commit()

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    val moved = context.getSharedPreferences("FlutterSecureStorageCustomCipher", Context.MODE_PRIVATE)
    assertSame(moved, activity.storage.preferences)
    val stored = Base64.decode(moved.getString("token", null), Base64.DEFAULT)
    // Stored values are Base64 text of ciphertext: decoding, then decrypting, should give back
    // "secret".
    assertEquals("secret", String(activity.storage.cipher.decrypt(stored)))
  }
}
