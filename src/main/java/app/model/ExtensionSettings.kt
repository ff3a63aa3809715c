/*
 * Holds the module's settings with their defaults and writes them to JSON, one key per property.
 * Categories are written for every entry of SegmentCategory.all through stateOf, so a category
 * absent from the map is saved with its default mode.
 */
package app.model

import org.json.JSONObject

/** The module's settings; stored as settings_json and read back by SponsorStore.parseSettings. */
data class ExtensionSettings(
    val enabled: Boolean = true,
    val autoAnalyzeOnOpen: Boolean = true,
    val sponsorThreshold: Double = 0.85,
    val otherThreshold: Double = 0.65,
    val skipOnSeekToSegment: Boolean = false,
    val skipNoticeDurationSec: Int = 4,
    val cacheTtlHours: Int = 168,
    val useNnapi: Boolean = false,
    val categories: Map<SegmentCategory, SkipMode> = SegmentCategory.all.associateWith { it.defaultMode },
    val showSeekBarOverlay: Boolean = true,
    val showScannedTrack: Boolean = true,
    val showToastNotice: Boolean = true,
    val hideDesktopIcon: Boolean = false,
) {
    // Same value as showToastNotice under a second name, with no field of its own.
    val showOverlayToast: Boolean get() = showToastNotice

    /** Seconds the skipped notice counts down before it hides. */
    val noticeStyle: Int get() = skipNoticeDurationSec

    // A category absent from the map falls back to its default mode.
    fun stateOf(category: SegmentCategory): SkipMode = categories[category] ?: category.defaultMode

    // Keys match the property names; categories form a nested object from each category's key to
    // the key of its mode.
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("autoAnalyzeOnOpen", autoAnalyzeOnOpen)
        .put("sponsorThreshold", sponsorThreshold)
        .put("otherThreshold", otherThreshold)
        .put("skipOnSeekToSegment", skipOnSeekToSegment)
        .put("skipNoticeDurationSec", skipNoticeDurationSec)
        .put("cacheTtlHours", cacheTtlHours)
        .put("useNnapi", useNnapi)
        .put("categories", JSONObject().apply { SegmentCategory.all.forEach { put(it.key, stateOf(it).key) } })
        .put("showSeekBarOverlay", showSeekBarOverlay)
        .put("showScannedTrack", showScannedTrack)
        .put("showToastNotice", showToastNotice)
        .put("hideDesktopIcon", hideDesktopIcon)
}
