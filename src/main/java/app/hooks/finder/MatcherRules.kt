/*
 * A function object whose integer kind picks one of many small actions. These include DexKit query
 * builders that fill in class and method matchers, label and segment formatters, and a builder
 * that decides what timeline to draw over a progress bar. Query kinds nest by creating new
 * instances with other kinds: kind 11 sets a FindClass matcher through kind 14, which adds the
 * four method matchers of kinds 3 to 6. Builder kinds return Unit and the rest return a value or
 * null. Any kind without its own branch formats the argument as a HookItemStatus.
 */
package app.hooks.finder

import android.widget.ProgressBar
import app.analysis.SkipController
import app.model.HookItemStatus
import app.model.SponsorSegment
import app.model.TimeRange
import app.scan.PlayerClass
import app.settings.SponsorStore
import app.settings2.TimelineDrawState
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import io.github.selsalin.sponsorskipper.xposed.XposedEntry
import org.luckypray.dexkit.query.FindClass
import org.luckypray.dexkit.query.matchers.ClassMatcher
import org.luckypray.dexkit.query.matchers.InterfacesMatcher
import org.luckypray.dexkit.query.matchers.MethodMatcher
import kotlin.math.abs
import kotlin.math.max

/**
 * The kind is fixed per instance, and invoke casts arg to the type that kind expects, so a wrong
 * argument type throws ClassCastException in every branch except kind 0.
 */
class MatcherRules(val kind: Int) : (Any?) -> Any? {
    companion object {
        /** The query that finds one kind of host class. */
        fun hostClassQuery(target: PlayerClass): FindClass = FindClass().also { MatcherRules(target.queryKind)(it) }

        /** The self-check query: the module's own class that reports a bad CMVN file. */
        val selfCheckQuery: FindClass
            get() = FindClass().also { MatcherRules(8)(it) }
    }

    override fun invoke(arg: Any?): Any? = when (kind) {
        // as? yields null for any argument that is not a BaseDispatcher instead of throwing.
        0 -> arg as? BaseDispatcher
        1 -> {
            (arg as ClassMatcher).interfaces {
                add("tv.danmaku.biliplayerv2.service.IPlayerCoreService")
            }
            Unit
        }
        2 -> {
            (arg as ClassMatcher).superClass = "androidx.appcompat.widget.AppCompatSeekBar"
            Unit
        }
        3 -> {
            (arg as MethodMatcher).name = "setMediaResource"
            Unit
        }
        4 -> {
            (arg as MethodMatcher).name = "getCurrentPosition"
            Unit
        }
        5 -> {
            (arg as MethodMatcher).name = "getDuration"
            Unit
        }
        6 -> {
            (arg as MethodMatcher).name = "seekTo"
            Unit
        }
        7 -> {
            (arg as InterfacesMatcher).add("tv.danmaku.biliplayerv2.service.IPlayerCoreService")
            Unit
        }
        8 -> {
            (arg as FindClass).apply {
                searchPackages("app.audio")
                // The search is limited to that package, and a class matches only if it uses the
                // string that kind 9 requires.
                matcher { MatcherRules(9)(this) }
            }
            Unit
        }
        9 -> {
            (arg as ClassMatcher).usingStrings("Invalid CMVN JSON")
            Unit
        }
        10 -> {
            (arg as FindClass).matcher { MatcherRules(1)(this) }
            Unit
        }
        11 -> {
            (arg as FindClass).matcher { MatcherRules(14)(this) }
            Unit
        }
        12 -> {
            (arg as FindClass).matcher { MatcherRules(2)(this) }
            Unit
        }
        13 -> {
            (arg as FindClass).apply {
                searchPackages("com.bilibili.app.preferences")
                // This lookup is limited to that package, and the class must use the preference
                // key string from kind 15.
                matcher { MatcherRules(15)(this) }
            }
            Unit
        }
        14 -> {
            (arg as ClassMatcher).apply {
                // The four addMethod calls add method matchers for the names set in kinds 3 to 6.
                addMethod { MatcherRules(3)(this) }
                addMethod { MatcherRules(4)(this) }
                addMethod { MatcherRules(5)(this) }
                addMethod { MatcherRules(6)(this) }
            }
            Unit
        }
        15 -> {
            (arg as ClassMatcher).usingStrings("pref_key_joinus")
            Unit
        }
        16 -> SettingsActivity.tuneStepLabel(arg as Int)
        17 -> SettingsActivity.tuneValueLabel(arg as Int)
        18 -> SettingsActivity.tuneLabelFor(arg as Int)
        19 -> (arg as SponsorSegment).category.rawValue
        20 -> {
            val bar = arg as ProgressBar
            // The segments are read once here, so every later check in this branch uses the same
            // list even if the controller changes meanwhile.
            val segmentsSnapshot = SkipController.segments
            var markersSnapshot = SkipController.markers
            var duration = SkipController.videoDuration
            // If the controller has no duration yet, a bar max above 15000 is read as
            // milliseconds. For example, max 600000 gives 600.0 s, which is also written back to
            // the controller.
            if ((duration <= 0.0) && (bar.max > 15000) &&
                (segmentsSnapshot.isNotEmpty() || SkipController.cachedVideoKey.isNotEmpty())
            ) {
                duration = bar.max / 1000.0
                SkipController.videoDuration = duration
                // A single placeholder marker at the duration is stored only when no markers exist
                // and the cached key matches the active video.
                if (markersSnapshot.isEmpty() && SkipController.cachedVideoKey == SkipController.currentVideoKey) {
                    markersSnapshot = listOf(TimeRange(duration))
                    SkipController.markers = markersSnapshot
                }
            }
            // Returning null means there is nothing to draw, either because there is no duration
            // or because there are no segments and no markers.
            if ((duration <= 0.0) ||
                (segmentsSnapshot.isEmpty() && markersSnapshot.isEmpty())
            ) {
                null
            } else {
                // Only bars above 15000 are checked against the duration. The tolerance is the
                // larger of 6 s and 8% of the duration: at 600 s it is 48, so a max of 700000 (100
                // s off) returns null.
                if (bar.max > 15000) {
                    val mismatch = abs(bar.max / 1000.0 - duration)
                    if (mismatch > max(6.0, 0.08 * duration)) {
                        null
                    } else {
                        TimelineDrawState(
                            durationSec = duration,
                            segments = segmentsSnapshot,
                            scannedRanges = markersSnapshot,
                            settings = SkipController.settings
                        )
                    }
                } else {
                    TimelineDrawState(
                        durationSec = duration,
                        segments = segmentsSnapshot,
                        scannedRanges = markersSnapshot,
                        settings = SkipController.settings
                    )
                }
            }
        }
        21 -> {
            val seg = arg as SponsorSegment
            "${seg.category.rawValue}[${"%.1f".format(seg.start)}-${"%.1f".format(seg.end)}@${"%.2f".format(seg.confidence)}]"
        }
        else -> XposedEntry.formatHookResult(arg as HookItemStatus)
    }
}
