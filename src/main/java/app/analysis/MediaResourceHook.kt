/*
 * Reacts after a player is given a media resource. It finds the resource and item arguments by
 * class name, asks `entry` for a stream, and caches it in `corePlayerStreams` keyed by the player.
 * A scan starts right away only if auto-start was requested or the player already reports playing.
 * Otherwise CoreServicePlayHook later picks the cached stream up.
 */
package app.analysis

import app.analysis.SkipController.startScan
import de.robv.android.xposed.XC_MethodHook
import io.github.selsalin.sponsorskipper.xposed.XposedEntry
import java.lang.reflect.Method

internal class MediaResourceHook(
    private val entry: XposedEntry,
    private val mediaResourceMethod: Method?,
    private val mediaItemMethod: Method?,
    private val positionMethod: Method?,
    private val durationMethod: Method?,
    private val stateMethod: Method?,
    private val playerClass: Class<*>
) : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        val player = param.thisObject ?: return
        // Arguments are matched by class name, not type. The first one whose class name ends in
        // ".MediaResource" is taken.
        val resource = param.args?.firstOrNull { it != null && it.javaClass.name.endsWith(".MediaResource") }
        // Names ending in "Params" are excluded, so a class such as "MediaItemParams" is not
        // mistaken for the item.
        val item = param.args?.firstOrNull { it != null && it.javaClass.name.contains("MediaItem") && !it.javaClass.name.endsWith("Params") }
        val stream = entry.extractFromCoreServiceAndArgs(player, item, resource) ?: return
        XposedEntry.corePlayerStreams[player] = stream
        // The first Boolean argument is read as the auto-start flag. If there is no Boolean
        // argument, it is false.
        val autoStartRequested = param.args?.firstOrNull { it is Boolean } as? Boolean ?: false
        // The handle is built from the five reflected methods in constructor order, plus the
        // player class and the instance.
        val playerHandle = XposedEntry.makeCoreServiceHandle(
            mediaResourceMethod, mediaItemMethod, positionMethod, durationMethod, stateMethod, playerClass, player
        )
        if (autoStartRequested || playerHandle.isPlaying()) {
            startScan(playerHandle, true, stream.videoKey, stream.audioUrls, stream.headers, stream.durationSec, "CoreService.setMediaResource")
        }
    }
}
