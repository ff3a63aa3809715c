/*
 * Runs after an Ijk player receives a media item. It extracts a stream from the first argument and
 * caches it in `ijkPlayerStreams` keyed by the player. It starts a scan only if the player is
 * already playing. Otherwise IjkPlayerHook mode 0 uses the cached stream when playback starts.
 */
package app.analysis

import app.analysis.SkipController.startScan
import de.robv.android.xposed.XC_MethodHook
import io.github.selsalin.sponsorskipper.xposed.XposedEntry
import java.lang.reflect.Method

internal class IjkSetItemHook(
    private val entry: XposedEntry,
    private val itemMethod: Method?,
    private val playMethod: Method?,
    private val seekMethod: Method?,
    private val stopMethod: Method?
) : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        val player = param.thisObject ?: return
        // A call without a first argument, or with a null one, caches nothing.
        val mediaItem = param.args?.getOrNull(0) ?: return
        val stream = entry.extractFromIjkPlayerItem(mediaItem) ?: return
        XposedEntry.ijkPlayerStreams[player] = stream
        val playerHandle = XposedEntry.makeIjkPlayerHandle(itemMethod, playMethod, seekMethod, stopMethod, player)
        if (playerHandle.isPlaying()) {
            // Ijk paths pass false as the second scan argument, where core-player paths pass true.
            startScan(playerHandle, false, stream.videoKey, stream.audioUrls, stream.headers, stream.durationSec, "Ijk.setItem")
        }
    }
}
