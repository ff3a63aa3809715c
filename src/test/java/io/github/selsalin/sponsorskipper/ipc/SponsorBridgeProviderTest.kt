/*
 * Checks each call() method of SponsorBridgeProvider through the real ContentResolver, along with
 * its openFile gate. The tests write SponsorStore prefs directly, call the provider, and then read
 * the prefs back. Caching, rescan time, settings, stats, hook health and host snapshot methods are
 * covered. Unknown methods return null. openFile refuses any name outside the model files. A known
 * model name with no imported file fails as missing.
 */
package io.github.selsalin.sponsorskipper.ipc

import android.net.Uri
import android.os.Bundle
import app.settings.SponsorStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class SponsorBridgeProviderTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Goes through the resolver with CONTENT_URI, so the provider must be registered under
     * AUTHORITY first.
     */
    private fun call(method: String, arg: String? = null, extras: Bundle? = null): Bundle? =
        context.contentResolver.call(SponsorBridgeProvider.CONTENT_URI, method, arg, extras)

    @Test
    fun everyCallMethodAnswers() {
        // Registers the provider under its authority so the resolver calls below reach it.
        Robolectric.setupContentProvider(SponsorBridgeProvider::class.java, SponsorBridgeProvider.AUTHORITY)
        // Nothing is cached yet for this key, so the bundle comes back without "json".
        assertNull(call("get_video_cache", "BV1")!!.getString("json"))
        assertTrue(call("put_video_cache", "BV1", Bundle().apply { putString("json", "[1]") })!!.getBoolean("ok"))
        assertEquals("[1]", call("get_video_cache", "BV1")!!.getString("json"))

        // Seeded straight into the module prefs, showing the provider serves these stored values.
        SponsorStore.getPrefs(context).edit().putLong("force_symbol_rescan_ts", 42L)
            .putString("settings_json", JSONObject().put("enabled", false).toString()).apply()
        assertEquals(42L, call("get_rescan_ts")!!.getLong("ts"))
        assertEquals(false, JSONObject(call("get_settings")!!.getString("json")!!).getBoolean("enabled"))

        // One record_stats call counts one scanned video and adds segmentsFound. Its audioSec is
        // not checked here.
        call("record_stats", extras = Bundle().apply { putDouble("audioSec", 60.0); putInt("segmentsFound", 2) })
        // add_skipped adds its seconds to the time-saved total, here 0 + 12.5.
        call("add_skipped", extras = Bundle().apply { putDouble("skippedSec", 12.5) })
        val stats = SponsorStore.loadStats(context)
        assertEquals(1, stats.videosScanned)
        assertEquals(2, stats.segmentsFound)
        assertEquals(12.5, stats.timeSavedSec, 0.0)

        call("report_hook_health", extras = Bundle().apply { putString("json", """{"targetPackage":"tv.danmaku.bili","hooks":[{"name":"a","matched":true}]}""") })
        // Only one hook is reported, and it is matched, so matchedCount is 1.
        assertEquals(1, SponsorStore.parseHookHealth(SponsorStore.getPrefs(context).getString("hook_health_json", null))!!.matchedCount())

        // The snapshot stores the host cache count and also sends the ACTION_HOST_STATE_SYNCED
        // broadcast checked two lines down.
        assertTrue(call("sync_host_snapshot", extras = Bundle().apply { putInt("extra_host_cache_count", 7) })!!.getBoolean("ok"))
        assertEquals(7, SponsorStore.getPrefs(context).getInt("host_cache_count", 0))
        assertEquals("io.github.selsalin.sponsorskipper.ACTION_HOST_STATE_SYNCED", shadowOf(context).broadcastIntents.last().action)
        // An unknown method gives a null bundle, not an error.
        assertNull(call("no_such_method"))
    }

    @Test
    fun openFileServesOnlyKnownModelFiles() {
        Robolectric.setupContentProvider(SponsorBridgeProvider::class.java, SponsorBridgeProvider.AUTHORITY)
        val base = "content://${SponsorBridgeProvider.AUTHORITY}/model/"
        // A name outside the known model files is refused with SecurityException.
        val refused = runCatching { context.contentResolver.openFileDescriptor(Uri.parse(base + "secrets.xml"), "r") }
        assertTrue(refused.exceptionOrNull() is SecurityException)
        // A known model name with no imported file fails with FileNotFoundException instead.
        val missing = runCatching { context.contentResolver.openFileDescriptor(Uri.parse(base + "sponsor_head.onnx"), "r") }
        assertTrue(missing.exceptionOrNull() is FileNotFoundException)
    }
}
