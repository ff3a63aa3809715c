/*
 * Wires a sponsor-skipping module into supported host app processes through Xposed, and also makes
 * the module's own app report itself as active. handleLoadPackage hooks Application.attach in the
 * host's main process, and AppHookCallback then drives the install* methods with discovered
 * HookSignatures. Player hooks turn the host's media item or MediaResource objects into an
 * ExtractedAudioStream through the extractFrom* methods, which pick one non-DRM audio track and
 * derive a videoKey and duration. Streams are kept in weak per-player maps in the companion.
 * installDiscoveredHooks ends startup by saving and logging a HookHealthReport.
 */
package io.github.selsalin.sponsorskipper.xposed

import app.analysis.AppHookCallback
import app.analysis.AudioTrackCandidate
import app.analysis.CorePlayerPrepareHook
import app.analysis.CoreServicePlayHook
import app.analysis.ProgressBarHook as EntryHook
import app.analysis.ExtractedAudioStream
import analysis.HostSyncReceiver
import app.analysis.IjkPlayerHook
import app.analysis.IjkSetItemHook
import app.analysis.MediaResourceHook
import app.analysis.NativeLibHook
import app.analysis.PlayerHandle
import app.analysis.PlayerStreamCleanupHook
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.os.Build
import android.util.Log
import android.widget.ProgressBar
import android.widget.SeekBar
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.XC_MethodReplacement
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import app.model.HookHealthReport
import app.model.HookItemStatus
import runtime.ModuleRuntime
import app.scan.BiliHookSignatures as HookSignatures
import app.settings.SponsorStore
import io.github.selsalin.sponsorskipper.ModuleStatus

/**
 * Xposed entry for bilibili host processes:
 * - Detects supported host packages and process names
 * - Hooks ProgressBar drawing for segment rendering
 * - Hooks player core service implementations and IjkMediaPlayer for stream state
 * - Hooks ONNX Runtime native library loading
 */
class XposedEntry : IXposedHookZygoteInit, IXposedHookLoadPackage {
    /**
     * Process-wide state shared by the hook callbacks; it lives for the whole host process because
     * the Xposed entry class is loaded once per process.
     */
    companion object {
        private const val TAG = "SponsorSkipperX"
        private const val LOG = "[SponsorSkipperX]"
        private const val SETTINGS_PREF_KEY = "ssx_sponsor_skipper_settings"

        /** One hook's result as the health summary writes it. */
        @JvmStatic
        fun formatHookResult(item: HookItemStatus): String = "${item.name}=${item.matched}(${item.detail})"
        private val SUPPORTED_TARGETS = setOf(
            "tv.danmaku.bili",
            "com.bilibili.app.in",
            "com.bilibili.app.blue",
        )
        /**
         * A flag for callers to ensure one-time setup; nothing in this class reads or sets it.
         */
        @JvmField val initialized = AtomicBoolean(false)
        /**
         * One worker thread, so submitted background tasks run one at a time in submission order.
         */
        @JvmField val bgExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        @JvmField @Volatile var discoveredSeekBarClassNames: Set<String> = emptySet()
        /**
         * Caches per-class results of isBilibiliPlayerProgressBar; weak keys let classes be
         * collected, and the synchronized wrapper allows access from several threads.
         */
        @JvmField val seekBarClassCache: MutableMap<Class<*>, Boolean> = Collections.synchronizedMap(WeakHashMap())
        /**
         * Last extracted audio stream for each core player instance, keyed weakly so released
         * players drop their entry.
         */
        @JvmField val corePlayerStreams: MutableMap<Any, ExtractedAudioStream> = Collections.synchronizedMap(WeakHashMap())
        /**
         * Same as corePlayerStreams, but keyed by IjkMediaPlayer instances.
         */
        @JvmField val ijkPlayerStreams: MutableMap<Any, ExtractedAudioStream> = Collections.synchronizedMap(WeakHashMap())

        /** 为 CoreService Hook 构造播放器句柄（弱引用持有播放器实例）。 */
        @JvmStatic
        fun makeCoreServiceHandle(
            seekTo: Method?,
            getCurrentPos: Method?,
            getDuration: Method?,
            getState: Method?,
            getPlaySpeed: Method?,
            playerClass: Class<*>,
            player: Any,
        ): PlayerHandle = PlayerHandle(
            WeakReference(player),
            seekTo,
            getCurrentPos,
            getDuration,
            null,
            getState,
            getPlaySpeed,
            "CoreService(${playerClass.simpleName})",
        )

        /** 为 IjkMediaPlayer Hook 构造播放器句柄（弱引用持有播放器实例）。 */
        @JvmStatic
        fun makeIjkPlayerHandle(
            seekTo: Method?,
            getCurrentPos: Method?,
            getDuration: Method?,
            isPlaying: Method?,
            player: Any,
        ): PlayerHandle = PlayerHandle(
            WeakReference(player),
            seekTo,
            getCurrentPos,
            getDuration,
            isPlaying,
            null,
            null,
            "IjkMediaPlayer",
        )
    }

    /**
     * Main URL keys are read before backup arrays, so the first URL is a main one when any exists;
     * duplicates are kept and only strings starting with "http" (which includes https) pass.
     */
    private fun collectUrlsFromJsonItem(item: org.json.JSONObject): List<String> {
        val urls = mutableListOf<String>()
        listOf("base_url", "baseUrl", "url").forEach { key ->
            val v = item.optString(key, "")
            if (v.startsWith("http")) urls.add(v)
        }
        listOf("backup_url", "backupUrl", "backup_urls").forEach { key ->
            val arr = item.optJSONArray(key)
            if (arr != null) {
                for (k in 0 until arr.length()) {
                    val v = arr.optString(k, "")
                    if (v.startsWith("http")) urls.add(v)
                }
            }
        }
        return urls.toList()
    }

    /** 从 URL 提取 videoKey：匹配 /{数字}[-x-y].m4s|mp4|flv 时取其中数字作为 cid，否则用去掉查询串后的 URL 哈希。 */
    private fun deriveVideoKeyFromUrl(url: String): String {
        // For ".../12345678-1-100.m4s?a=b" the group captures 12345678, giving "cid:12345678";
        // digit runs shorter than 6 or longer than 15 do not match and fall through to the hash
        // key.
        val pattern = java.util.regex.Pattern.compile(
            "/([0-9]{6,15})(?:-[0-9]+-[0-9]+)?\\.(?:m4s|mp4|flv)"
        )
        val m = pattern.matcher(url)
        if (m.find()) {
            return "cid:${m.group(1)}"
        }
        // The query string is dropped before hashing, so URLs that differ only in query parameters
        // get the same "url:" key.
        val q = url.indexOf('?')
        val cleanUrl = if (q != -1) url.substring(0, q) else url
        return "url:${cleanUrl.hashCode()}"
    }

    /**
     * Reads "timelength" in milliseconds and converts it to seconds, e.g. 185000 gives 185.0;
     * values of 1000 or less and any failure give 0.0, which callers treat as unknown.
     */
    private fun extractDurationFromMediaResource(mediaResource: Any): Double {
        return runCatching {
            val toJson = findMethodSafe(mediaResource.javaClass, "toJsonObject")
            val jsonObj = toJson?.invoke(mediaResource) as? org.json.JSONObject ?: return 0.0
            val tLen = jsonObj.optLong("timelength", 0L)
            if (tLen > 1000) tLen / 1000.0 else 0.0
        }.getOrDefault(0.0)
    }

    /**
     * 优先从媒体条目的切片列表提取音频流；失败时回退到 MediaResource 的 JSON，并尽量使用条目的 cid 作为 videoKey。
     */
    fun extractFromCoreServiceAndArgs(coreService: Any, mediaItemArg: Any?, mediaResourceArg: Any?): ExtractedAudioStream? {
        // The media item comes from the argument or, failing that, from getCurrentMediaItem; if
        // the item exposes realMediaItem, that wrapped item replaces it.
        var mediaItem = mediaItemArg ?: runCatching {
            findMethodSafe(coreService.javaClass, "getCurrentMediaItem")?.invoke(coreService)
        }.getOrNull()
        val realItem = mediaItem?.let { current ->
            runCatching { findMethodSafe(current.javaClass, "realMediaItem")?.invoke(current) }.getOrNull()
        }
        if (realItem != null) mediaItem = realItem

        // The item path is preferred. When it yields a stream with no duration, the MediaResource
        // timelength is used to fill it in if that is positive.
        val extractedFromItem = mediaItem?.let { extractFromIjkPlayerItem(it) }
        if (extractedFromItem != null) {
            if (extractedFromItem.durationSec > 0) return extractedFromItem
            val res = mediaResourceArg ?: runCatching {
                findMethodSafe(coreService.javaClass, "getMediaResource")?.invoke(coreService)
            }.getOrNull()
            val resDuration = res?.let { extractDurationFromMediaResource(it) } ?: 0.0
            if (resDuration > 0) {
                return extractedFromItem.copy(durationSec = resDuration)
            }
            return extractedFromItem
        }

        // Fallback path: with no usable item stream, a MediaResource is required, else the result
        // is null.
        val mediaResource = mediaResourceArg ?: runCatching {
            findMethodSafe(coreService.javaClass, "getMediaResource")?.invoke(coreService)
        }.getOrNull() ?: return null
        val fallback = extractFromMediaResource(mediaResource) ?: return null

        // extractFromMediaResource keys by URL only, so a cid from the media item (getCid, else
        // the mCid field) replaces that key when positive.
        val cid = mediaItem?.let { current ->
            runCatching {
                (findMethodSafe(current.javaClass, "getCid")?.invoke(current) as? Number)?.toLong()
                    ?: (XposedHelpers.getObjectField(current, "mCid") as? Number)?.toLong() ?: 0L
            }.getOrDefault(0L)
        } ?: 0L
        if (cid > 0) return fallback.copy(videoKey = "cid:$cid")
        return fallback
    }

    /**
     * 直接从 IjkMediaPlayer 的 IjkMediaPlayerItem 提取 DASH segments。
     */
    fun extractFromIjkPlayerItem(item: Any): ExtractedAudioStream? {
        // Any exception in the body becomes null, so callers treat a malformed item the same as
        // one without audio.
        val item2 = item
        return try {
            // A cid of 0 means unknown and later makes the key come from the chosen track's first
            // URL.
            val cid = runCatching {
                (findMethodSafe(item2.javaClass, "getCid")?.invoke(item2) as? Number)?.toLong()
                    ?: (XposedHelpers.getObjectField(item2, "mCid") as? Number)?.toLong() ?: 0L
            }.getOrDefault(0L)

            // The mMediaAsset field is required; without it or a stream list there is nothing to
            // extract.
            val mediaAsset = runCatching { XposedHelpers.getObjectField(item2, "mMediaAsset") }.getOrNull() ?: return null
            val streams = runCatching {
                findMethodSafe(mediaAsset.javaClass, "getStreamList")?.invoke(mediaAsset) as? List<*>
                    ?: XposedHelpers.getObjectField(mediaAsset, "streamList") as? List<*>
            }.getOrNull() ?: return null

            var maxDurationMs = 0L
            val candidates = mutableListOf<AudioTrackCandidate>()

            for (stream in streams) {
                if (stream == null) continue
                val streamType = runCatching {
                    findMethodSafe(stream.javaClass, "getStreamType")?.invoke(stream)?.toString()
                }.getOrNull() ?: continue
                // Only streams whose type string is DASH_AUDIO or NORMAL are considered, and any
                // positive DRM type excludes a stream.
                if (streamType != "DASH_AUDIO" && streamType != "NORMAL") continue
                val drmType = runCatching {
                    (findMethodSafe(stream.javaClass, "getDrmType")?.invoke(stream) as? Number)?.toInt() ?: 0
                }.getOrDefault(0)
                if (drmType > 0) continue

                val id = runCatching {
                    (findMethodSafe(stream.javaClass, "getId")?.invoke(stream) as? Number)?.toInt() ?: 0
                }.getOrDefault(0)
                // A missing bandwidth defaults to Int.MAX_VALUE, so pickBestAudioCandidate ranks
                // such tracks last.
                val bandwidth = runCatching {
                    (findMethodSafe(stream.javaClass, "getBandwidth")?.invoke(stream) as? Number)?.toInt() ?: Int.MAX_VALUE
                }.getOrDefault(Int.MAX_VALUE)
                val segmentList = runCatching {
                    findMethodSafe(stream.javaClass, "getSegmentList")?.invoke(stream) as? List<*>
                        ?: XposedHelpers.getObjectField(stream, "segmentList") as? List<*>
                }.getOrNull() ?: continue
                val urls = ArrayList<String>()

                for (segment in segmentList) {
                    if (segment == null) continue
                    val durationMs = runCatching {
                        (findMethodSafe(segment.javaClass, "getDuration")?.invoke(segment) as? Number)?.toLong() ?: 0L
                    }.getOrDefault(0L)
                    // Duration is the largest single segment duration across all accepted streams,
                    // not a sum of segments.
                    if (durationMs > maxDurationMs) maxDurationMs = durationMs

                    val mainUrl = runCatching {
                        findMethodSafe(segment.javaClass, "getUrl")?.invoke(segment) as? String
                    }.getOrNull()
                    // For each segment the main URL goes before its backups, so a track's URL list
                    // keeps per-segment order.
                    if (mainUrl != null && mainUrl.isNotBlank() && mainUrl.startsWith("http")) {
                        urls.add(mainUrl)
                    }
                    val backups = runCatching {
                        findMethodSafe(segment.javaClass, "getBackupUrls")?.invoke(segment) as? List<*>
                    }.getOrNull()
                    if (backups != null) {
                        for (u in backups) {
                            if (u is String && u.startsWith("http")) urls.add(u)
                        }
                    }
                }
                // Streams that produce no http URLs are not candidates, though their segment
                // durations already counted toward maxDurationMs.
                if (urls.isNotEmpty()) {
                    candidates.add(AudioTrackCandidate(id, bandwidth, urls.toList()))
                }
            }

            val best = pickBestAudioCandidate(candidates) ?: return null
            val videoKey = if (cid > 0) "cid:$cid" else deriveVideoKeyFromUrl(best.urls.first())
            // Milliseconds to seconds, e.g. 240500 gives 240.5; 1000 or less stays 0.0 as unknown.
            val durationSec = if (maxDurationMs > 1000) maxDurationMs / 1000.0 else 0.0
            // Headers come from the item itself, not the chosen stream, so every candidate would
            // share them.
            val headers = extractHeadersFromItem(item2)

            ExtractedAudioStream(videoKey = videoKey, audioUrls = best.urls, durationSec = durationSec, headers = headers)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Tries DASH audio tracks first and then the first segment of each vod_list entry. Its
     * videoKey always comes from a URL, and exceptions are swallowed into null.
     */
    private fun extractFromMediaResource(mediaResource: Any): ExtractedAudioStream? {
        try {
            val toJson = findMethodSafe(mediaResource.javaClass, "toJsonObject")?.invoke(mediaResource)
                as? org.json.JSONObject ?: return null

            var durationSec = 0.0
            val tLen = toJson.optLong("timelength", 0L)
            if (tLen > 1000) durationSec = tLen / 1000.0

            val candidates = mutableListOf<AudioTrackCandidate>()
            val dash = toJson.optJSONObject("dash")
            val dashAudio = dash?.optJSONArray("audio")

            // Tracks with a positive dash_drm_type are skipped, matching the DRM rule used for
            // player items.
            if (dashAudio != null) {
                for (i in 0 until dashAudio.length()) {
                    val item = dashAudio.optJSONObject(i) ?: continue
                    val drmType = item.optInt("dash_drm_type", 0)
                    if (drmType > 0) continue

                    val urls = collectUrlsFromJsonItem(item)
                    if (urls.isNotEmpty()) {
                        candidates.add(
                            AudioTrackCandidate(item.optInt("id", 0), item.optInt("bandwidth", Int.MAX_VALUE), urls)
                        )
                    }
                }
            }

            val bestCandidate = pickBestAudioCandidate(candidates)
            if (bestCandidate != null) {
                val urls = bestCandidate.urls
                return ExtractedAudioStream(videoKey = deriveVideoKeyFromUrl(urls.first()), audioUrls = urls, durationSec = durationSec)
            }

            val vodIndex = toJson.optJSONObject("vod_index")
            val vodList = vodIndex?.optJSONArray("vod_list")

            // Only the first segment of each vod entry is read; the first entry whose segment has
            // http URLs wins.
            if (vodList != null) {
                for (i in 0 until vodList.length()) {
                    val vod = vodList.optJSONObject(i) ?: continue
                    val segList = vod.optJSONArray("segment_list") ?: continue
                    val firstSeg = segList.optJSONObject(0) ?: continue
                    val urls = collectUrlsFromJsonItem(firstSeg)
                    if (urls.isNotEmpty()) {
                        return ExtractedAudioStream(videoKey = deriveVideoKeyFromUrl(urls.first()), audioUrls = urls, durationSec = durationSec)
                    }
                }
            }
        } catch (_: Throwable) {}
        return null
    }

    /**
     * Reads a config object from the mConfigParams field or the getConfigParams getter. The inner
     * return exits the whole function with an empty map when neither exists, because runCatching
     * is inline.
     */
    private fun extractHeadersFromItem(item: Any): Map<String, String> {
        val item2 = item
        val headers = mutableMapOf<String, String>()
        runCatching {
            val configParams = runCatching { XposedHelpers.getObjectField(item2, "mConfigParams") }.getOrNull()
                ?: runCatching { findMethodSafe(item2.javaClass, "getConfigParams")?.invoke(item2) }.getOrNull()
                ?: return headers
            val uaKeys = listOf("mUserAgent", "userAgent")
            // If both user-agent fields are set and non-blank, the later key, userAgent,
            // overwrites mUserAgent.
            uaKeys.forEach { k ->
                runCatching { XposedHelpers.getObjectField(configParams, k) as? String }.getOrNull()
                    ?.let { if (it.isNotBlank()) headers["User-Agent"] = it }
            }
            val headersKeys = listOf("mHeaders", "headers")
            headersKeys.forEach { k ->
                val h = runCatching { XposedHelpers.getObjectField(configParams, k) }.getOrNull()
                when (h) {
                    is Map<*, *> -> {
                        for ((key, value) in h) if (key is String && value is String && key.isNotBlank() && value.isNotBlank()) headers[key] = value
                    }
                    is String -> {
                        if (h.contains(":")) {
                            h.lines().forEach { line ->
                                val idx = line.indexOf(':')
                                if (idx > 0) {
                                    val k2 = line.substring(0, idx).trim()
                                    val v2 = line.substring(idx + 1).trim()
                                    if (k2.isNotBlank() && v2.isNotBlank()) headers[k2] = v2
                                }
                            }
                        }
                    }
                }
            }
        }
        return headers
    }

    /**
     * Looks up declared methods up the superclass chain, stopping before Object, and makes the
     * found one accessible. Null parameter types are dropped, so the lookup then matches fewer
     * parameters; failure at every level returns null.
     */
    private fun findMethodSafe(clazz: Class<*>?, name: String, vararg params: Class<*>?): Method? {
        val p = params.filterNotNull().toTypedArray()
        var current: Class<*>? = clazz
        // getDeclaredMethod needs exact parameter types, so callers try several overloads in turn.
        while (current != null && current != Any::class.java) {
            try {
                val m = current.getDeclaredMethod(name, *p)
                m.isAccessible = true
                return m
            } catch (_: Throwable) {
                current = current.superclass
            }
        }
        return null
    }

    /**
     * Returns the lowest-bandwidth track, ties broken by lower id. Tracks whose id is in the
     * preferred set are chosen among first when any exist. Example: bandwidths 132000 and 67000
     * pick the 67000 track.
     */
    private fun pickBestAudioCandidate(candidates: List<AudioTrackCandidate>): AudioTrackCandidate? {
        if (candidates.isEmpty()) return null
        val preferred = candidates.filter { it.id in setOf(30216, 30232, 30280) }
        val source = if (preferred.isNotEmpty()) preferred else candidates
        var best = source.first()
        for (i in 1 until source.size) {
            val item = source[i]
            // compareValues > 0 means the current best has the larger bandwidth (or, on a tie, the
            // larger id), so the item replaces it.
            if (compareValues(best.bandwidth, item.bandwidth)
                    .let { if (it == 0) compareValues(best.id, item.id) else it } > 0
            ) {
                best = item
            }
        }
        return best
    }

    private fun hookHelpSettingsEntry(loader: ClassLoader, signatures: HookSignatures): HookItemStatus {
        var hooked = 0
        // toList() iterates over a copy of the signature list.
        for (className in signatures.helpFragmentClasses.toList()) {
            val cls = runCatching { loader.loadClass(className) }.getOrNull() ?: continue
            // Public methods, including inherited ones, are searched before declared ones, so an
            // inherited onActivityCreated can be hooked.
            val target = cls.methods.firstOrNull { it.name == "onActivityCreated" && it.parameterCount == 1 }
                ?: cls.declaredMethods.firstOrNull { it.name == "onActivityCreated" && it.parameterCount == 1 }
                ?: continue
            runCatching {
                XposedBridge.hookMethod(target, EntryHook(this, 0))
                // The count rises only when hookMethod does not throw.
                hooked++
            }
        }
        return HookItemStatus(
            name = "哔哩哔哩关于页入口",
            detail = if (hooked > 0) "关于哔哩哔哩 → SponsorSkipperX ($hooked)" else "未匹配 HelpFragment",
            matched = hooked > 0,
        )
    }

    /**
     * Hooks seekTo, resume/play, setMediaResource and release/removeCurrentSource on candidate
     * player core classes. A class counts only when both seekTo and getCurrentPosition are found.
     */
    private fun hookPlayerCoreServices(loader: ClassLoader, signatures: HookSignatures): HookItemStatus {
        var hooked = 0
        val installed = mutableListOf<String>()
        // Names with '$' (nested classes) or containing "Provider" are filtered out first; if that
        // leaves nothing, the full list is used, and at most four classes are hooked.
        val topLevelPlayerCores = signatures.playerCoreClasses
            .filter { !it.contains("$") && !it.contains("Provider", ignoreCase = true) }
        val playerClassNames = (if (topLevelPlayerCores.isNotEmpty()) topLevelPlayerCores else signatures.playerCoreClasses).take(4)

        for (className in playerClassNames) {
            runCatching {
                val cls = loader.loadClass(className)
                // Overloads are tried in order: seekTo(int, boolean), then seekTo(int), then
                // seekTo(long); the first found is passed to every hook for later calls.
                val seekTo = findMethodSafe(cls, "seekTo", Int::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!)
                    ?: findMethodSafe(cls, "seekTo", Int::class.javaPrimitiveType!!)
                    ?: findMethodSafe(cls, "seekTo", Long::class.javaPrimitiveType)
                val getPos = findMethodSafe(cls, "getCurrentPosition")
                val getDur = findMethodSafe(cls, "getDuration")
                val getState = findMethodSafe(cls, "getState")
                val getSpeed = findMethodSafe(cls, "getPlaySpeed", Boolean::class.javaPrimitiveType!!)
                    ?: findMethodSafe(cls, "getPlaySpeed")
                // Leaving the lambda here skips both the hooks and the installed count for this
                // class.
                if (seekTo == null || getPos == null) return@runCatching

                // Every declared overload with a matching name is hooked, not only the overload
                // found above.
                for (method in cls.declaredMethods) {
                    when (method.name) {
                        "seekTo" -> XposedBridge.hookMethod(method, CorePlayerPrepareHook(seekTo, getPos, getDur, getState, getSpeed, cls))
                        "resume", "play" -> XposedBridge.hookMethod(method, CoreServicePlayHook(this, method, seekTo, getPos, getDur, getState, getSpeed, cls))
                        "setMediaResource" -> XposedBridge.hookMethod(method, MediaResourceHook(this, seekTo, getPos, getDur, getState, getSpeed, cls))
                        "release", "removeCurrentSource" -> XposedBridge.hookMethod(method, PlayerStreamCleanupHook(0))
                    }
                }
                installed.add(cls.simpleName)
                hooked++
            }.onFailure {
                logW("Failed hooking CoreService $className: ${it.message}")
            }
        }
        return HookItemStatus(
            name = "PlayerCoreService (DexKit)",
            detail = if (installed.isNotEmpty()) installed.joinToString(", ") else "未匹配（使用 IjkMediaPlayer 通道）",
            matched = hooked > 0,
        )
    }

    /**
     * 通过反射构造 Preference 并注入到帮助页的偏好列表中，点击后打开模块设置页。
     */
    fun injectPreferenceIntoHelpFragment(fragment: Any) {
        // A Preference is built by reflection so that it uses whichever preference library the
        // host screen uses; each failure ends quietly with a warning log.
        runCatching {
            val activity = XposedHelpers.callMethod(fragment, "getActivity") as? Activity ?: return
            // findPreference with the fixed key prevents a second entry when onActivityCreated
            // runs again for the same fragment.
            val existing = runCatching {
                XposedHelpers.callMethod(fragment, "findPreference", SETTINGS_PREF_KEY)
            }.getOrNull()
            if (existing != null) return

            val preferenceScreen = XposedHelpers.callMethod(fragment, "getPreferenceScreen") ?: return
            val preferenceClass = resolvePreferenceClass(fragment, preferenceScreen) ?: return
            // Only a constructor taking a single Context-compatible parameter is used.
            val ctor = preferenceClass.constructors.firstOrNull { c ->
                c.parameterCount == 1 && Context::class.java.isAssignableFrom(c.parameterTypes[0])
            } ?: return
            val pref = ctor.newInstance(activity)
            runCatching { XposedHelpers.callMethod(pref, "setKey", SETTINGS_PREF_KEY) }
            runCatching { XposedHelpers.callMethod(pref, "setTitle", "SponsorSkipperX") }
            runCatching { XposedHelpers.callMethod(pref, "setSummary", "本地纯音频 AI 自动跳过广告设置") }
            runCatching { XposedHelpers.callMethod(pref, "setPersistent", false) }
            runCatching { XposedHelpers.callMethod(pref, "setOrder", -10) }

            // The click listener type is found by reflection, and any single-interface-argument
            // setOnPreferenceClickListener is accepted.
            val setListener = pref.javaClass.methods.firstOrNull {
                it.name == "setOnPreferenceClickListener" && it.parameterCount == 1 &&
                    it.parameterTypes[0].isInterface
            }
            if (setListener != null) {
                val listenerIface = setListener.parameterTypes[0]
                // A dynamic proxy routes Object methods through this handler too, so equals,
                // hashCode and toString are answered here. Other boolean-returning methods get
                // false, since returning null for a primitive return type throws.
                val handler = InvocationHandler { proxy, m, args ->
                    when (m.name) {
                        "onPreferenceClick" -> {
                            openModuleSettings(activity)
                            true
                        }
                        "toString" -> "SponsorSkipperXPrefClick"
                        "equals" -> proxy === (args?.getOrNull(0))
                        "hashCode" -> System.identityHashCode(proxy)
                        else -> if (m.returnType == java.lang.Boolean.TYPE) false else null
                    }
                }
                // The proxy is defined in the listener interface's own loader so the host can
                // accept it as that interface.
                val cl = listenerIface.classLoader
                val proxy = Proxy.newProxyInstance(cl, arrayOf(listenerIface), handler)
                setListener.invoke(pref, proxy)
            }

            XposedHelpers.callMethod(preferenceScreen, "addPreference", pref)
            logI("Injected SponsorSkipperX entry into ${fragment.javaClass.simpleName}")
        }.onFailure {
            logW("HelpFragment entry inject failed: ${it.message}")
        }
    }

    /**
     * Hooks Activity.onResume for every activity in the process with cleanup hook variant 1;
     * failure is ignored silently.
     */
    fun installActivityTrackerHook() {
        runCatching {
            XposedHelpers.findAndHookMethod(Activity::class.java, "onResume", PlayerStreamCleanupHook(1))
        }
    }

    /**
     * Must run after the ijk and seek bar hooks, because their statuses are passed in. Report
     * items are ordered: core services, ijk, seek bar, help entry.
     */
    fun installDiscoveredHooks(
        context: Context,
        loader: ClassLoader,
        signatures: HookSignatures,
        fromCache: Boolean,
        ijkStatus: HookItemStatus,
        seekBarStatus: HookItemStatus,
    ) {
        val items = ArrayList<HookItemStatus>()
        items.add(hookPlayerCoreServices(loader, signatures))
        items.add(ijkStatus)
        // When the signatures list seek bar subclasses, the detail shows their count instead of
        // the status's own detail.
        val seekBarDetail = if (signatures.seekBarClasses.isNotEmpty()) {
            "ProgressBar.onDraw + ${signatures.seekBarClasses.size} 个进度条子类"
        } else {
            seekBarStatus.detail
        }
        items.add(seekBarStatus.copy(detail = seekBarDetail))
        items.add(hookHelpSettingsEntry(loader, signatures))
        // 0 is recorded when the Xposed version cannot be read.
        val xposedVersion = runCatching { XposedBridge.getXposedVersion() }.getOrDefault(0)
        val report = HookHealthReport(
            signatures.packageName,
            signatures.versionName,
            signatures.versionCode,
            "2.3.1",
            signatures.scanElapsedMs,
            fromCache,
            xposedVersion,
            System.currentTimeMillis(),
            items,
        )
        // The report is persisted before logging, with its matched count taken from the same items
        // list.
        SponsorStore.saveHookHealth(context, report)
        val summary = items.joinToString(" | ") { "${it.name}=${it.matched}(${it.detail})" }
        logI("Hooks ready (${report.matchedCount()}/${items.size}, cache=$fromCache, scan=${signatures.scanElapsedMs}ms): $summary")
    }

    fun installIjkPlayerHooks(loader: ClassLoader): HookItemStatus {
        var hooked = false
        runCatching {
            // Loads the player class by its fixed name from the host loader; if that throws, no
            // hooks are installed and matched is false.
            val cls = loader.loadClass("tv.danmaku.ijk.media.player.IjkMediaPlayer")
            // seekTo(long) is tried before seekTo(long, boolean).
            val seekTo = findMethodSafe(cls, "seekTo", Long::class.javaPrimitiveType)
                ?: findMethodSafe(cls, "seekTo", Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
            val getPos = findMethodSafe(cls, "getCurrentPosition")
            val getDur = findMethodSafe(cls, "getDuration")
            val isPlaying = findMethodSafe(cls, "isPlaying")

            for (method in cls.declaredMethods) {
                when (method.name) {
                    "setIjkMediaPlayerItem" -> XposedBridge.hookMethod(method, IjkSetItemHook(this, seekTo, getPos, getDur, isPlaying))
                    "start" -> XposedBridge.hookMethod(method, IjkPlayerHook(seekTo, getPos, getDur, isPlaying, 0))
                    "release", "reset", "stop" -> XposedBridge.hookMethod(method, PlayerStreamCleanupHook(2))
                    "seekTo" -> XposedBridge.hookMethod(method, IjkPlayerHook(seekTo, getPos, getDur, isPlaying, 1))
                }
            }
            // Set only after every matching method was hooked without an exception.
            hooked = true
        }.onFailure {
            logW("IjkMediaPlayer hook skipped: ${it.message}")
        }
        return HookItemStatus(
            name = "IjkMediaPlayer 备用通道",
            detail = if (hooked) "IjkMediaPlayer + DASH Audio" else "未加载",
            matched = hooked,
        )
    }

    fun installOnnxRuntimeLoaderHook(context: Context) {
        // The application context is used when available so NativeLibHook does not hold the
        // caller's context.
        val appContext = context.applicationContext ?: context
        runCatching {
            // The class comes from the module's own class loader, and initialize=false keeps its
            // static initializer from running before the hook is in place.
            val load = Class.forName("ai.onnxruntime.OnnxRuntime", false, XposedEntry::class.java.classLoader)
                .getDeclaredMethod("load", String::class.java)
            load.isAccessible = true
            XposedBridge.hookMethod(load, NativeLibHook(appContext))
            logI("Hooked ai.onnxruntime.OnnxRuntime.load(String)")
        }.onFailure {
            logW("Failed hooking OnnxRuntime.load: ${it.message}")
        }
    }

    /**
     * Hooks onDraw on ProgressBar itself, so every ProgressBar subclass in the process passes
     * through EntryHook variant 1.
     */
    fun installSeekBarDrawHook(): HookItemStatus {
        return runCatching {
            XposedHelpers.findAndHookMethod(ProgressBar::class.java, "onDraw", Canvas::class.java, EntryHook(this, 1))
            HookItemStatus(name = "进度条片段渲染", detail = "ProgressBar.onDraw", matched = true)
        }.getOrElse {
            HookItemStatus(name = "进度条片段渲染", detail = "挂钩失败: ${it.message}", matched = false)
        }
    }

    /**
     * Decides by class name first, then by resource entry name. Names with volume, brightness,
     * editor, studio, download or loading are rejected, and only class-name results and rejections
     * are cached.
     */
    fun isBilibiliPlayerProgressBar(bar: ProgressBar): Boolean {
        val cls = bar.javaClass
        val cache = seekBarClassCache
        val cached = cache[cls]
        if (cached != null) return cached
        val name = cls.name
        val locale = Locale.ROOT
        val lower = name.lowercase(locale)
        // A class matches when it is in the discovered seek bar set or its lowercase name has one
        // of the player keywords, and it has none of the excluded words.
        if (!lower.contains("volume") && !lower.contains("brightness") && !lower.contains("editor") &&
            !lower.contains("studio") && !lower.contains("download") && !lower.contains("loading") &&
            (discoveredSeekBarClassNames.contains(name) || lower.contains("playerseek") ||
                lower.contains("storyseek") || lower.contains("bangumiseek") || lower.contains("sectionedseek") ||
                lower.contains("seekwidget") || lower.contains("playerprogressbar") || lower.contains("playerprogress") ||
                lower.contains("inlineprogress") || lower.contains("bottomprogress"))
        ) {
            cache[cls] = true
            return true
        }
        val id = bar.id
        // The id match is not cached, so it is re-checked for each bar instance; a SeekBar with
        // "progress" in its entry name also matches.
        if (id != -1 && id > 0) {
            val entryName = runCatching { bar.resources.getResourceEntryName(id).lowercase(locale) }.getOrNull()
            if (entryName != null && !entryName.contains("volume") && !entryName.contains("bright") &&
                !entryName.contains("download") && !entryName.contains("loading") &&
                (entryName.contains("seekbar") || entryName.contains("seek_bar") ||
                    entryName.contains("player_progress") || entryName.contains("bottom_progress") ||
                    (bar is SeekBar && entryName.contains("progress")))
            ) {
                return true
            }
        }
        // Framework classes are never cached as false, so their many unrelated instances can still
        // match by id; app classes that fail are cached and skip the id check later.
        if (!lower.startsWith("android.") && !lower.startsWith("androidx.")) {
            seekBarClassCache[cls] = false
        }
        return false
    }

    /**
     * Writes to logcat and to the Xposed log; a failure in the Xposed log does not affect the
     * logcat line.
     */
    fun logI(message: String) {
        Log.i(TAG, message)
        runCatching { XposedBridge.log("$LOG $message") }
    }

    fun logW(message: String) {
        Log.w(TAG, message)
        runCatching { XposedBridge.log("$LOG [WARN] $message") }
    }

    /**
     * Registers on the application context so the receiver lives with the process.
     */
    fun registerHostSyncReceiver(context: Context) {
        val appContext = context.applicationContext ?: context
        val receiver = HostSyncReceiver(this, appContext)
        val filter = IntentFilter("io.github.selsalin.sponsorskipper.ACTION_REQUEST_HOST_SYNC")
        runCatching {
            // From API 33 the flag overload is used, marking the receiver exported so broadcasts
            // sent by other apps can reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                appContext.registerReceiver(receiver, filter)
            }
        }.onFailure {
            logW("registerHostSyncReceiver failed: ${it.message}")
        }
    }

    /**
     * Tries the androidx class before the framework one and accepts it only if the screen is an
     * instance of it, so the new Preference matches the screen's library.
     */
    private fun resolvePreferenceClass(context: Any, preferenceScreen: Any): Class<*>? {
        val cl = preferenceScreen.javaClass.classLoader ?: context.javaClass.classLoader
        for (fqcn in listOf("androidx.preference.Preference", "android.preference.Preference")) {
            val cls = runCatching { Class.forName(fqcn, false, cl) }.getOrNull()
            if (cls != null && cls.isAssignableFrom(preferenceScreen.javaClass)) return cls
        }
        return null
    }

    /** 拉起本模块 SettingsActivity，并附带宿主的 Hook 健康报告、统计数据与缓存条目数。 */
    private fun openModuleSettings(activity: Activity) {
        // Opens the module's settings activity in a new task, since it belongs to a different app.
        // Host-side health, stats and the cache key count are passed as extras because the module
        // cannot read the host's preferences.
        runCatching {
            val intent = Intent().apply {
                setClassName(
                    "io.github.selsalin.sponsorskipper",
                    "io.github.selsalin.sponsorskipper.ui.SettingsActivity",
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val runtimePrefs = activity.getSharedPreferences(
                "ssx_host_runtime",
                Context.MODE_PRIVATE,
            )
            val cachePrefs = activity.getSharedPreferences(
                "ssx_host_video_cache",
                Context.MODE_PRIVATE,
            )
            // The cache count is the number of keys in the host's video cache preferences.
            val cacheCount = cachePrefs.all.size
            val health = runtimePrefs.getString("hook_health_json", null)
            val stats = runtimePrefs.getString("stats_json", null)
            val extras = android.os.Bundle().apply {
                // Missing health or stats JSON is simply left out of the extras, while the cache
                // count is always sent.
                if (health != null) putString("extra_hook_health_json", health)
                if (stats != null) putString("extra_host_stats_json", stats)
                putInt("extra_host_cache_count", cacheCount)
            }
            intent.putExtras(extras)
            activity.startActivity(intent)
        }.onFailure {
            logW("Failed launching SettingsActivity: ${it.message}")
        }
    }

    /**
     * Two cases: in the module's own app it fakes the status checks and returns. In a supported
     * host it hooks only the main process, whose name equals the package name, skipping the host's
     * other processes.
     */
    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        if (lpparam.packageName == "io.github.selsalin.sponsorskipper") {
            runCatching {
                // Looks up the module's ModuleStatus by name in the app's class loader and forces
                // isModuleActive to true and the bridge version to the running Xposed version.
                XposedHelpers.findAndHookMethod(
                    ModuleStatus::class.java.name,
                    lpparam.classLoader,
                    "isModuleActive",
                    XC_MethodReplacement.returnConstant(true),
                )
                XposedHelpers.findAndHookMethod(
                    ModuleStatus::class.java.name,
                    lpparam.classLoader,
                    "getXposedBridgeVersion",
                    XC_MethodReplacement.returnConstant(XposedBridge.getXposedVersion()),
                )
            }
            return
        }
        if (lpparam.packageName in SUPPORTED_TARGETS && lpparam.processName == lpparam.packageName) {
            logI("Loaded for ${lpparam.packageName} (module=${ModuleRuntime.modulePath})")
            runCatching {
                // Setup is delayed to Application.attach, when the host has a Context, and
                // AppHookCallback continues from there.
                XposedHelpers.findAndHookMethod(
                    Application::class.java,
                    "attach",
                    Context::class.java,
                    AppHookCallback(lpparam, this),
                )
            }.onFailure {
                logW("Failed to hook Application.attach: ${it.message}")
            }
        }
    }

    /**
     * Runs in zygote before any package loads, so the module path is set before handleLoadPackage
     * logs it.
     */
    override fun initZygote(startupParam: IXposedHookZygoteInit.StartupParam) {
        ModuleRuntime.modulePath = startupParam.modulePath
    }
}
