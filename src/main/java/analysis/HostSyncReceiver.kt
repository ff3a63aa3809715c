package analysis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.settings2.SettingsDeferredRunnable
import io.github.selsalin.sponsorskipper.xposed.XposedEntry

/** In the host: on the module app's sync request, pushes the host snapshot to the module. */
class HostSyncReceiver(private val entry: XposedEntry, private val context: Context) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        Thread(SettingsDeferredRunnable(context, entry, 1), "ssx-host-sync").start()
    }
}
