/*
 * Handles Ijk player start and pre-call events, mirroring the core-player hooks but using
 * `secondaryHandle`. In mode 0, after start, it scans with the stream cached by IjkSetItemHook. If
 * there is none, it only tracks the player and schedules a tick. In mode 1, before the hooked
 * method, it always tracks the player and schedules a tick. It also records `lastUserSeekTime`
 * under the same 600 ms rule as CorePlayerPrepareHook.
 */
package app.analysis

import app.analysis.SkipController.isSeeking
import app.analysis.SkipController.lastUserSeekTime
import app.analysis.SkipController.primaryHandle
import app.analysis.SkipController.scheduleTick
import app.analysis.SkipController.secondaryHandle
import app.analysis.SkipController.seekStartedAt
import app.analysis.SkipController.startScan
import android.os.SystemClock
import de.robv.android.xposed.XC_MethodHook
import io.github.selsalin.sponsorskipper.xposed.XposedEntry
import java.lang.reflect.Method

internal class IjkPlayerHook(
    private val startMethod: Method?,
    private val pauseMethod: Method?,
    private val seekMethod: Method?,
    private val stopMethod: Method?,
    private val mode: Int // 0: after-hook on start, 1: before-hook
) : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        when (mode) {
            0 -> {
                val player = param.thisObject ?: return
                val playerHandle = XposedEntry.makeIjkPlayerHandle(startMethod, pauseMethod, seekMethod, stopMethod, player)
                // There is no extraction fallback here, unlike the core path. A player whose item
                // was never seen by IjkSetItemHook, or whose entry was removed by
                // PlayerStreamCleanupHook, gets no scan.
                val stream = XposedEntry.ijkPlayerStreams[player]
                if (stream != null) {
                    startScan(playerHandle, false, stream.videoKey, stream.audioUrls, stream.headers, stream.durationSec, "Ijk.start")
                } else {
                    // Ijk players are tracked in `secondaryHandle`, while core-player hooks set
                    // `primaryHandle`.
                    secondaryHandle = playerHandle
                    scheduleTick()
                }
            }
            else -> super.afterHookedMethod(param)
        }
    }

    override fun beforeHookedMethod(param: MethodHookParam) {
        when (mode) {
            1 -> {
                val player = param.thisObject ?: return
                val pHandle = XposedEntry.makeIjkPlayerHandle(startMethod, pauseMethod, seekMethod, stopMethod, player)
                secondaryHandle = pHandle
                scheduleTick()
                // For example, a call 599 ms after seekStartedAt records nothing, and one at 600
                // ms or later records the time, if no seek is in progress.
                if (!isSeeking.get() && SystemClock.elapsedRealtime() - seekStartedAt >= 600L) {
                    lastUserSeekTime = System.currentTimeMillis()
                }
            }
            else -> super.beforeHookedMethod(param)
        }
    }
}
