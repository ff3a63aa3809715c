// Host example (a stand-in: the framework and the host video app can't run here). Under
// Robolectric it plays the framework's part (initZygote, handleLoadPackage, Application.attach
// through the recorded hooks) and the host's (an Ijk player fed a DASH audio stream that a local
// HTTP server on 127.0.0.1 serves under a cid-style path), then prints what the module did.
// Run: mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
package io.github.selsalin.sponsorskipper.xposed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.preference.Preference
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import app.analysis.SkipController
import app.audio.ModelLocator
import app.settings.SponsorStore
import io.github.selsalin.sponsorskipper.ipc.SponsorBridgeProvider
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import com.sun.net.httpserver.HttpServer
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayerItem
import tv.danmaku.host.HelpFragment
import tv.danmaku.host.PlayerCoreService
import tv.danmaku.host.PlayerSeekWidget
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class HostExample {
    /** 40 s of quiet noise with a loud stretch from 15 s to 25 s: 16-bit PCM at 16 kHz. */
    private fun pcm(): ByteArray {
        val random = Random(7)
        val buffer = ByteBuffer.allocate(40 * 16000 * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 40 * 16000) {
            val amplitude = if (i in 15 * 16000 until 25 * 16000) 0.3 else 0.01
            buffer.putShort(((random.nextDouble() * 2 - 1) * amplitude * 32767).toInt().toShort())
        }
        return buffer.array()
    }

    @Test
    fun run() {
        val host = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getPackageName() = "tv.danmaku.bili"
            override fun getApplicationContext(): Context = this
        }
        // The module app holds the imported models; the host fetches them over the bridge provider.
        val module = RuntimeEnvironment.getApplication()
        for (name in listOf("sensevoice_encoder.onnx", "sponsor_head.onnx", "sensevoice_cmvn.json", "sponsor_head_meta.json")) {
            ModelLocator.copyFromUri(module, Uri.fromFile(File("stubs/models/$name")), name)
        }
        Robolectric.setupContentProvider(SponsorBridgeProvider::class.java, SponsorBridgeProvider.AUTHORITY)
        val audio = pcm()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/upgcxcode/") { ex ->
                println("host server: GET ${ex.requestURI} (User-Agent: ${ex.requestHeaders.getFirst("User-Agent")})")
                ex.sendResponseHeaders(200, audio.size.toLong()); ex.responseBody.use { it.write(audio) }
            }
            start()
        }
        // A symbol cache from an earlier scan names the host's core service and help screen.
        host.getSharedPreferences("ssx_dexkit_symbol_cache", Context.MODE_PRIVATE).edit().putString("tv.danmaku.bili",
            JSONObject().put("schema", 3).put("packageName", "tv.danmaku.bili")
                .put("playerCoreClasses", JSONArray(listOf(PlayerCoreService::class.java.name)))
                .put("helpFragmentClasses", JSONArray(listOf(HelpFragment::class.java.name))).toString()).commit()
        val modulePrefs = SponsorStore.getPrefs(module)
        try {
            val entry = XposedEntry()
            entry.initZygote(IXposedHookZygoteInit.StartupParam().apply { modulePath = "/data/app/module.apk" })
            entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam().apply {
                packageName = "tv.danmaku.bili"; processName = packageName; classLoader = javaClass.classLoader
            })
            runCatching { XposedBridge.invoke(Application::class.java.getDeclaredMethod("attach", Context::class.java), Application(), host) }
            XposedEntry.bgExecutor.submit {}.get()
            println("hooks: " + XposedBridge.hookedMembers().joinToString { "${it.declaringClass.simpleName}.${it.name}" })
            println("health report in the module app: " + SponsorStore.parseHookHealth(modulePrefs.getString("hook_health_json", null))
                ?.hooks?.joinToString(" | ") { XposedEntry.formatHookResult(it) })

            // The device's decoder: the downloaded file is decoded back to the served PCM.
            val key = "cid:12345678"
            val target = File(host.cacheDir, "ssx_${key.hashCode()}_${SkipController.generation.get() + 1}.m4s")
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(target.absolutePath),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1), audio)
            ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })

            val url = "http://127.0.0.1:${server.address.port}/upgcxcode/12345678-1-30216.m4s"
            val item = IjkMediaPlayerItem(0L, 40_000L, listOf(IjkMediaPlayerItem.Stream("DASH_AUDIO", 30216, 67_000, 0,
                listOf(IjkMediaPlayerItem.Segment(url, emptyList(), 40_000L)))),
                IjkMediaPlayerItem.ConfigParams("HostUA/1.0", mapOf("Referer" to "https://www.bilibili.com")))
            val player = IjkMediaPlayer()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            XposedBridge.invoke(IjkMediaPlayer::class.java.getMethod("setIjkMediaPlayerItem", IjkMediaPlayerItem::class.java), player, item)
            XposedBridge.invoke(IjkMediaPlayer::class.java.getMethod("start"), player)
            println("stream: ${XposedEntry.ijkPlayerStreams[player]}")
            runBlocking { SkipController.scanJob?.join() }
            println("segments: ${SkipController.segments}")
            repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
            println("player seeks (ms): ${player.seeks}, position now ${player.currentPosition} ms")

            // The host's player seek bar: its next draw wraps the progress drawable with the segments.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val bar = PlayerSeekWidget(activity).apply { max = 40_000; layout(0, 0, 400, 20) }
            XposedBridge.invoke(android.widget.ProgressBar::class.java.getDeclaredMethod("onDraw", android.graphics.Canvas::class.java),
                bar, android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 20, android.graphics.Bitmap.Config.ARGB_8888)))
            val layers = bar.progressDrawable as android.graphics.drawable.LayerDrawable
            println("seek bar layers: " + (0 until layers.numberOfLayers).map { layers.getDrawable(it).javaClass.simpleName })

            // The host's help screen: the module's entry opens its SettingsActivity with the host's report.
            val help = HelpFragment(activity)
            XposedBridge.invoke(HelpFragment::class.java.getMethod("onActivityCreated", android.os.Bundle::class.java), help, null)
            val pref = help.findPreference("ssx_sponsor_skipper_settings") as Preference
            pref.onPreferenceClickListener.onPreferenceClick(pref)
            val started = shadowOf(activity).nextStartedActivity
            println("help entry '${pref.title}' opens ${started.component?.className} with ${started.extras?.keySet()?.sorted()}")

            // 刷新 on the module app's home page asks the host for a fresh snapshot; the open page shows it.
            modulePrefs.edit().remove("host_cache_count").commit()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            SettingsActivity.heroRefreshAction(settings)
            repeat(30) { if (!modulePrefs.contains("host_cache_count")) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } }
            shadowOf(Looper.getMainLooper()).idle()
            val home = (settings.contentContainer.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
            println("host sync: home page shows '" + (0 until home.childCount).map { home.getChildAt(it) }
                .filterIsInstance<android.widget.TextView>().first { it.text.startsWith("已分析") }.text + "'")
        } finally {
            server.stop(0)
        }
    }
}
