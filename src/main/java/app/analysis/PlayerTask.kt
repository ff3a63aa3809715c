/*
 * Main-thread Runnable with two roles selected by kind. Kind 0 shows a notice for skipped
 * segments. Kind 1 runs a generation-checked refresh that also schedules the next tick.
 */
package app.analysis

import app.audio2.AutoSkip
import app.analysis.SkipController.generation
import app.analysis.SkipController.scheduleTick
import app.analysis.SkipController.settings
import app.analysis.SkipController.updateSkipState
import app.skip.AutoSkipped

/**
 * 主线程任务, 由 kind 区分: 0 显示已跳过片段的提示; 1 在代次未变时刷新跳过状态并安排下一次 tick.
 */
internal class PlayerTask private constructor(
        private val kind: Int,
        private val payload: Any?,
) : Runnable {

    constructor(segments: AutoSkip) : this(0, segments)

    constructor(gen: Long) : this(1, gen)

    override fun run() {
        when (kind) {
            0 -> {
                val seg = payload as AutoSkip
                skipOverlay()?.showSkipped(
                        (seg as AutoSkipped).segments,
                        settings.noticeStyle,
                        SkipNoticeAction(seg, 1),
                        SkipNoticeAction(seg, 2),
                )
            }
            1 -> {
                val gen = payload as Long
                // A task from an older generation returns without refreshing or rescheduling,
                // which ends that tick chain.
                if (gen != generation.get()) {
                    return
                }
                // Exceptions from updateSkipState are swallowed so that scheduleTick still runs.
                runCatching { updateSkipState() }
                scheduleTick()
            }
        }
    }
}
