/*
 * Looks up camera infos by id and bundles one node's output list, configs, lens facing and support
 * flag.
 */
package y

// The known cameras' infos by camera id.
class k1(private val infos: Map<String, Any>) {
  /**
   * An unknown id gives null.
   */
  fun d(cameraId: String): Any? = infos[cameraId]
}

class n1_2(val a: k1)

class q1_2

data class y0_2(
  val outputList: q1_2,
  val node: app.storage.b0_2,
  val lensFacing: Int,
  val rawConfigs: Map<*, *>,
  val outConfigs: Map<*, *>,
  val processorConfig: b0.i0_2,
  val useCaseConfig: x.n1_2,
  val supported: Boolean
)
