/*
 * Snapshot of timeline data that SegmentProgressDrawable's stateProvider returns for each draw.
 */
package app.settings2

import app.model.ExtensionSettings
import app.model.SponsorSegment
import app.model.TimeRange

internal data class TimelineDrawState(
    val durationSec: Double,
    val segments: List<SponsorSegment>,
    val scannedRanges: List<TimeRange>,
    val settings: ExtensionSettings,
)
