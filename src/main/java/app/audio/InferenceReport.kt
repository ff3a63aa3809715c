/*
 * Result of one run: segments, duration, chunk count, stage timings, backend and model.
 */
package app.audio

data class InferenceReport(
    val segments: List<app.model.SponsorSegment>,
    val durationSec: Double,
    val numChunks: Int,
    val decodeMs: Long,
    val fbankMs: Long,
    val encoderMs: Long,
    val headMs: Long,
    val totalMs: Long,
    val backend: String,
    val headArch: String,
    val modelSource: ModelSource
)
