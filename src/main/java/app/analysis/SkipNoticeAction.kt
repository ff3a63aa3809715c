package app.analysis

import app.audio2.AutoSkip
import app.audio2.SegmentVisit

/**
 * Buttons of the skipped notice for one automatic skip. Kind 1 seeks back to the chain start;
 * kind 2 marks the chain's segments as undone for this visit so the next tick does not skip them.
 */
internal class SkipNoticeAction(private val skip: AutoSkip, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            1 -> SkipController.seekTo(skip.chainStart)
            else -> {
                val state = SkipController.skipState
                val visits = state.visits.toMutableMap()
                for (s in skip.segments) {
                    // Marked inside, so the tick after the seek back keeps the flag instead of
                    // starting a fresh visit.
                    visits[s.id] = SegmentVisit(inside = true, excludedByUndo = true)
                }
                SkipController.skipState = state.copy(visits = visits)
            }
        }
    }
}
