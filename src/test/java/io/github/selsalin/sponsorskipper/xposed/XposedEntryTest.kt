/*
 * Drives XposedEntry under Robolectric the way the framework and the host would. load() calls
 * initZygote and then handleLoadPackage. Hooked host methods are then called through
 * XposedBridge.invoke, and the results are read back from SkipController, the XposedEntry stream
 * maps and the module's SponsorStore prefs. The host is a ContextWrapper that reports the host
 * package name. Its prefs files (symbol cache, runtime stats, video cache) are seeded directly
 * before the code under test reads them. Tests that need the module app register
 * SponsorBridgeProvider first. The others call extraction, DexKitInitTask, SymbolScanner,
 * installDiscoveredHooks or registerHostSyncReceiver directly.
 */
package io.github.selsalin.sponsorskipper.xposed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.preference.Preference
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.analysis.DexKitInitTask
import app.analysis.SkipController
import app.model.HookItemStatus
import app.scan.BiliHookSignatures
import app.scan.SymbolScanner
import app.settings.SponsorStore
import io.github.selsalin.sponsorskipper.ipc.SponsorBridgeProvider
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import tv.danmaku.host.HelpFragment
import tv.danmaku.host.MediaResource
import tv.danmaku.host.PlayerCoreService
import java.lang.ref.WeakReference
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.selsalin.sponsorskipper.ModuleStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayerItem
import tv.danmaku.ijk.media.player.IjkMediaPlayerItem.ConfigParams
import tv.danmaku.ijk.media.player.IjkMediaPlayerItem.Segment
import tv.danmaku.ijk.media.player.IjkMediaPlayerItem.Stream

@RunWith(RobolectricTestRunner::class)
class XposedEntryTest {
    /**
     * Builds a DASH audio stream with one segment of 95,500 ms and one backup URL. By default the
     * URL path carries the number 12345678 and the stream id.
     */
    private fun audio(id: Int, bandwidth: Int, drm: Int = 0, url: String = "http://127.0.0.1:9/upgcxcode/12345678-1-$id.m4s") =
        Stream("DASH_AUDIO", id, bandwidth, drm, listOf(Segment(url, listOf("https://backup.invalid/$id.m4s"), 95_500L)))

    /**
     * The empty-named header is in the item only to check that extraction drops it.
     */
    private fun item(cid: Long, vararg streams: Stream) = IjkMediaPlayerItem(cid, 95_500L, streams.toList(),
        ConfigParams("HostUA/1.0", mapOf("Referer" to "https://www.bilibili.com", "" to "dropped")))

    /**
     * Each call that reads the package name through this context sees the host package.
     */
    private val host = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getPackageName() = "tv.danmaku.bili"
        // Returning itself keeps the host package name for code that switches to the application
        // context.
        override fun getApplicationContext(): Context = this
    }

    /**
     * Reads the health report from the module app's prefs, where the bridge stores it.
     */
    private fun moduleHealth() = SponsorStore.parseHookHealth(
        SponsorStore.getPrefs(RuntimeEnvironment.getApplication()).getString("hook_health_json", null))

    /**
     * commit() writes at once, so a scan that starts right after sees the entry. Only schema 3 is
     * accepted, and scannedAtMs is compared with force_symbol_rescan_ts.
     */
    private fun seedSymbolCache(schema: Int, scannedAtMs: Long) =
        host.getSharedPreferences("ssx_dexkit_symbol_cache", Context.MODE_PRIVATE).edit().putString("tv.danmaku.bili",
            JSONObject().put("schema", schema).put("packageName", "tv.danmaku.bili").put("scannedAtMs", scannedAtMs)
                .put("playerCoreClasses", JSONArray(listOf(PlayerCoreService::class.java.name))).toString()).commit()

    /**
     * Uses the test's class loader as the host's, so hooks land on the host classes compiled into
     * the tests.
     */
    private fun load(packageName: String) = XposedEntry().also { entry ->
        entry.initZygote(IXposedHookZygoteInit.StartupParam().apply { modulePath = "/data/app/module.apk" })
        entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam().apply {
            this.packageName = packageName; processName = packageName; classLoader = javaClass.classLoader
        })
    }

    @Test
    fun loadedIntoHostHooksIjkPlayerAndStartsScanOfCapturedStream() {
        Robolectric.setupContentProvider(SponsorBridgeProvider::class.java, SponsorBridgeProvider.AUTHORITY)
        val entry = load("tv.danmaku.bili")
        val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
        // Any exception from the real attach is swallowed, so the checks below rest only on what
        // the hooks did.
        runCatching { XposedBridge.invoke(attach, Application(), host) }
        val hooked = XposedBridge.hookedMembers().map { "${it.declaringClass.simpleName}.${it.name}" }
        assertTrue(hooked.containsAll(listOf("IjkMediaPlayer.start", "IjkMediaPlayer.setIjkMediaPlayerItem", "ProgressBar.onDraw")))
        // DexKit's library is Android-only: the scan takes its no-library path, and the health
        // report reaches the module app through the bridge.
        XposedEntry.bgExecutor.submit {}.get()
        val health = moduleHealth()!!
        // Four hook items are reported: the first and last are unmatched, the middle two matched.
        assertEquals(listOf(false, true, true, false), health.hooks.map { it.matched })
        assertEquals(false, health.fromCache)

        val player = IjkMediaPlayer()
        val cls = IjkMediaPlayer::class.java
        XposedBridge.invoke(cls.getMethod("setIjkMediaPlayerItem", IjkMediaPlayerItem::class.java), player, item(4242L, audio(30216, 67_000)))
        // The player starts a while after the process did, as it does on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        XposedBridge.invoke(cls.getMethod("start"), player)
        // The item's cid 4242 gives the key cid:4242.
        assertEquals("cid:4242", SkipController.currentVideoKey)
        // 95,500 ms of item duration becomes 95.5 s.
        assertEquals(95.5, XposedEntry.ijkPlayerStreams[player]!!.durationSec, 0.0)
        XposedBridge.invoke(cls.getMethod("release"), player)
        // release removes the player's stream entry, so the map does not keep released players.
        assertNull(XposedEntry.ijkPlayerStreams[player])
    }

    @Test
    fun extractionSkipsDrmPrefersKnownIdsThenBandwidthAndKeepsBackupsAndHeaders() {
        val entry = XposedEntry()
        val video = Stream("DASH_VIDEO", 80, 1, 0, listOf(Segment("http://127.0.0.1:9/v.m4s", null, 95_500L)))
        // Of the audio streams, 30280 is skipped for DRM. Then 30216 is chosen even though 30250
        // has a lower bandwidth of 10,000, so the id ranking comes before bandwidth.
        val stream = entry.extractFromIjkPlayerItem(item(0L, video, audio(30280, 1_000, drm = 1),
            audio(30250, 10_000), audio(30232, 132_000), audio(30216, 67_000)))!!
        assertEquals(listOf("http://127.0.0.1:9/upgcxcode/12345678-1-30216.m4s", "https://backup.invalid/30216.m4s"), stream.audioUrls)
        // No cid: the key comes from the number in the chosen URL's path.
        assertEquals("cid:12345678", stream.videoKey)
        // The item's user agent becomes User-Agent, Referer is kept, and the empty-named header is
        // gone.
        assertEquals(mapOf("User-Agent" to "HostUA/1.0", "Referer" to "https://www.bilibili.com"), stream.headers)

        // Without preferred ids the lowest bandwidth wins; a URL without a cid gets a hash key.
        val plain = entry.extractFromIjkPlayerItem(item(0L, audio(1, 500, url = "http://127.0.0.1:9/a.m4s?x=1"), audio(2, 900)))!!
        // The query string is stripped before hashing, so the key is the hash of the URL without
        // ?x=1.
        assertEquals("url:${"http://127.0.0.1:9/a.m4s".hashCode()}", plain.videoKey)
        // When every audio stream carries DRM, extraction returns null.
        assertNull(entry.extractFromIjkPlayerItem(item(7L, audio(30216, 1, drm = 2))))
    }

    @Test
    fun moduleOwnProcessReportsModuleActive() {
        // Before load, called directly, the method reports the module as inactive.
        assertEquals(false, ModuleStatus.isModuleActive())
        load("io.github.selsalin.sponsorskipper")
        val active = ModuleStatus::class.java.getMethod("isModuleActive")
        // After the module loads in its own package, calls through XposedBridge return true and
        // the bridge's version.
        assertEquals(true, XposedBridge.invoke(active, null))
        assertEquals(XposedBridge.getXposedVersion(), XposedBridge.invoke(ModuleStatus::class.java.getMethod("getXposedBridgeVersion"), null))
    }

    @Test
    fun cachedSignaturesHookCoreServiceWhoseResumeStartsScanOfMediaResourceAudio() {
        Robolectric.setupContentProvider(SponsorBridgeProvider::class.java, SponsorBridgeProvider.AUTHORITY)
        seedSymbolCache(3, 1000L)
        // No Application.attach runs in this test, so SkipController's context and settings are
        // set by hand.
        SkipController.contextRef = WeakReference(host)
        SkipController.settings = SponsorStore.loadSettings(host)
        val entry = XposedEntry()
        val lp = XC_LoadPackage.LoadPackageParam().apply { packageName = "tv.danmaku.bili" }
        val ok = HookItemStatus("IjkMediaPlayer", "", true)
        // The task runs on the test thread, so its health report is written before the asserts.
        DexKitInitTask(host, lp, "/data/app/host.apk", javaClass.classLoader!!, entry, ok, ok).run()
        // The schema-3 cache is reused, and the first hook is matched from it.
        assertEquals(true, moduleHealth()!!.fromCache)
        assertEquals(true, moduleHealth()!!.hooks[0].matched)

        val core = PlayerCoreService()
        val audio = JSONObject().put("id", 30216).put("bandwidth", 67_000)
            .put("base_url", "http://127.0.0.1:9/upgcxcode/87654321-1-30216.m4s").put("backup_url", JSONArray(listOf("https://backup.invalid/a.m4s")))
        // This DRM entry comes first in the list and must be skipped.
        val drm = JSONObject().put("id", 30280).put("bandwidth", 1).put("dash_drm_type", 1).put("base_url", "http://127.0.0.1:9/drm.m4s")
        // A timelength of 120,000 ms gives the 120.0 s asserted below.
        val resource = MediaResource(JSONObject().put("timelength", 120_000).put("dash", JSONObject().put("audio", JSONArray(listOf(drm, audio)))))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        XposedBridge.invoke(PlayerCoreService::class.java.getMethod("setMediaResource", MediaResource::class.java), core, resource)
        XposedBridge.invoke(PlayerCoreService::class.java.getMethod("resume"), core)
        // This resource has no cid, so the key comes from the number 87654321 in the chosen URL's
        // path.
        assertEquals("cid:87654321", SkipController.currentVideoKey)
        assertEquals(listOf("http://127.0.0.1:9/upgcxcode/87654321-1-30216.m4s", "https://backup.invalid/a.m4s"), XposedEntry.corePlayerStreams[core]!!.audioUrls)
        assertEquals(120.0, XposedEntry.corePlayerStreams[core]!!.durationSec, 0.0)
    }

    @Test
    fun symbolCacheIsDroppedForOtherSchemaOrWhenModuleForcedRescanAfterIt() {
        Robolectric.setupContentProvider(SponsorBridgeProvider::class.java, SponsorBridgeProvider.AUTHORITY)
        val loader = javaClass.classLoader!!
        seedSymbolCache(2, 1000L)
        // A schema-2 entry is not reused, so the result is not from cache.
        assertEquals(false, SymbolScanner.scanPackage(host, "tv.danmaku.bili", "/data/app/host.apk", loader).second)
        seedSymbolCache(3, 1000L)
        // The same entry at schema 3 is reused.
        assertEquals(true, SymbolScanner.scanPackage(host, "tv.danmaku.bili", "/data/app/host.apk", loader).second)
        // A forced rescan at 2000 is later than the cache's scannedAtMs of 1000, so the cache is
        // dropped.
        SponsorStore.getPrefs(RuntimeEnvironment.getApplication()).edit().putLong("force_symbol_rescan_ts", 2000L).commit()
        val (rescanned, fromCache) = SymbolScanner.scanPackage(host, "tv.danmaku.bili", "/data/app/host.apk", loader)
        // Without DexKit's Android library the rescan finds nothing.
        assertEquals(false, fromCache)
        assertEquals(emptyList<String>(), rescanned.playerCoreClasses)
    }

    @Test
    fun helpEntryOpensModuleSettingsWithHostHealthStatsAndCacheCount() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The signatures name only HelpFragment, so only the help-screen hook is installed here.
        XposedEntry().installDiscoveredHooks(host, javaClass.classLoader!!, BiliHookSignatures("tv.danmaku.bili", "", 0, 0, 0,
            helpFragmentClasses = listOf(HelpFragment::class.java.name)), false, HookItemStatus("", "", true), HookItemStatus("", "", true))
        activity.getSharedPreferences("ssx_host_runtime", Context.MODE_PRIVATE).edit()
            .putString("hook_health_json", """{"targetVersionName":"9.9","hooks":[]}""")
            .putString("stats_json", """{"totalVideosScanned":3}""").commit()
        // One cached video in the host's cache, which becomes the cache count of 1 checked below.
        activity.getSharedPreferences("ssx_host_video_cache", Context.MODE_PRIVATE).edit().putString("cid:1", "[]").commit()
        val fragment = HelpFragment(activity)
        val created = HelpFragment::class.java.getMethod("onActivityCreated", android.os.Bundle::class.java)
        XposedBridge.invoke(created, fragment, null)
        // A second onActivityCreated must not add a second entry, so the screen still holds
        // exactly one preference.
        XposedBridge.invoke(created, fragment, null)
        assertEquals(1, fragment.preferenceScreen.preferenceCount)
        val entry = fragment.findPreference("ssx_sponsor_skipper_settings") as Preference
        entry.onPreferenceClickListener.onPreferenceClick(entry)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("extra_host_cache_count", -1))
        // Opening SettingsActivity with the host's intent imports its health, stats and cache
        // count into the module prefs.
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        val module = SponsorStore.getPrefs(RuntimeEnvironment.getApplication())
        assertEquals("9.9", moduleHealth()!!.targetVersionName)
        assertEquals(1, module.getInt("host_cache_count", -1))
        assertEquals(3, SponsorStore.loadStats(RuntimeEnvironment.getApplication()).videosScanned)
    }

    @Test
    fun homeRefreshMakesHostPushItsSnapshotIntoTheOpenHomePage() {
        Robolectric.setupContentProvider(SponsorBridgeProvider::class.java, SponsorBridgeProvider.AUTHORITY)
        // Two cached videos and host stats of 7 videos and 3 segments make up the expected
        // home-page line.
        host.getSharedPreferences("ssx_host_video_cache", Context.MODE_PRIVATE).edit().putString("cid:1", "[]").putString("cid:2", "[]").commit()
        host.getSharedPreferences("ssx_host_runtime", Context.MODE_PRIVATE).edit()
            .putString("stats_json", JSONObject().put("totalVideosScanned", 7).put("totalSegmentsFound", 3).toString()).commit()
        // The host's receiver answers the refresh by pushing its snapshot back to the module.
        XposedEntry().registerHostSyncReceiver(host)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        SettingsActivity.heroRefreshAction(activity)
        fun texts(view: View): List<String> = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else listOfNotNull((view as? TextView)?.text?.toString())
        val shown = "已分析 7 个视频 · 检出 3 个片段 · 节省 0:00 · 宿主缓存 2 个视频"
        // Polls the main looper up to 50 times, 100 ms apart (about 5 s), for the pushed line to
        // appear.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shown in texts(activity.contentContainer)) return
            Thread.sleep(100)
        }
        // The final check lists all shown texts as its message, so a timeout shows what the page
        // held.
        assertTrue(texts(activity.contentContainer).toString(), shown in texts(activity.contentContainer))
    }
}
