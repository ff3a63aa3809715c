/*
 * One progress report: a phase name, a percent and a detail text.
 */
package app.audio

data class ProgressUpdate(val phase: String, @JvmField val percent: Int, @JvmField val detail: String)
