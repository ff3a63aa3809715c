/*
 * Checks two SponsorStore paths: parseSettings and applyHostReport. parseSettings reads settings
 * JSON, puts out-of-range numbers back into range, uses each category's default mode when an entry
 * is missing, and returns the default settings when the text is not valid JSON. applyHostReport
 * merges a host's report Bundle into the module's prefs only when it is called with the module's
 * own context. When it merges, each stat keeps the larger of the stored and reported values.
 */
package app.settings

import android.content.ContextWrapper
import android.os.Bundle
import app.model.ExtensionSettings
import app.model.SegmentCategory
import app.model.SkipMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SponsorStoreTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun parseSettingsClampsRangesAndFallsBackToDefaults() {
        val changed = ExtensionSettings().copy(enabled = false, sponsorThreshold = 0.7, cacheTtlHours = 48)
        // A round trip through toJson must give back an equal object, so every field that differs
        // from the defaults has to survive serialization.
        assertEquals(changed, SponsorStore.parseSettings(changed.toJson().toString()))

        // Each value lies outside its allowed range, and the category holds an unknown mode name.
        // The asserts below give the results: 0.1 rises to 0.5, 1.5 falls to 0.95, 0 rises to 1,
        // and 100000 falls to 720.
        val clamped = SponsorStore.parseSettings(JSONObject()
            .put("sponsorThreshold", 0.1).put("otherThreshold", 1.5).put("skipNoticeDurationSec", 0)
            .put("cacheTtlHours", 100_000).put("categories", JSONObject().put(SegmentCategory.SPONSOR.key, "bogus"))
            .toString())
        assertEquals(0.5, clamped.sponsorThreshold, 0.0)
        assertEquals(0.95, clamped.otherThreshold, 0.0)
        assertEquals(1, clamped.skipNoticeDurationSec)
        assertEquals(720, clamped.cacheTtlHours)
        // An unknown mode string falls back to MANUAL, not to the category's default.
        assertEquals(SkipMode.MANUAL, clamped.stateOf(SegmentCategory.SPONSOR))
        // SELF_PROMO has no entry in the JSON, so it takes its own defaultMode.
        assertEquals(SegmentCategory.SELF_PROMO.defaultMode, clamped.stateOf(SegmentCategory.SELF_PROMO))
        // Text that is not valid JSON gives plain defaults instead of throwing.
        assertEquals(ExtensionSettings(), SponsorStore.parseSettings("{not json"))
    }

    @Test
    fun applyHostReportKeepsTheLargerStatsAndOnlyRunsInTheModule() {
        // Stored module stats of 5 videos and 10 s saved, so the merge below can be checked per
        // field.
        SponsorStore.getPrefs(context).edit().putString("stats_json", JSONObject()
            .put("totalVideosScanned", 5).put("totalTimeSavedSec", 10.0).toString()).apply()
        // The host's report gives fewer videos (2) but more time saved (30 s), plus a cache count
        // of 3.
        val report = Bundle().apply {
            putString("extra_hook_health_json", """{"targetPackage":"tv.danmaku.bili","hooks":[]}""")
            putString("extra_host_stats_json", JSONObject().put("totalVideosScanned", 2).put("totalTimeSavedSec", 30.0).toString())
            putInt("extra_host_cache_count", 3)
        }
        // A context that reports the host's package name, so applyHostReport sees a call from
        // inside the host process.
        val host = object : ContextWrapper(context) { override fun getPackageName() = "tv.danmaku.bili" }
        SponsorStore.applyHostReport(host, report)
        // Called from the host package, the report is ignored and nothing is written to the module
        // prefs.
        assertNull(SponsorStore.getPrefs(context).getString("hook_health_json", null))

        SponsorStore.applyHostReport(context, report)
        val stats = SponsorStore.loadStats(context)
        // The merge keeps the maximum of each field: max(5, 2) = 5 videos and max(10.0, 30.0) =
        // 30.0 s.
        assertEquals(5, stats.videosScanned)
        assertEquals(30.0, stats.timeSavedSec, 0.0)
        assertEquals(3, SponsorStore.getPrefs(context).getInt("host_cache_count", 0))
        assertEquals("tv.danmaku.bili", SponsorStore.parseHookHealth(SponsorStore.getPrefs(context).getString("hook_health_json", null))!!.targetPackage)
    }
}
