/*
 * A flat feature array with its frame count and per-frame dimension.
 */
package app.audio2

data class LfrResult(val data: FloatArray, val numFrames: Int, val featDim: Int)
