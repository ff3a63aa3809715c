/*
 * Receives analysis results and, under stateLock, stores the segments, the markers and any
 * positive duration. The values are stored only while the generation, the cancellation flag and
 * the video key still match the current playback.
 */
package app.analysis

import app.audio2.AutoSkip
import app.hooks.finder.TickScheduler
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class PositionUpdateCallback(
        private val gen: Ref.IntRef,
        private val cancelled: Ref.ObjectRef<AtomicBoolean>,
        private val videoKey: String,
        private val scheduleNext: TickScheduler,
) : (List<AutoSkip>, List<AutoSkip>, Double) -> Unit {

    override fun invoke(s: List<AutoSkip>, m: List<AutoSkip>, d: Double) {
        synchronized(stateLock) {
            if (gen.element == generation.get() && !cancelled.element.get() && videoKey == currentVideoKey) {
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
            mainHandler.post(PlayerTask(gen, scheduleNext))
        }
    }
}
