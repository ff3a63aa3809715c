/*
 * Receives analysis results and, under stateLock, stores the segments, the markers and any
 * positive duration. The values are stored only while the generation, the cancellation flag and
 * the video key still match the current playback.
 */
package app.analysis

import app.analysis.SkipController.currentVideoKey
import app.analysis.SkipController.generation
import app.analysis.SkipController.mainHandler
import app.analysis.SkipController.markers
import app.analysis.SkipController.publishState
import app.analysis.SkipController.segments
import app.analysis.SkipController.stateLock
import app.analysis.SkipController.videoDuration
import app.model.SponsorSegment
import app.model.TimeRange
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicBoolean

internal class PositionUpdateCallback(
        private val gen: Long,
        private val cancelled: AtomicBoolean,
        private val videoKey: String,
        private val scheduleNext: CoroutineScope,
) : (List<SponsorSegment>, List<TimeRange>, Double) -> Unit {

    override fun invoke(s: List<SponsorSegment>, m: List<TimeRange>, d: Double) {
        synchronized(stateLock) {
            if (gen == generation.get() && !cancelled.get() && videoKey == currentVideoKey) {
                if (d > 0) videoDuration = d
                segments = s
                markers = m
                publishState()
            }
        }
        // 有标记片段时在主线程刷新跳过状态
        if (m.isNotEmpty()) {
            // This post happens whenever markers are non-empty, even for stale results. PlayerTask
            // discards it if the generation has since changed.
            mainHandler.post(PlayerTask(gen))
        }
    }
}
