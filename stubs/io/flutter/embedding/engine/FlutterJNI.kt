// Stand-in for the Flutter engine's JNI bridge, which is outside code: a(message) writes the message to the log.
package io.flutter.embedding.engine

import android.util.Log

object FlutterJNI {
  fun a(message: String) {
    Log.i("FlutterJNI", message)
  }
}
