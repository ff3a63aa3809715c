package io.github.selsalin.sponsorskipper.xposed

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import app.analysis.SkipController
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
    private fun audio(id: Int, bandwidth: Int, drm: Int = 0, url: String = "http://127.0.0.1:9/upgcxcode/12345678-1-$id.m4s") =
        Stream("DASH_AUDIO", id, bandwidth, drm, listOf(Segment(url, listOf("https://backup.invalid/$id.m4s"), 95_500L)))

    private fun item(cid: Long, vararg streams: Stream) = IjkMediaPlayerItem(cid, 95_500L, streams.toList(),
        ConfigParams("HostUA/1.0", mapOf("Referer" to "https://www.bilibili.com", "" to "dropped")))

    private fun load(packageName: String) = XposedEntry().also { entry ->
        entry.initZygote(IXposedHookZygoteInit.StartupParam().apply { modulePath = "/data/app/module.apk" })
        entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam().apply {
            this.packageName = packageName; processName = packageName; classLoader = javaClass.classLoader
        })
    }

    @Test
    fun loadedIntoHostHooksIjkPlayerAndStartsScanOfCapturedStream() {
        val entry = load("tv.danmaku.bili")
        val host = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getPackageName() = "tv.danmaku.bili"
            override fun getApplicationContext(): Context = this
        }
        val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
        runCatching { XposedBridge.invoke(attach, Application(), host) }
        val hooked = XposedBridge.hookedMembers().map { "${it.declaringClass.simpleName}.${it.name}" }
        assertTrue(hooked.containsAll(listOf("IjkMediaPlayer.start", "IjkMediaPlayer.setIjkMediaPlayerItem", "ProgressBar.onDraw")))

        val player = IjkMediaPlayer()
        val cls = IjkMediaPlayer::class.java
        XposedBridge.invoke(cls.getMethod("setIjkMediaPlayerItem", IjkMediaPlayerItem::class.java), player, item(4242L, audio(30216, 67_000)))
        // The player starts a while after the process did, as it does on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        XposedBridge.invoke(cls.getMethod("start"), player)
        assertEquals("cid:4242", SkipController.currentVideoKey)
        assertEquals(95.5, XposedEntry.ijkPlayerStreams[player]!!.durationSec, 0.0)
        XposedBridge.invoke(cls.getMethod("release"), player)
        assertNull(XposedEntry.ijkPlayerStreams[player])
    }

    @Test
    fun extractionSkipsDrmPrefersKnownIdsThenBandwidthAndKeepsBackupsAndHeaders() {
        val entry = XposedEntry()
        val video = Stream("DASH_VIDEO", 80, 1, 0, listOf(Segment("http://127.0.0.1:9/v.m4s", null, 95_500L)))
        val stream = entry.extractFromIjkPlayerItem(item(0L, video, audio(30280, 1_000, drm = 1),
            audio(30250, 10_000), audio(30232, 132_000), audio(30216, 67_000)))!!
        assertEquals(listOf("http://127.0.0.1:9/upgcxcode/12345678-1-30216.m4s", "https://backup.invalid/30216.m4s"), stream.audioUrls)
        // No cid: the key comes from the number in the chosen URL's path.
        assertEquals("cid:12345678", stream.videoKey)
        assertEquals(mapOf("User-Agent" to "HostUA/1.0", "Referer" to "https://www.bilibili.com"), stream.headers)

        // Without preferred ids the lowest bandwidth wins; a URL without a cid gets a hash key.
        val plain = entry.extractFromIjkPlayerItem(item(0L, audio(1, 500, url = "http://127.0.0.1:9/a.m4s?x=1"), audio(2, 900)))!!
        assertEquals("url:${"http://127.0.0.1:9/a.m4s".hashCode()}", plain.videoKey)
        assertNull(entry.extractFromIjkPlayerItem(item(7L, audio(30216, 1, drm = 2))))
    }

    @Test
    fun moduleOwnProcessReportsModuleActive() {
        assertEquals(false, ModuleStatus.isModuleActive())
        load("io.github.selsalin.sponsorskipper")
        val active = ModuleStatus::class.java.getMethod("isModuleActive")
        assertEquals(true, XposedBridge.invoke(active, null))
        assertEquals(XposedBridge.getXposedVersion(), XposedBridge.invoke(ModuleStatus::class.java.getMethod("getXposedBridgeVersion"), null))
    }
}
