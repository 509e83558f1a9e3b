// Stand-in for CameraX's quirk of that name, which is outside code: only its class literal is used.
package androidx.camera.core.internal.compat.quirk

class IncorrectJpegMetadataQuirk
