/*
 * Per-window head outputs; only frame probabilities are required, the others nullable.
 */
package app.audio

data class HeadWindowOutputs(
    val frameProbs: FloatArray,
    val boundaryProbs: FloatArray?,
    val offsetPreds: FloatArray?,
    val videoProbs: FloatArray?
)
