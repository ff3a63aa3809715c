/*
 * Bundles a video key with its audio URLs, duration in seconds and request headers, which default
 * to none.
 */
package app.analysis

data class ExtractedAudioStream(
    val videoKey: String,
    val audioUrls: List<String>,
    val durationSec: Double,
    val headers: Map<String, String> = emptyMap(),
)
