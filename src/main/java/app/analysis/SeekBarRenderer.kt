package app.analysis

import app.audio2.AutoSkip
import app.audio2.ManualPrompt
import app.settings.SponsorStore
import app.settings2.SkipNoticeView
import app.settings2.SkipState

/** The skip notice in the player, or null when it can't be shown. */
internal fun skipOverlay(): SkipNoticeView? = SkipController.obtainOverlayToast()

/** Main-thread side of the skip engine: redraws seek bars and shows notices and prompts. */
internal object SeekBarRenderer {
    fun notifyScanStarted() {
        StateTask().run()
    }

    /** Redraws the bars and starts the tick chain for the segments of generation gen. */
    fun notifyScanFinished(gen: Long) {
        StateTask().run()
        PlayerTask(gen).run()
    }

    fun hideDialogIfNeeded() {
        val toast = skipOverlay() ?: return
        if (toast.currentNoticeKind == SkipState.PENDING) toast.dismiss()
    }

    fun showAutoSkipNotice(skip: AutoSkip) {
        PlayerTask(skip).run()
    }

    fun showManualSkipDialog(prompt: ManualPrompt, durationSec: Double, positionSec: Double) {
        val seg = prompt.segment
        skipOverlay()?.showPending(seg, {
            val target = if (durationSec > 0) minOf(seg.end, durationSec - 0.1) else seg.end
            if (SkipController.seekTo(target)) {
                SkipController.contextRef?.get()?.let {
                    SponsorStore.addTimeSaved(it, (target - positionSec).coerceAtLeast(0.0))
                }
            }
        }, {})
    }
}
