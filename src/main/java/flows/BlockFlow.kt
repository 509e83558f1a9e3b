/*
 * Bundles a block, a coroutine context, a capacity and an overflow policy.
 */
package flows

import channels.OverflowPolicy
import kotlin.coroutines.CoroutineContext
import shared.Block

class BlockFlow(val block: Block, val context: CoroutineContext, val capacity: Int, val overflow: OverflowPolicy)
