package app.audio2

import app.model.SponsorSegment

/** Per-segment visit flags; a visit starts when the position enters a segment and ends when it leaves. */
data class SegmentVisit(
    val inside: Boolean = false,
    val autoSkippedThisVisit: Boolean = false,
    val excludedByUndo: Boolean = false,
    val manualOnlyThisVisit: Boolean = false,
)

/** Visits keyed by segment id. */
data class SkipEngineState(val visits: Map<String, SegmentVisit>)

/** What one tick decided. */
sealed interface SkipDirective

object NoAutoSkip : SkipDirective

/** Seek over a chain of segments to targetTime; chainStart is where undo returns to. */
open class AutoSkip(
    val segments: List<SponsorSegment>,
    val targetTime: Double,
    val chainStart: Double,
) : SkipDirective

/** Ask the user whether to skip this segment. */
class ManualPrompt(val segment: SponsorSegment) : SkipDirective

data class EvaluateResult(val state: SkipEngineState, val directive: SkipDirective)

/** Orders segments: kind 2 by start, then end; other kinds by confidence, highest first. */
class ModelRankComparator(private val kind: Int) : Comparator<SponsorSegment> {
    override fun compare(a: SponsorSegment, b: SponsorSegment): Int = when (kind) {
        2 -> compareValuesBy(a, b, { it.start }, { it.end })
        else -> b.confidence.compareTo(a.confidence)
    }
}
