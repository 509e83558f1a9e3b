/*
 * An edge holding a mutable consumer, null until one is set.
 */
package edges

import imaging.NodeConsumer

class ConsumerEdge {
  var consumer: NodeConsumer? = null
}
