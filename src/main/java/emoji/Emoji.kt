package emoji

import app.crypto.KeyBuilder
import fonts.MetadataList

// Entry index of the builder's metadata list.
class EmojiMetadata(private val builder: KeyBuilder, val index: Int) {
  fun metadataItem(): MetadataList {
    val list = builder.first as MetadataList
    // Skips the 4-byte length; entries are 4-byte offsets, so index 2 sits 12 bytes past the
    // vector start.
    val element = vectorStart(list, 6) + 4 + index * 4
    return MetadataList(list.buffer, element + list.buffer.getInt(element))
  }

  fun codepointAt(i: Int): Int {
    val item = metadataItem()
    return item.buffer.getInt(vectorStart(item, 16) + 4 + i * 4)
  }

  private fun vectorStart(table: MetadataList, field: Int): Int {
    val position = table.offset(field) + table.position
    return position + table.buffer.getInt(position)
  }
}

// The trie: each node's children by code point; the node that ends an entry's sequence holds it.
class EmojiNode(size: Int) {
  val children = HashMap<Int, EmojiNode>(size)
  var data: EmojiMetadata? = null

  fun put(metadata: EmojiMetadata, start: Int, end: Int) {
    val child = children.getOrPut(metadata.codepointAt(start)) { EmojiNode(1) }
    // end is inclusive: put(m, 0, 2) adds three levels, for code points 0 to 2, and stores m on
    // the last.
    if (end > start) child.put(metadata, start + 1, end) else child.data = metadata
  }
}
