/*
 * Decides when to skip sponsor segments in a video player. startScan records the player handle,
 * resets the per-video state and either reuses cached segments or launches an analysis job on an
 * IO scope. Results passed to applyScanResult are dropped unless their generation and video key
 * still match. scheduleTick posts tickRunnable on the main thread with a delay sized to the next
 * segment boundary. updateSkipState reads the active handle, tracks per-segment visits in
 * skipState and chooses no action, an automatic seek over a chain of segments, or a manual prompt.
 * UI work is posted to the main thread, and contextRef must be set before any scan can start.
 */
package app.analysis

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.audio2.AutoSkip
import app.audio2.EvaluateResult
import app.audio2.ManualPrompt
import app.audio2.ModelRankComparator
import app.audio2.NoAutoSkip
import app.audio2.SegmentVisit
import app.audio2.SkipEngineState
import app.model.ExtensionSettings
import app.model.SkipMode
import app.model.SponsorSegment
import app.model.TimeRange
import app.settings.SponsorStore
import app.settings2.SkipNoticeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.floor

@SuppressLint("SetTextI18n", "DiscouragedApi")
internal object SkipController {

    /**
     * Used both as the logcat tag and as the bracketed prefix in the bridge log lines.
     */
    private const val TAG = "SponsorSkipperX"

    /**
     * activeHandle prefers this handle while its instance is alive and it reports a usable
     * duration or position; otherwise it falls back to secondaryHandle.
     */
    @Volatile
    internal var primaryHandle: app.analysis.PlayerHandle? = null
    @Volatile
    internal var secondaryHandle: app.analysis.PlayerHandle? = null

    /**
     * Elapsed-realtime millis of the last primary startScan call; secondary calls for a different
     * video within 2500 ms of it are ignored.
     */
    @Volatile
    private var lastScanTime: Long = 0L

    /**
     * Duration in seconds, where 0 means unknown; it is filled from the hint, the cache entry or,
     * later, the player's own duration in updateSkipState.
     */
    @Volatile
    internal var videoDuration: Double = 0.0

    /**
     * Id of the segment whose manual prompt is showing, so the prompt is posted once per visit
     * rather than on every tick.
     */
    @Volatile
    private var skippedSegmentId: String? = null

    var contextRef: WeakReference<Context>? = null

    var activityRef: WeakReference<Activity>? = null

    /**
     * Compared with System.currentTimeMillis in updateSkipState, so it must hold wall-clock time,
     * not elapsedRealtime.
     */
    @Volatile
    internal var lastUserSeekTime: Long = 0L

    /**
     * Set to elapsedRealtime both before and after a programmatic seek.
     */
    @Volatile
    internal var seekStartedAt: Long = 0L

    internal val mainHandler: Handler = Handler(Looper.getMainLooper())

    internal val liveSessions: MutableSet<Any> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    internal val segmentCache = SegmentLruCache(64, 0.75f, true)

    // ── Scan & state fields ──
    internal val generation = AtomicLong(0)
    /**
     * startScan replaces this flag with a fresh one for each new scan, so a job holding the old
     * flag sees true while the new job's flag starts false.
     */
    @Volatile var scanCancelled = AtomicBoolean(false)
    /**
     * A scan is skipped when this key matches the incoming one and either scanningKey (analysis
     * running) or cachedVideoKey (served from memory cache) matches too.
     */
    @Volatile var currentVideoKey = ""
    @Volatile var scanningKey = ""
    @Volatile var cachedVideoKey = ""
    /**
     * Readers take a single snapshot of the list, because the scan path replaces it as a whole
     * rather than mutating it.
     */
    @Volatile var segments: List<SponsorSegment> = emptyList()
    @Volatile var markers: List<TimeRange> = emptyList()
    @Volatile var settings = ExtensionSettings()

    /**
     * Serialises the reset-and-launch sequence in startScan; the tick path reads the volatile
     * fields without taking it.
     */
    internal val stateLock = Any()

    internal var scanJob: Job? = null
    /**
     * The SupervisorJob keeps one failing scan job from cancelling the scope for later scans.
     */
    private val scanScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    var skipState: SkipEngineState = SkipEngineState(emptyMap())
    internal val isSeeking = AtomicBoolean(false)
    /**
     * compareAndSet in scheduleTick allows at most one pending post of tickRunnable at a time.
     */
    internal val tickScheduled = AtomicBoolean(false)

    private val tickRunnable = TickRunnable()

    private val overlayToastTag = "ssx_overlay_toast"

    /**
     * Posting StateTask keeps state publication on the main thread, whatever thread changed the
     * fields.
     */
    internal fun publishState() {
        mainHandler.post(StateTask())
    }

    internal fun logWarn(msg: String) {
        Log.w(TAG, msg)
        // A failing bridge call is swallowed, so logging still reaches logcat when the bridge
        // class cannot be used.
        try { de.robv.android.xposed.XposedBridge.log("[$TAG] [WARN] $msg") }
        catch (_: Throwable) {}
    }

    internal fun logInfo(msg: String) {
        Log.i(TAG, msg)
        try { de.robv.android.xposed.XposedBridge.log("[$TAG] $msg") }
        catch (_: Throwable) {}
    }

    // Audio scan pipeline
    fun startScan(
        handle: app.analysis.PlayerHandle, isPrimary: Boolean,
        videoKey: String, audioUrls: List<String>,
        headers: Map<String, String>, durationHintSec: Double,
        sourceTag: String,
    ) {
        // The handle is recorded and the tick is scheduled before any validation, so even calls
        // rejected below keep the player link current.
        if (isPrimary) primaryHandle = handle else secondaryHandle = handle
        scheduleTick()

        val urls = audioUrls.map { it.trim() }
            .filter { it.startsWith("http") }
            .distinct()
        if (urls.isEmpty() || videoKey.isBlank()) return

        val context = contextRef?.get() ?: return
        val settingsSnapshot = SponsorStore.loadSettings(context)
        // Settings are stored even when scanning is disabled, so the tick path sees the latest
        // flags.
        settings = settingsSnapshot
        if (!settingsSnapshot.enabled || !settingsSnapshot.autoAnalyzeOnOpen) return

        val now = SystemClock.elapsedRealtime()
        // Example: a secondary call for a new key at now=10000 with lastScanTime=8000 gives 2000 <
        // 2500 and is ignored.
        if (!isPrimary && videoKey != currentVideoKey && now - lastScanTime < 2500L) return
        if (isPrimary) lastScanTime = now

        // Duration hint — use the hint first, then ask the player
        val durationUsedBySegmentCenter = if (durationHintSec > 0) durationHintSec
        else {
            // Falls back to the player's duration only when it exceeds 1000 ms; 185000 ms becomes
            // 185.0 s, and anything else leaves 0.0 (unknown).
            val playerDurationMs = handle.getDuration()
            if ((playerDurationMs ?: 0L) > 1000) playerDurationMs!! / 1000.0 else 0.0
        }

        synchronized(stateLock) {
            // The same video is already being analysed or was served from cache, so only a missing
            // duration is filled in.
            if (videoKey == currentVideoKey &&
                (scanningKey == videoKey || cachedVideoKey == videoKey)) {
                // Already scanning or cached — just fill in the duration if still unknown
                if (durationUsedBySegmentCenter > 0 && videoDuration <= 0) {
                    videoDuration = durationUsedBySegmentCenter
                    publishState()
                }
                return
            }

            // ── New generation + new flag ──
            // Stop the previous analysis
            scanCancelled.set(true)
            // Setting the old flag and cancelling the old job lets the previous task stop before
            // the generation is bumped.
            scanJob?.cancel()

            // Start a new generation
            val myGen = generation.incrementAndGet()

            // New cancellation flag, independent of the previous one
            val cancelled = AtomicBoolean(false)
            // The job launched below gets this new flag, so cancelling a later scan never affects
            // an earlier one's flag and vice versa.
            scanCancelled = cancelled

            // Reset state
            currentVideoKey  = videoKey
            // Clearing segments and visits before the cache lookup means ticks during the scan
            // find no segments and cannot skip using the previous video's data.
            scanningKey      = ""
            cachedVideoKey   = ""
            videoDuration    = durationUsedBySegmentCenter
            markers          = emptyList()
            segments         = emptyList()
            skipState        = SkipEngineState(emptyMap())
            skippedSegmentId = null
            publishState()
            mainHandler.post { SeekBarRenderer.notifyScanStarted() }

            // ── 1. Memory cache ──
            val cached = segmentCache[videoKey]
            // A cache hit is applied immediately with myGen, which still matches the current
            // generation, so applyScanResult accepts it.
            if (cached != null) {
                logInfo("Memory cache hit [$sourceTag] $videoKey (${cached.segments.size} segs)")
                cachedVideoKey = videoKey
                // The cached duration wins when positive; otherwise the hint or player duration
                // computed above is used.
                val dur = cached.durationSec.takeIf { it > 0 } ?: durationUsedBySegmentCenter
                applyScanResult(myGen, videoKey, cached.segments, dur)
                return
            }

            // ── 2. Start analysis ──
            scanningKey = videoKey
            logInfo("Starting scan [$sourceTag] gen=$myGen key=$videoKey urls=${urls.size} durHint=${"%.1f".format(durationUsedBySegmentCenter)}s")

            // The generation and flag passed here let the task's results be discarded if another
            // scan supersedes it.
            scanJob = scanScope.launch { analyzeTask(
                ctx = context, key = videoKey, s = settingsSnapshot,
                source = sourceTag, gen = myGen, segments = urls,
                headers = headers, cancelled = cancelled,
                durationSec = durationUsedBySegmentCenter
            ) }
        }
    }

    // Applies scan results only if they still belong to the current generation and video
    internal fun applyScanResult(
        gen: Long, videoKey: String,
        newSegments: List<SponsorSegment>,
        effectiveDuration: Double,
    ) {
        // Example: a gen 3 result that arrives after gen 4 has started is dropped, and so is a
        // result for a video that is no longer current.
        if (gen != generation.get() || videoKey != currentVideoKey) return
        segments = newSegments
        // A non-positive duration keeps whatever duration is already known.
        if (effectiveDuration > 0) videoDuration = effectiveDuration
        // Markers are produced only when a duration is known.
        markers = if (videoDuration > 0)
            listOf(TimeRange(videoDuration))
        else emptyList()
        publishState()
        mainHandler.post { SeekBarRenderer.notifyScanFinished(gen) }
    }

    // ── Player control ──
    internal fun activeHandle(): app.analysis.PlayerHandle? {
        // Order: primary if its instance is alive and it reports duration > 0 or position >= 0,
        // then secondary if its instance is alive, else primary anyway, which may be null or
        // stale.
        val p = primaryHandle
        if (p != null && p.instanceRef.get() != null) {
            val d = p.getDuration()
            val pos = p.getPosition()
            if ((d ?: 0L) > 0 || (pos ?: -1L) >= 0) return p
        }
        val s = secondaryHandle
        if (s != null && s.instanceRef.get() != null) return s
        return p
    }

    internal fun seekTo(targetSec: Double): Boolean {
        val handle = activeHandle() ?: return false
        // Example: 12.3456 s becomes 12345 ms, and -0.2 s is clamped to 0.
        val ms = (targetSec * 1000).toLong().coerceAtLeast(0)
        // The finally block clears isSeeking and stamps seekStartedAt even when the handle's seek
        // throws.
        isSeeking.set(true); seekStartedAt = SystemClock.elapsedRealtime()
        return try {
            val ok = handle.seekTo(ms)
            if (ok) logInfo("Seeked [${handle.label}] -> ${"%.2f".format(targetSec)}s")
            ok
        } finally { seekStartedAt = SystemClock.elapsedRealtime(); isSeeking.set(false) }
    }

    // Finds or creates the skip toast, preferring the player's float layer over the decor view
    fun obtainOverlayToast(): SkipNoticeView? {
        // Returns null when toasts are disabled, when there is no activity or it is finishing or
        // destroyed, or when it has no decor view.
        if (!settings.showOverlayToast) return null
        val activity = activityRef?.get() ?: return null
        if (activity.isFinishing || activity.isDestroyed) return null
        val root = activity.window?.decorView as? ViewGroup ?: return null

        val containerNames = listOf("video_area_float_layer_container", "player_float_layer_container")
        val res = root.resources
        val pkg = root.context.packageName
        // Takes the first named container that resolves to a visible FrameLayout larger than
        // 200x150 px; otherwise the decor view hosts the toast.
        val host: ViewGroup = containerNames.firstNotNullOfOrNull { name ->
            val id = res.getIdentifier(name, "id", pkg)
            if (id == 0) null
            else (root.findViewById<View>(id) as? FrameLayout)
                ?.takeIf { it.visibility == View.VISIBLE && it.width > 200 && it.height > 150 }
        } ?: root

        (host.findViewWithTag<View>(overlayToastTag) as SkipNoticeView?)?.let {
            it.bringToFront()
            return it
        }
        // A tagged toast elsewhere under the decor view, such as one left in the decor after the
        // host changed, is removed so only one toast exists.
        root.findViewWithTag<View>(overlayToastTag)?.let { stale ->
            (stale.parent as? ViewGroup)?.removeView(stale)
        }

        val toast = SkipNoticeView(activity)
        toast.tag = overlayToastTag
        val density = activity.resources.displayMetrics.density
        val inPlayerLayer = host !== root
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END
        )
        params.marginEnd = (10 * density).toInt()
        // Example at density 2.0: the end margin is 20 px, and the bottom margin is 84 px inside
        // the player layer or 136 px in the decor view.
        params.bottomMargin = ((if (inPlayerLayer) 42 else 68) * density).toInt()
        // Any failure while adding the view yields null instead of propagating.
        return runCatching {
            host.addView(toast, params)
            toast.bringToFront()
            toast
        }.getOrNull()
    }

    internal fun scheduleTick() {
        // No tick is posted while there is no player or no segments; a later startScan call tries
        // again.
        if (activeHandle() == null || segments.isEmpty()) return
        if (tickScheduled.compareAndSet(false, true)) {
            val delay = runCatching {
                val h = activeHandle() ?: return@runCatching 150L
                val pos = h.getPosition() ?: 0L
                val playing = h.isPlaying()
                val speed = h.getSpeed()
                val currentSec = pos.toDouble() / 1000.0
                val relevantSegs = segments
                
                if (!playing || relevantSegs.isEmpty()) return@runCatching 120L
                val effectiveSpeed = if (speed > 0.0) speed.toDouble() else 1.0
                // For each segment, its start is taken if it lies ahead and is nearer; otherwise
                // its end is taken if it lies ahead and is nearer. Example: at 10 s with [12,20]
                // and [5,11], the result goes infinity, then 12, then 11.
                val nearestBoundarySec = relevantSegs.fold(Double.POSITIVE_INFINITY) { acc, s ->
                    when {
                        s.start > currentSec && s.start < acc -> s.start
                        s.end > currentSec && s.end < acc -> s.end
                        else -> acc
                    }
                }
                if (nearestBoundarySec.isInfinite() || nearestBoundarySec.isNaN()) return@runCatching 120L
                // Real time to the boundary, scaled by speed and clamped to 8..100 ms. Example: a
                // boundary 0.5 s ahead at 2x speed gives 250, clamped to 100; one 0.005 s ahead
                // gives 5, clamped to 8.
                val remainingMs = floor((nearestBoundarySec - currentSec) * 1000.0 / effectiveSpeed).toLong()
                remainingMs.coerceIn(8L, 100L)
            }.getOrDefault(120L)
            mainHandler.postDelayed(tickRunnable, delay)
        }
    }

    /**
     * One evaluation pass: read the player, reconcile the duration, update visits, choose a
     * directive and then act on it.
     */
    internal fun updateSkipState() {
        val handle       = activeHandle() ?: return
        val segsSnapshot = segments.takeIf { it.isNotEmpty() } ?: return
        val settingsSnap = settings.takeIf { it.enabled } ?: return
        val posMs        = handle.getPosition() ?: return
        val durMs        = handle.getDuration() ?: 0L
        val isPlaying    = handle.isPlaying()
        val posSec       = posMs.toDouble() / 1000.0
        val playerDurSec = if (durMs > 0L) durMs.toDouble() / 1000.0 else 0.0

        // ── Take the player's duration if none is known yet ──
        if (videoDuration <= 0 && playerDurSec > 1.0) {
            videoDuration = playerDurSec
            if (markers.isEmpty()) {
                val key = currentVideoKey
                if (cachedVideoKey == key) {
                    markers = listOf(TimeRange(playerDurSec))
                }
            }
            publishState()
        }

        var effectiveDuration = videoDuration

        // Ignore ticks where the player's duration disagrees too much with the known one
        if (playerDurSec > 5.0 && effectiveDuration > 5.0) {
            // Example: with a known 600 s, the envelope is 48 s, so a player reporting 700 s makes
            // this tick return early; for a 30 s video the envelope is 6 s.
            val envelope = maxOf(6.0, effectiveDuration * 0.08)
            if (kotlin.math.abs(playerDurSec - effectiveDuration) > envelope) return
        }
        if (!(effectiveDuration > 0)) effectiveDuration = playerDurSec
        if (effectiveDuration <= 0) return
        
        // Segment entered right after a user seek
        val isSeeking = System.currentTimeMillis() - lastUserSeekTime < 900L
        val oldState      = skipState
        val updatedVisits = segsSnapshot.associate { seg ->
            val old       = oldState.visits[seg.id] ?: SegmentVisit()
            // Segments are half-open: a position equal to end counts as outside.
            val isInside  = posSec >= seg.start && posSec < seg.end
            val wasInside = old.inside
            seg.id to when {
                // Entering starts a fresh visit, leaving resets all flags, and staying inside or
                // outside keeps the existing flags.
                isInside && !wasInside -> SegmentVisit(
                    inside = true,
                    autoSkippedThisVisit = false,
                    excludedByUndo = false,
                    manualOnlyThisVisit = isSeeking && !settingsSnap.skipOnSeekToSegment
                )
                !isInside && wasInside -> SegmentVisit()
                else -> old.copy(inside = isInside)
            }
        }

        val (newState, directive) = run {
            if (!settingsSnap.enabled || segsSnapshot.isEmpty())
                return@run EvaluateResult(SkipEngineState(updatedVisits), NoAutoSkip)
            
            // Son 0.15s-də heç bir atlamaya keçməyin (video qapanır)
            if (effectiveDuration > 1.0 && posSec >= effectiveDuration - 0.15)
                return@run EvaluateResult(SkipEngineState(updatedVisits), NoAutoSkip)
            
            val activeSegs = segsSnapshot.filter { posSec >= it.start && posSec < it.end }
            if (activeSegs.isEmpty()) return@run EvaluateResult(SkipEngineState(updatedVisits), NoAutoSkip)
            
            if (isPlaying) {
                // ── Auto-skip path ──
                val autoGroup = segsSnapshot.filter { seg ->
                    settingsSnap.stateOf(seg.category) == SkipMode.AUTO && updatedVisits[seg.id].let { it == null || (!it.excludedByUndo && !it.manualOnlyThisVisit && !it.autoSkippedThisVisit) }
                }
                val autoGroupIds = autoGroup.map { it.id }.toSet()
                
                // Chain adjacent auto segments starting from the first active one
                val seed = activeSegs.firstOrNull { it.id in autoGroupIds }
                if (seed != null) {
                    val chain = arrayListOf(seed)
                    val inChain = hashSetOf(seed.id)
                    var chainEnd = seed.end
                    var grew = true
                    // Passes repeat until nothing joins, so the order of autoGroup does not
                    // matter. Example: seed [10,20], then [20.4,30] joins (20.4 <= 20.5), then
                    // [29,40]; [41,50] stays out because 41 > 40.5.
                    while (grew) {
                        grew = false
                        for (s in autoGroup) {
                            val sid = s.id
                            if (sid in inChain) continue
                            // Allow segments that start up to 0.5s after the chain end
                            if (s.start <= chainEnd + 0.5 && s.end > chainEnd) {
                                chain.add(s); inChain.add(sid); chainEnd = s.end; grew = true
                            }
                        }
                    }
                    if (chain.size > 1) chain.sortWith(ModelRankComparator(2))
                    
                    val chainStart = chain.minOf { it.start }
                    val rawChainEnd = chain.maxOf { it.end }
                    val chainVideoDuration = effectiveDuration
                    // Example with a 300 s duration: a chain end of 299.97 targets 299.9, an end
                    // of 250 targets 250, and with no valid duration the raw end is used.
                    val finalTarget = if (chainVideoDuration.isFinite() && !chainVideoDuration.isNaN() && chainVideoDuration > 0.0) { if (rawChainEnd >= chainVideoDuration - 0.05) maxOf(0.0, chainVideoDuration - 0.1) else maxOf(0.0, minOf(rawChainEnd, chainVideoDuration)) } else { rawChainEnd }
                    
                    val isChainDominant = SponsorStore.shouldDominateSegment(chainVideoDuration, rawChainEnd - chainStart)
                    
                    // A chain that shouldDominateSegment flags, or one whose target is not more
                    // than 0.15 s ahead, is not auto-skipped and falls through to the manual path.
                    if (!isChainDominant && finalTarget > posSec + 0.15) {
                        // Every chain member is marked as auto-skipped so later ticks inside the
                        // same visit do not seek again.
                        val newVisits = updatedVisits.toMutableMap()
                        for (s in chain) {
                            val v = newVisits[s.id] ?: SegmentVisit()
                            newVisits[s.id] = v.copy(autoSkippedThisVisit = true)
                        }
                        return@run EvaluateResult(SkipEngineState(newVisits), AutoSkip(chain, finalTarget, chainStart))
                    }
                }
            }
            
            // ── Manual path ──
            val resumeSeg = activeSegs.firstOrNull { seg ->
                when (settingsSnap.stateOf(seg.category)) {
                    SkipMode.AUTO -> {
                        val _isDominant = SponsorStore.shouldDominateSegment(effectiveDuration, (seg.end - seg.start))
                        val _visit = updatedVisits[seg.id]
                        val _hasProtection = if (_visit == null) {
                            false
                        } else {
                            if (!_visit.manualOnlyThisVisit) {
                                _visit.excludedByUndo
                            } else {
                                true
                            }
                        }
                        _isDominant || _hasProtection
                    }
                    SkipMode.MANUAL -> true
                    SkipMode.DISABLED -> false
                }
            } ?: return@run EvaluateResult(SkipEngineState(updatedVisits), NoAutoSkip)
            
            EvaluateResult(SkipEngineState(updatedVisits), ManualPrompt(resumeSeg))
        }
        
        // The new visits are stored before acting, so a failed seek still leaves the chain marked
        // as skipped for this visit.
        skipState = newState
        when (val dir = directive) {
            NoAutoSkip -> {
                val currentSkippedId = skippedSegmentId
                if (currentSkippedId != null) {
                    val skippedSeg = segsSnapshot.firstOrNull { it.id == currentSkippedId }
                    // The prompt is cleared once its segment is gone or the position is more than
                    // 0.5 s before its start or at or after its end.
                    if (skippedSeg == null || posSec < skippedSeg.start - 0.5 || posSec >= skippedSeg.end) {
                        skippedSegmentId = null; mainHandler.post { SeekBarRenderer.hideDialogIfNeeded() }
                    }
                }
            }
            is AutoSkip -> {
                if (seekTo(dir.targetTime)) {
                    // Example: seeking from 12.0 s to 45.5 s records 33.5 s saved; a backward
                    // target counts as 0.
                    val savedSec = (dir.targetTime - posSec).coerceAtLeast(0.0)
                    contextRef?.get()?.let { SponsorStore.addTimeSaved(it, savedSec) }
                    logInfo("AUTO-SKIPPED ${dir.segments.joinToString { it.category.key }} ${"%.1f".format(posSec)}s -> ${"%.1f".format(dir.targetTime)}s")
                    mainHandler.post { SeekBarRenderer.showAutoSkipNotice(dir) }
                }
            }
            is ManualPrompt -> {
                // A new prompt is posted only when the segment differs from the one already
                // prompted.
                if (skippedSegmentId != dir.segment.id) {
                    skippedSegmentId = dir.segment.id
                    mainHandler.post { SeekBarRenderer.showManualSkipDialog(dir, effectiveDuration, posSec) }
                }
            }
        }
    }
}
