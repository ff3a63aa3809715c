/*
 * Persists and reads the skipper's settings, usage stats, per-video segment cache and hook health
 * as JSON strings in SharedPreferences, and picks a path by whether it runs in the app's own
 * package or inside a host process. In the app process it reads and writes its own prefs directly.
 * In a host it keeps host-local prefs ("ssx_host_runtime", "ssx_host_video_cache") and reaches the
 * app through XSharedPreferences loaded by reflection or through SponsorBridgeProvider calls.
 * Host-side writers end by calling syncHostSnapshot, which sends buildHostBundle's bundle that the
 * app merges with applyHostReport. Each parser falls back to defaults or null on blank or
 * malformed JSON.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import app.model.ExtensionSettings
import app.model.HookHealthReport
import app.model.HookItemStatus
import app.model.LocalUsageStats
import app.model.SegmentCategory
import app.model.SkipMode
import app.model.SponsorSegment
import io.github.selsalin.sponsorskipper.ipc.SponsorBridgeProvider
import org.json.JSONArray
import org.json.JSONObject

internal object SponsorStore {
    /**
     * Tries a world-readable mode first so other processes can read the file; Android versions
     * that reject that mode throw SecurityException, and the same file name is then opened in
     * private mode instead.
     */
    fun getPrefs(context: Context): SharedPreferences {
        return try {
            context.getSharedPreferences("sponsorskipper_prefs", Context.MODE_WORLD_READABLE)
        } catch (_: SecurityException) {
            context.getSharedPreferences("sponsorskipper_prefs", Context.MODE_PRIVATE)
        }
    }

    fun loadSettings(context: Context): ExtensionSettings {
        // The package name decides the branch: in the app itself, settings come straight from its
        // own prefs.
        return if (context.packageName == "io.github.selsalin.sponsorskipper") {
            parseSettings(getPrefs(context).getString("settings_json", null))
        } else {
            // First host source: XSharedPreferences is reached by reflection, so this runs without
            // the Xposed classes on the classpath; any failure (missing class, unreadable file) is
            // swallowed and the next source is tried.
            runCatching {
                val p = Class.forName("de.robv.android.xposed.XSharedPreferences")
                    .getConstructor(String::class.java, String::class.java)
                    .newInstance("io.github.selsalin.sponsorskipper", "sponsorskipper_prefs") as Any
                // reload re-reads the file so that settings changed in the app since the last read
                // are seen.
                p.javaClass.getMethod("reload").invoke(p)
                val json = p.javaClass.getMethod("getString", String::class.java, String::class.java)
                    .invoke(p, "settings_json", null) as? String
                // Because runCatching is inline, this return leaves loadSettings itself; a null or
                // blank value falls through to the provider.
                if (json.isNullOrBlank().not()) return parseSettings(json)
            }
            runCatching {
                // Second source: asks the bridge provider for the settings JSON, which comes back
                // under the key "json".
                val bundle = context.contentResolver.call(SponsorBridgeProvider.CONTENT_URI, "get_settings", null, null)
                val json = bundle?.getString("json")
                if (!json.isNullOrBlank()) return parseSettings(json)
            }.onFailure { Log.d("SponsorSkipperX", "Bridge get_settings unavailable: ${it.message}") }
            // Defaults are used when neither source yields non-blank JSON.
            ExtensionSettings()
        }
    }

    fun parseSettings(raw: String?): ExtensionSettings {
        if (raw.isNullOrBlank()) return ExtensionSettings()
        // Malformed JSON makes the whole parse fall back to default settings rather than to a
        // partly filled result.
        return runCatching {
            val root = JSONObject(raw)
            val categoriesJson = root.optJSONObject("categories")
            // Every known category gets a mode; a missing categories object or missing key falls
            // back to that category's default mode key.
            val modes = SegmentCategory.all.associateWith { category ->
                val value = categoriesJson?.optString(category.key, category.defaultMode.key) ?: category.defaultMode.key
                // Any string other than "auto" or "disabled", including an unknown value, maps to
                // MANUAL.
                when (value) {
                    "auto" -> SkipMode.AUTO
                    "disabled" -> SkipMode.DISABLED
                    else -> SkipMode.MANUAL
                }
            }
            // Numbers are clamped to fixed ranges, e.g. a stored sponsorThreshold of 0.99 becomes
            // 0.96 and a skipNoticeDurationSec of 0 becomes 1; cacheTtlHours tops out at 720 and
            // may be 0, which makes readVideoCache ignore the cache.
            ExtensionSettings(
                enabled = root.optBoolean("enabled", true),
                autoAnalyzeOnOpen = root.optBoolean("autoAnalyzeOnOpen", true),
                sponsorThreshold = root.optDouble("sponsorThreshold", 0.85).coerceIn(0.5, 0.96),
                otherThreshold = root.optDouble("otherThreshold", 0.65).coerceIn(0.4, 0.95),
                skipOnSeekToSegment = root.optBoolean("skipOnSeekToSegment", false),
                skipNoticeDurationSec = root.optInt("skipNoticeDurationSec", 4).coerceIn(1, 15),
                cacheTtlHours = root.optInt("cacheTtlHours", 168).coerceIn(0, 24 * 30),
                useNnapi = root.optBoolean("useNnapi", false),
                categories = modes,
                showSeekBarOverlay = root.optBoolean("showSeekBarOverlay", true),
                showScannedTrack = root.optBoolean("showScannedTrack", true),
                showToastNotice = root.optBoolean("showToastNotice", true),
                hideDesktopIcon = root.optBoolean("hideDesktopIcon", false),
            )
        }.getOrDefault(ExtensionSettings())
    }

    fun loadStats(context: Context): LocalUsageStats {
        // Reads stats_json from the prefs getPrefs opens for the current process.
        return parseStats(getPrefs(context).getString("stats_json", null))
    }

    fun parseStats(raw: String?): LocalUsageStats {
        if (raw.isNullOrBlank()) return LocalUsageStats()
        return runCatching {
            val root = JSONObject(raw)
            // The arguments are positional, so this order of JSON keys must follow the
            // constructor's parameter order.
            LocalUsageStats(
                root.optInt("totalVideosScanned", 0),
                root.optDouble("totalAudioSecScanned", 0.0),
                root.optLong("totalElapsedMs", 0L),
                root.optInt("totalSegmentsFound", 0),
                root.optDouble("totalTimeSavedSec", 0.0),
            )
        }.getOrDefault(LocalUsageStats())
    }

    /**
     * Serialises the segments together with a createdAt stamp that readVideoCache checks against
     * the TTL; the category is stored by its key so that parseSegment can map it back.
     */
    fun cacheVideoSegments(context: Context, videoKey: String, segments: List<SponsorSegment>) {
        val root = JSONObject().apply {
            put("createdAt", System.currentTimeMillis())
            put("segments", JSONArray().apply {
                segments.forEach { segment ->
                    put(JSONObject().apply {
                        put("id", segment.id)
                        put("category", segment.category.key)
                        put("start", segment.start)
                        put("end", segment.end)
                        put("confidence", segment.confidence)
                        put("reason", segment.reason)
                        put("source", segment.source)
                    })
                }
            })
        }.toString()
        // In the app, the cache has its own prefs file keyed by videoKey, and a later call for the
        // same key overwrites the entry.
        if (context.packageName == "io.github.selsalin.sponsorskipper") {
            context.getSharedPreferences("sponsorskipper_video_cache", Context.MODE_PRIVATE)
                .edit()
                .putString(videoKey, root)
                .apply()
        } else {
            // Store in the host-local cache, cleared once it grows past 200 entries
            runCatching {
                var sp = context.getSharedPreferences("ssx_host_video_cache", Context.MODE_PRIVATE)
                // The size check runs before the put, so the file can reach 201 entries before the
                // next write clears it; clearing drops every cached video, not only the oldest.
                if (sp.all.size > 200) {
                    sp.edit().clear().apply()
                }
                sp.edit().putString(videoKey, root).apply()
            }
            // Also store via ContentProvider
            runCatching {
                val extras = Bundle().apply { putString("json", root) }
                // The key travels as the call's arg and the JSON in the extras; any failure is
                // ignored and does not undo the host-local write.
                context.contentResolver.call(SponsorBridgeProvider.CONTENT_URI, "put_video_cache", videoKey, extras)
            }
        }
    }

    fun readVideoCache(context: Context, videoKey: String, ttlHours: Int): List<SponsorSegment>? {
        // A TTL of zero or less turns off cache reads entirely.
        if (ttlHours <= 0) return null
        val raw = if (context.packageName == "io.github.selsalin.sponsorskipper") {
            context.getSharedPreferences("sponsorskipper_video_cache", Context.MODE_PRIVATE).getString(videoKey, null)
        } else {
            // Check local first
            var cached = context.getSharedPreferences("ssx_host_video_cache", Context.MODE_PRIVATE).getString(videoKey, null)
            // Only a local miss costs a provider round trip, and a provider hit is not copied into
            // the local cache.
            if (cached == null) {
                // Check via ContentProvider
                cached = runCatching {
                    val bundle = context.contentResolver.call(SponsorBridgeProvider.CONTENT_URI, "get_video_cache", videoKey, null)
                    bundle?.getString("json")
                }.getOrNull()
            }
            cached
        } ?: return null
        return runCatching {
            val root = JSONObject(raw)
            val createdAt = root.optLong("createdAt", 0L)
            // The age check is in milliseconds, e.g. ttlHours 168 allows 604,800,000 ms; the Long
            // factors keep the product from overflowing Int. An entry without createdAt counts as
            // created at 0 and so has expired.
            if (System.currentTimeMillis() - createdAt > ttlHours * 60L * 60L * 1000L) return null
            val array = root.optJSONArray("segments") ?: return null
            buildList {
                for (index in 0 until array.length()) {
                    // Entries with an unknown category are dropped by parseSegment without failing
                    // the list, while an element that isn't a JSON object makes the whole read
                    // return null.
                    parseSegment(array.getJSONObject(index))?.let(::add)
                }
            }
        }.getOrNull()
    }

    /**
     * Adds one scan to the running totals: the video count rises by one and the other totals grow
     * by the given amounts.
     */
    fun recordScanStats(context: Context, audioSec: Double, elapsedMs: Long, segCount: Int, savedSec: Double) {
        if (context.packageName == "io.github.selsalin.sponsorskipper") {
            val cur = loadStats(context)
            getPrefs(context).edit().putString("stats_json", JSONObject().apply {
                put("totalVideosScanned", cur.videosScanned + 1)
                put("totalAudioSecScanned", cur.audioSecScanned + audioSec)
                put("totalElapsedMs", cur.elapsedMs + elapsedMs)
                put("totalSegmentsFound", cur.segmentsFound + segCount)
                put("totalTimeSavedSec", cur.timeSavedSec + savedSec)
            }.toString()).apply()
        } else {
            // The host process keeps its own totals in "ssx_host_runtime" and then pushes them to
            // the app; applyHostReport keeps the larger value per field, so host totals are not
            // summed into the app's totals.
            runCatching {
                val sp = context.getSharedPreferences("ssx_host_runtime", Context.MODE_PRIVATE)
                val cur = parseStats(sp.getString("stats_json", null))
                sp.edit().putString("stats_json", JSONObject().apply {
                    put("totalVideosScanned", cur.videosScanned + 1)
                    put("totalAudioSecScanned", cur.audioSecScanned + audioSec)
                    put("totalElapsedMs", cur.elapsedMs + elapsedMs)
                    put("totalSegmentsFound", cur.segmentsFound + segCount)
                    put("totalTimeSavedSec", cur.timeSavedSec + savedSec)
                }.toString()).apply()
            }
            syncHostSnapshot(context)
        }
    }

    fun addTimeSaved(context: Context, durationSec: Double) {
        // Zero or negative durations are ignored, so the saved-time total can only grow here.
        if (durationSec <= 0) return
        if (context.packageName == "io.github.selsalin.sponsorskipper") {
            val cur = loadStats(context)
            getPrefs(context).edit().putString("stats_json",
                LocalUsageStats.withTimeSavedSec(cur, cur.timeSavedSec + durationSec).toJson().toString()
            ).apply()
        } else {
            runCatching {
                val sp = context.getSharedPreferences("ssx_host_runtime", Context.MODE_PRIVATE)
                val cur = parseStats(sp.getString("stats_json", null))
                sp.edit().putString("stats_json", LocalUsageStats.withTimeSavedSec(cur, cur.timeSavedSec + durationSec).toJson().toString()).apply()
            }
            syncHostSnapshot(context)
        }
    }

    /**
     * Returns when a forced symbol rescan was requested, or 0 when no source reports one.
     */
    fun getRescanTimestamp(context: Context): Long {
        if (context.packageName == "io.github.selsalin.sponsorskipper") {
            return getPrefs(context).getLong("force_symbol_rescan_ts", 0L)
        }
        // Check via XSharedPreferences
        runCatching {
            val p = Class.forName("de.robv.android.xposed.XSharedPreferences")
                .getConstructor(String::class.java, String::class.java)
                .newInstance("io.github.selsalin.sponsorskipper", "sponsorskipper_prefs") as Any
            p.javaClass.getMethod("reload").invoke(p)
            val ts = p.javaClass.getMethod("getLong", String::class.java, Long::class.javaPrimitiveType)
                .invoke(p, "force_symbol_rescan_ts", 0L) as? Long
            // A zero or missing value counts as absent, and the provider is asked next.
            if (ts != null && ts > 0L) return ts
        }
        // Check via ContentProvider
        return runCatching {
            val bundle = context.contentResolver.call(SponsorBridgeProvider.CONTENT_URI, "get_rescan_ts", null, null)
            // A provider failure or a null bundle yields 0.
            bundle?.getLong("ts", 0L) ?: 0L
        }.getOrDefault(0L)
    }

    /**
     * Hook health is stored as JSON under hook_health_json in whichever prefs this process owns.
     */
    fun saveHookHealth(context: Context, report: HookHealthReport) {
        val json = report.toJson().toString()
        if (context.packageName == "io.github.selsalin.sponsorskipper") {
            getPrefs(context).edit().putString("hook_health_json", json).apply()
        } else {
            runCatching {
                context.getSharedPreferences("ssx_host_runtime", Context.MODE_PRIVATE).edit().putString("hook_health_json", json).apply()
            }
            // Push the host snapshot to the app
            syncHostSnapshot(context)
        }
    }

    fun parseHookHealth(raw: String?): HookHealthReport? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("hooks") ?: JSONArray()
            // The 10 only sets the initial capacity; any number of hooks is read.
            val hooks = buildList(10) {
                for (i in 0 until arr.length()) {
                    // Each array element must be an object, or the whole report parses to null.
                    val o = arr.getJSONObject(i)
                    add(
                        HookItemStatus(
                            name = o.optString("name", ""),
                            detail = o.optString("detail", ""),
                            matched = o.optBoolean("matched", false),
                        )
                    )
                }
            }
            // Missing fields default to empty strings, zero or false, except dexKitVersion, which
            // has its own fixed default string.
            HookHealthReport(
                targetPackage = root.optString("targetPackage", ""),
                targetVersionName = root.optString("targetVersionName", ""),
                targetVersionCode = root.optLong("targetVersionCode", 0),
                dexKitVersion = root.optString("dexKitVersion", "2.3.1"),
                dexKitScanMs = root.optLong("dexKitScanMs", 0),
                fromCache = root.optBoolean("fromCache", false),
                xposedVersion = root.optInt("xposedVersion", 0),
                updatedAtMs = root.optLong("updatedAtMs", 0),
                hooks = hooks,
            )
        }.getOrNull()
    }

    /**
     * Sends the host-side runtime snapshot (hook health, stats, cache count) to the app
     * through the bridge provider. Returns true right away in the app's own process.
     */
    @JvmStatic
    fun syncHostSnapshot(context: Context): Boolean {
        if (context.packageName == "io.github.selsalin.sponsorskipper") return true
        return runCatching {
            val bundle = buildHostBundle(context)
            val r = context.contentResolver.call(
                SponsorBridgeProvider.CONTENT_URI, "sync_host_snapshot", null, bundle,
            )
            // Counts as success only when the provider answers with ok set to true; a null reply
            // or any exception gives false.
            r?.getBoolean("ok", false) == true
        }.getOrDefault(false)
    }

    fun buildHostBundle(context: Context): Bundle {
        val runtimePrefs = context.getSharedPreferences("ssx_host_runtime", Context.MODE_PRIVATE)
        // The count is the number of entries in the host-local video cache file, so it drops to 0
        // after that file is cleared.
        val cacheCount = context.getSharedPreferences("ssx_host_video_cache", Context.MODE_PRIVATE).all.size
        return Bundle().apply {
            // String keys are added only when present, while the count is always put;
            // applyHostReport relies on this and checks for each key before using it.
            runtimePrefs.getString("hook_health_json", null)?.let {
                putString("extra_hook_health_json", it)
            }
            runtimePrefs.getString("stats_json", null)?.let {
                putString("extra_host_stats_json", it)
            }
            putInt("extra_host_cache_count", cacheCount)
        }
    }

    /**
     * Merges a host snapshot into the app's own prefs; stats keep the larger value of each field.
     */
    fun applyHostReport(context: Context, report: Bundle?) {
        // Runs only in the app process; a call from a host, or with a null bundle, does nothing.
        if (report == null || context.packageName != "io.github.selsalin.sponsorskipper") return
        val edit = getPrefs(context).edit()
        // A missing or blank hook report leaves the stored one untouched.
        report.getString("extra_hook_health_json")?.takeIf { it.isNotBlank() }?.let {
            edit.putString("hook_health_json", it)
        }
        val hostStatsJson = report.getString("extra_host_stats_json")
        if (!hostStatsJson.isNullOrBlank()) {
            val host = parseStats(hostStatsJson)
            val local = loadStats(context)
            // Keeps the maximum of each field, e.g. local 10 videos and 3.0 s saved against host 7
            // videos and 5.0 s gives 10 videos and 5.0 s, so applying the same snapshot twice
            // changes nothing.
            edit.putString("stats_json", JSONObject().apply {
                put("totalVideosScanned", maxOf(local.videosScanned, host.videosScanned))
                put("totalAudioSecScanned", maxOf(local.audioSecScanned, host.audioSecScanned))
                put("totalElapsedMs", maxOf(local.elapsedMs, host.elapsedMs))
                put("totalSegmentsFound", maxOf(local.segmentsFound, host.segmentsFound))
                put("totalTimeSavedSec", maxOf(local.timeSavedSec, host.timeSavedSec))
            }.toString())
        }
        if (report.containsKey("extra_host_cache_count")) {
            edit.putInt("host_cache_count", report.getInt("extra_host_cache_count", 0))
        }
        // All changes go into one apply, so they are committed together.
        edit.apply()
    }

    fun parseSegment(item: JSONObject): SponsorSegment? {
        val key = item.optString("category")
        // A missing or unknown category key returns null so that callers can skip the entry.
        val category = SegmentCategory.entries.firstOrNull { it.key == key } ?: return null
        // Missing numbers default to 0.0, and a missing source defaults to "local-onnx".
        return SponsorSegment(
            id = item.optString("id"),
            category = category,
            start = item.optDouble("start", 0.0),
            end = item.optDouble("end", 0.0),
            confidence = item.optDouble("confidence", 0.0),
            reason = item.optString("reason", ""),
            source = item.optString("source", "local-onnx"),
        )
    }

    /** A found stretch that covers half the video or more is never skipped automatically. */
    fun shouldDominateSegment(videoDurationSec: Double, lengthSec: Double): Boolean =
        videoDurationSec > 0 && lengthSec >= videoDurationSec * 0.5

    /** Seconds as m:ss, e.g. 125.4 gives "2:05". */
    fun formatDuration(seconds: Double): String {
        // Negative input is clamped to 0 and fractions are cut off, not rounded, e.g. 59.9 gives
        // "0:59"; minutes are not split into hours, so 3725 gives "62:05".
        val total = seconds.coerceAtLeast(0.0).toLong()
        return "%d:%02d".format(total / 60, total % 60)
    }

    fun optStringList(root: JSONObject, key: String): List<String> {
        val arr = root.optJSONArray(key) ?: return emptyList()
        // A missing array gives an empty list, and blank entries are dropped.
        return (0 until arr.length()).map(arr::optString).filter { it.isNotBlank() }
    }

    /**
     * Fills the search list: entries whose title or summary holds the query, or every entry when
     * the query is blank and the list is expanded. A click closes the dialog and picks the entry.
     */
    fun populateFilterList(
        container: android.widget.LinearLayout,
        onPick: app.settings2.SettingsValueInvoker,
        factory: app.settings2.SettingsViewFactory,
        activity: io.github.selsalin.sponsorskipper.ui.SettingsActivity,
        items: List<app.settings2.SearchEntry>,
        expanded: kotlin.jvm.internal.Ref.BooleanRef,
        query: kotlin.jvm.internal.Ref.ObjectRef<*>,
        dialog: kotlin.jvm.internal.Ref.ObjectRef<*>,
    ) {
        // Removes the old rows first, so each call rebuilds the list from scratch for the current
        // query.
        container.removeAllViews()
        // The query ref holds a nullable String; null counts as empty, and matching on title or
        // summary ignores case.
        val text = (query.element as String?).orEmpty().trim()
        // A blank query with the list collapsed shows no rows.
        val shown = if (text.isEmpty()) items.takeIf { expanded.element }.orEmpty()
        else items.filter { it.title.contains(text, true) || it.summary.contains(text, true) }
        for (entry in shown) {
            val row = factory.entryRow(entry)
            row.setOnClickListener(app.settings2.DismissDialogClickListener(dialog, onPick, entry))
            container.addView(row)
        }
    }

    /** Shows the filter chip's state. */
    fun updateFilterChip(
        expanded: kotlin.jvm.internal.Ref.BooleanRef,
        factory: app.settings2.SettingsViewFactory,
        chip: kotlin.jvm.internal.Ref.ObjectRef<*>,
    ) {
        // The chip ref must hold a TextView, or this cast throws.
        factory.styleChip(chip.element as android.widget.TextView, expanded.element)
    }
}
