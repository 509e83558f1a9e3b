/*
 * Two empty classes and l_2, a five-field data class.
 */
package k0

class w0_2

class e0_2

data class l_2(val surface: w0_2, val sharedSurfaces: List<*>, val mirrorMode: Int, val surfaceGroupId: Int, val dynamicRange: e0.d0_2)
