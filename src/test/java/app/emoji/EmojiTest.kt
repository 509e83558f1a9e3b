/*
 * Checks the emoji lookup that KeyBuilder builds from a typeface and a FlatBuffers metadata list.
 * The helper metadata encodes entries by hand, and each test reads the two structures the builder
 * fills. One is a tree of EmojiNode keyed by code point, where the node for an entry's last code
 * point holds that entry's position. The other is a char array of entry ids. An entry with no code
 * points makes the whole build fail, and a list with no entries gives an empty tree and array.
 */
package app.emoji

import android.graphics.Typeface
import app.crypto.KeyBuilder
import com.google.flatbuffers.FlatBufferBuilder
import emoji.EmojiNode
import fonts.MetadataList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmojiTest {
  // A metadata list of entries (id, code points); with no entries, the list field is left out.
  private fun metadata(vararg entries: Pair<Int, IntArray>): MetadataList {
    // FlatBuffers writes from the back, so each entry's code point vector is finished before the
    // table that points to it.
    val builder = FlatBufferBuilder()
    val items = entries.map { (id, codepoints) ->
      builder.startVector(4, codepoints.size, 4)
      // Vector elements are prepended, so adding the code points in reverse leaves them in their
      // given order.
      codepoints.reversed().forEach { builder.addInt(it) }
      val vector = builder.endVector()
      // Seven field slots: the code point vector goes in slot 6 and the id in slot 0; with the
      // default of 0, an id of 0 would not be written.
      builder.startTable(7)
      if (codepoints.isNotEmpty()) builder.addOffset(6, vector, 0)
      builder.addInt(0, id, 0)
      builder.endTable()
    }
    // With no entries no vector is made and field 1 of the root is left out, giving an absent
    // list.
    val list = if (entries.isEmpty()) 0 else builder.createVectorOfTables(items.toIntArray())
    builder.startTable(2)
    if (entries.isNotEmpty()) builder.addOffset(1, list, 0)
    builder.finish(builder.endTable())
    val buffer = builder.dataBuffer()
    // The int at the data's start is the root table's offset from that start, so adding the
    // position gives the table's place in the buffer.
    return MetadataList(buffer, buffer.getInt(buffer.position()) + buffer.position())
  }

  @Test
  fun lookupFindsEachEntryByItsCodepoints() {
    val lookup = KeyBuilder(
      Typeface.DEFAULT,
      metadata(0x2764 to intArrayOf(0x2764), 0x1F600 to intArrayOf(0x1F600), 0x1F44B to intArrayOf(0x1F44B, 0x1F3FB))
    )
    // Each entry's index is its place in the list, and 0x1F44B followed by 0x1F3FB sits one level
    // deeper, under the node of its first code point.
    val root = lookup.third as EmojiNode
    assertEquals(0, root.children[0x2764]!!.data!!.index)
    assertEquals(1, root.children[0x1F600]!!.data!!.index)
    assertEquals(2, root.children[0x1F44B]!!.children[0x1F3FB]!!.data!!.index)
    // Ids take two chars each: 0x2764 fits one UTF-16 char at 0, and 0x1F600 needs a surrogate
    // pair, read from char 2.
    val ids = lookup.second as CharArray
    assertEquals("\u2764", String(ids, 0, 1))
    assertEquals(String(Character.toChars(0x1F600)), String(ids, 2, 2))
  }

  @Test
  fun entryWithoutCodepointsIsRefusedAndAbsentListIsEmpty() {
    // The empty second entry makes the whole build throw, so one bad entry refuses the list.
    val error = assertThrows(IllegalArgumentException::class.java) {
      KeyBuilder(Typeface.DEFAULT, metadata(0x2764 to intArrayOf(0x2764), 0x2765 to intArrayOf()))
    }
    assertEquals("invalid metadata codepoint length", error.message)
    val empty = KeyBuilder(Typeface.DEFAULT, metadata())
    assertTrue((empty.third as EmojiNode).children.isEmpty())
    assertEquals(0, (empty.second as CharArray).size)
  }
}
