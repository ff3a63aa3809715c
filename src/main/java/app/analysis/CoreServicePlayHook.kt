/*
 * Runs after a core player's start-like method. It builds a handle for the player and looks for a
 * stream, first in the cache and then by extraction with no item or resource. If it finds one, it
 * starts a scan. If not, it still makes this player the primary handle and schedules a tick.
 */
package app.analysis

import app.analysis.SkipController.primaryHandle
import app.analysis.SkipController.scheduleTick
import app.analysis.SkipController.startScan
import de.robv.android.xposed.XC_MethodHook
import io.github.selsalin.sponsorskipper.xposed.XposedEntry
import java.lang.reflect.Method

internal class CoreServicePlayHook(
    private val entry: XposedEntry,
    private val startMethod: Method?,
    private val pauseMethod: Method?,
    private val seekMethod: Method?,
    private val stopMethod: Method?,
    private val prepareMethod: Method?,
    private val setItemMethod: Method?,
    private val playerClass: Class<*>
) : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        val player = param.thisObject ?: return
        // `startMethod` is not part of the handle; it is used only to name the scan source.
        val playerHandle = XposedEntry.makeCoreServiceHandle(
            pauseMethod, seekMethod, stopMethod, prepareMethod, setItemMethod, playerClass, player
        )
        // A stream extracted here is also cached, so later calls for the same player use the
        // cache.
        val stream = XposedEntry.corePlayerStreams[player] ?: entry.extractFromCoreServiceAndArgs(player, null, null)?.also { XposedEntry.corePlayerStreams[player] = it }
        
        if (stream != null) {
            // The source label takes the hooked method's name. For example, a method named "start"
            // gives "CoreService.start".
            startScan(playerHandle, true, stream.videoKey, stream.audioUrls, stream.headers, stream.durationSec, "CoreService.${startMethod?.name}")
        } else {
            // No stream known yet: still track this player as the primary handle.
            primaryHandle = playerHandle
            scheduleTick()
        }
    }
}
