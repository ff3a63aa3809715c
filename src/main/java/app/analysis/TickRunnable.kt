package app.analysis

import app.analysis.SkipController.scheduleTick
import app.analysis.SkipController.tickScheduled
import app.analysis.SkipController.updateSkipState

/** One tick on the main thread: frees the slot, evaluates the skip state, then schedules the next. */
internal class TickRunnable : Runnable {
    override fun run() {
        tickScheduled.set(false)
        runCatching { updateSkipState() }
        scheduleTick()
    }
}
