/*
 * Final features plus the fbank data, each with its own frame count.
 */
package app.audio2

data class SenseVoiceFrontendWithFbankResult(
    val feats: FloatArray,
    val numFrames: Int,
    val featDim: Int,
    val fbankData: FloatArray,
    val numFbankFrames: Int
)
