/*
 * Runs before a core player's prepare-style method. It makes that player the primary handle and
 * schedules a tick, as CoreServicePlayHook does on start. The 600 ms gap is measured on
 * SystemClock.elapsedRealtime, but the stored `lastUserSeekTime` uses wall-clock
 * System.currentTimeMillis.
 */
package app.analysis

import app.analysis.SkipController.isSeeking
import app.analysis.SkipController.lastUserSeekTime
import app.analysis.SkipController.primaryHandle
import app.analysis.SkipController.scheduleTick
import app.analysis.SkipController.seekStartedAt
import android.os.SystemClock
import de.robv.android.xposed.XC_MethodHook
import io.github.selsalin.sponsorskipper.xposed.XposedEntry
import java.lang.reflect.Method

/**
 * beforeHookedMethod：将当前播放器设为 primaryHandle 并调度 tick；
 * 仅在 isSeeking==false 且距离 seek 开始 ≥600ms 时才记录 lastUserSeekTime。
 */
internal class CorePlayerPrepareHook(
    private val startMethod: Method?,
    private val pauseMethod: Method?,
    private val seekMethod: Method?,
    private val stopMethod: Method?,
    private val prepareMethod: Method?,
    private val playerClass: Class<*>
) : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
        val player = param.thisObject ?: return
        val playerHandle = XposedEntry.makeCoreServiceHandle(
            startMethod, pauseMethod, seekMethod, stopMethod, prepareMethod, playerClass, player
        )
        primaryHandle = playerHandle
        scheduleTick()
        // 不修改 seeking 状态；仅更新"用户最近 seek"时间戳（基于 seekStartedAt 是否处于 seek 区间外）
        if (!isSeeking.get() && SystemClock.elapsedRealtime() - seekStartedAt >= 600L) {
            lastUserSeekTime = System.currentTimeMillis()
        }
    }
}
