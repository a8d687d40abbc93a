/*
 * Pairs a map of stream specs with the highest supported frame rate.
 */
package camera.usecase

data class StreamSpecQueryResult(
    val streamSpecs: Map<*, *>,
    val maxSupportedFrameRate: Int,
)
