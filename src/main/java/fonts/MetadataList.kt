package fonts

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

// A flat-buffer table: the emoji metadata list, or one of its items.
class MetadataList(buffer: ByteBuffer, position: Int) : Table() {
  init {
    // Binds the table to buffer at position; every field read is relative to it.
    __reset(position, buffer)
  }

  val buffer: ByteBuffer get() = bb
  val position: Int get() = bb_pos

  // The field's offset from position, or 0 when the field is absent.
  fun offset(field: Int) = __offset(field)
}
