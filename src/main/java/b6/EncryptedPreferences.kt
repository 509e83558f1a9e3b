package b6

import android.content.SharedPreferences

// The fallback storage, the encrypted preferences. Their library's own encryption is outside code, so
// this hands every call on to the preferences it is given.
class EncryptedPreferences(preferences: SharedPreferences) : SharedPreferences by preferences
