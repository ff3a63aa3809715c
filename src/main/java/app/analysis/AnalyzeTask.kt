/*
 * Finds the sponsor segments for one video key, either from the disk cache or by downloading its
 * audio to a temporary file and scanning it with SponsorScanner. Either way the segments go into
 * segmentCache and are applied through applyScanResult. Shared state is changed only while holding
 * stateLock. A result is dropped once generation has moved past gen or cancelled is set, and these
 * checks are repeated after each slow step. The temporary file is removed in finally, whatever the
 * outcome.
 */
package app.analysis

import android.content.Context
import app.audio.AudioStreams
import app.audio.SponsorScanner
import app.model.ExtensionSettings
import app.settings.SponsorStore
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import app.analysis.SkipController.applyScanResult
import app.analysis.SkipController.cachedVideoKey
import app.analysis.SkipController.currentVideoKey
import app.analysis.SkipController.generation
import app.analysis.SkipController.logInfo
import app.analysis.SkipController.logWarn
import app.analysis.SkipController.scanningKey
import app.analysis.SkipController.segmentCache
import app.analysis.SkipController.stateLock
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.analyzeTask(
    ctx: Context, key: String, s: ExtensionSettings, source: String, gen: Long,
    segments: List<String>, headers: Map<String, String>, cancelled: AtomicBoolean,
    durationSec: Double,
) {
    // Declared outside try so that finally can delete the file even when the download or scan
    // throws.
    var analysisWav: File? = null
    try {
        SponsorStore.readVideoCache(ctx, key, s.cacheTtlHours)?.let { cached ->
            synchronized(stateLock) {
                // Because let and synchronized are inline, this return leaves analyzeTask itself,
                // not just the lambda.
                if (gen != generation.get()) return
                if (cancelled.get()) return
                segmentCache[key] = CachedAnalysis(cached, durationSec)
                scanningKey = ""
                cachedVideoKey = key
                applyScanResult(gen, key, cached, durationSec)
            }
            logInfo("Disk cache hit [$source] $key (${cached.size} segs)")
            return
        }

        // The name includes gen, so two scans of the same key from different generations write to
        // different files.
        analysisWav = File(ctx.cacheDir, "ssx_${key.hashCode()}_$gen.m4s")
        AudioStreams.downloadFirstWorking(segments, analysisWav, headers, cancelled)
        if (cancelled.get()) return
        if (gen != generation.get()) return

        val streamer = SponsorScanner.getInstance()
        val result = streamer.scan(ctx, analysisWav, s, durationSec,
            cancelled = cancelled,
            progress = PositionUpdateCallback(gen, cancelled, key, this))
        // Checked again because the scan may run long enough for a newer generation to start.
        if (cancelled.get() || gen != generation.get()) return

        // The disk cache and stats are written before the currentVideoKey check, so a finished
        // scan is kept even if the user has moved to another video.
        SponsorStore.cacheVideoSegments(ctx, key, result.segments)
        SponsorStore.recordScanStats(ctx, result.durationSec, result.totalMs,
            result.segments.size, 0.0)
        logInfo(
            "Analyzed $key (${"%.1f".format(result.durationSec)}s) in ${result.totalMs}ms " +
                "[dec=${result.decodeMs}ms enc=${result.encoderMs}ms head=${result.headMs}ms] -> " +
                "${result.segments.size} segs: ${result.segments.joinToString { it.toString() }}"
        )
        synchronized(stateLock) {
            // The in-memory cache is filled before the staleness check, so the work is reused
            // later even when it is not applied now.
            segmentCache[key] = CachedAnalysis(result.segments, result.durationSec)
            if (gen != generation.get() || cancelled.get() || key != currentVideoKey) {
                return
            }
            scanningKey = ""
            cachedVideoKey = key
            applyScanResult(gen, key, result.segments, result.durationSec)
        }
    } catch (e: CancellationException) {
        synchronized(stateLock) {
            // scanningKey is cleared only if it still belongs to this generation and key, so a
            // newer scan's marker is left alone.
            if (gen == generation.get() && scanningKey == key) scanningKey = ""
        }
        logInfo("Cancelled stale scan gen=$gen key=$key")
    } catch (t: Throwable) {
        synchronized(stateLock) {
            if (gen == generation.get() && scanningKey == key) scanningKey = ""
        }
        logWarn("Analysis failed for $key: ${t.javaClass.simpleName}: ${t.message}")
    } finally {
        analysisWav?.delete()
    }
}
