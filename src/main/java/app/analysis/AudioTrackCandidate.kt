/*
 * Holds one audio track option: its id, bandwidth and URLs.
 */
package app.analysis

data class AudioTrackCandidate(
    val id: Int,
    val bandwidth: Int,
    val urls: List<String>,
)
