/*
 * Runs after player or activity lifecycle methods. Mode 0 drops a core player's cached stream, and
 * mode 1 records the current Activity weakly. Any other mode drops an Ijk player's cached stream.
 */
package app.analysis

import app.analysis.SkipController.activityRef
import android.app.Activity
import de.robv.android.xposed.XC_MethodHook
import io.github.selsalin.sponsorskipper.xposed.XposedEntry
import java.lang.ref.WeakReference

internal class PlayerStreamCleanupHook(private val mode: Int) : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        when (mode) {
            0 -> {
                val player = param.thisObject
                // This removes the entry added by MediaResourceHook or CoreServicePlayHook for
                // this player.
                if (player != null) XposedEntry.corePlayerStreams.remove(player)
            }
            1 -> {
                // A receiver that is not an Activity is ignored, and the previous reference stays.
                val activity = param.thisObject as? Activity ?: return
                activityRef = WeakReference(activity)
            }
            else -> {
                val player = param.thisObject
                // This removes the entry added by IjkSetItemHook.
                if (player != null) XposedEntry.ijkPlayerStreams.remove(player)
            }
        }
    }
}
