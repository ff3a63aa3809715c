/*
 * Drives SettingsActivity under Robolectric through its static page actions and checks both the
 * views and the state they leave. Rows are found by a tag equal to their title. The page is the
 * single child of the ScrollView inside contentContainer. Covered are: saving a toggle and
 * reloading it after restart; hiding the launcher alias; search with a highlight on jump;
 * importing models and running the self-test; progress shown while a picked clip is scanned; and
 * the fallback to launching the host. waitFor polls the main looper while background work
 * finishes, giving up after 60 s.
 */
package io.github.selsalin.sponsorskipper.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import app.settings.SponsorStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.ProgressBar
import android.media.MediaFormat
import app.audio.ModelLocator
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Holds only while the current page is built as a ScrollView wrapping one ViewGroup. Any other
     * layout fails this cast.
     */
    private fun page(activity: SettingsActivity): ViewGroup =
        (activity.contentContainer.getChildAt(0) as ScrollView).getChildAt(0) as ViewGroup

    /**
     * Throws with the title named when no view carries that tag.
     */
    private fun findRow(root: View, title: String): View = root.findViewWithTag(title)
        ?: error("no row $title")

    @Test
    fun togglingARuleIsSavedAndSurvivesRestart() {
        // setup() runs the activity through create, start and resume, so the home page is already
        // built.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("home", activity.currentPage)
        SettingsActivity.rootPageAction2(activity)
        assertEquals("rules", activity.currentPage)
        val row = findRow(page(activity), "启用跳过")
        // The click flips the enabled rule and writes settings_json at once, before any lifecycle
        // step.
        row.performClick()
        val saved = SponsorStore.getPrefs(activity).getString("settings_json", null)
        assertFalse(JSONObject(saved!!).getBoolean("enabled"))

        // The first activity is fully destroyed, so the second can only get the value from the
        // saved prefs.
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertFalse(again.settings.enabled)
        SettingsActivity.rootPageAction2(again)
        // The Switch is the second child of the tagged row's parent. Its checked state must show
        // the reloaded value.
        val toggle = ((findRow(page(again), "启用跳过").parent as ViewGroup).getChildAt(1)) as Switch
        assertFalse(toggle.isChecked)
    }

    @Test
    fun hidingTheDesktopIconDisablesTheLauncherAliasOnly() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Only this alias component is expected to change, not SettingsActivity itself.
        val alias = ComponentName(activity, "io.github.selsalin.sponsorskipper.ui.LauncherAlias")
        SettingsActivity.rootPageFourthAction(activity)
        findRow(page(activity), "隐藏桌面图标").performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.packageManager.getComponentEnabledSetting(alias))
        // With the alias disabled, no launcher entry is left in the package.
        assertTrue(activity.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(activity.packageName), 0).isEmpty())
        // SettingsActivity still resolves by explicit intent, so the app remains reachable without
        // the icon.
        assertTrue(activity.packageManager.resolveActivity(Intent(activity, SettingsActivity::class.java), 0) != null)
        // A second click turns the alias back on.
        findRow(page(activity), "隐藏桌面图标").performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.packageManager.getComponentEnabledSetting(alias))
    }

    /**
     * Collects views depth-first, starting with root itself, keeping those that are instances of
     * type.
     */
    private fun <T : View> views(root: View, type: Class<T>): List<T> = buildList {
        if (type.isInstance(root)) add(type.cast(root))
        if (root is ViewGroup) for (i in 0 until root.childCount) addAll(views(root.getChildAt(i), type))
    }

    /** Lets the activity's coroutines and the main looper run until done holds. */
    private fun waitFor(done: () -> Boolean) {
        // A 60 s ceiling, so a condition that never comes true fails the test instead of hanging
        // it.
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Sleeping lets threads off the main looper make progress between checks.
            Thread.sleep(10)
            // Runs every task queued on the main looper, including results posted back by
            // coroutines.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun searchingASettingListsItAndJumpingHighlightsItsRow() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // This action opens the settings search dialog.
        SettingsActivity.aboutPageSecondAction(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val root = dialog.window!!.decorView
        // The query 提示时长 must match only the row whose title starts with 跳过提示时长.
        views(root, EditText::class.java).single().setText("提示时长")
        val hits = views(root, TextView::class.java).filter { it.text.startsWith("跳过提示时长") }
        assertEquals(1, hits.size)
        // Clicking the hit closes the dialog and switches to the tune page that holds the row.
        hits[0].performClick()
        assertFalse(dialog.isShowing)
        assertEquals("tune", activity.currentPage)
        // Robolectric ends animators at once: the highlight shows as the flash's cleared background,
        // which no other row gets.
        val row = findRow(page(activity), "跳过提示时长")
        // Right after the jump the row has no background. The flash is set a moment later.
        assertEquals(null, row.background)
        // Advancing the looper by 100 ms lets the flash run.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(row.background is ColorDrawable)
        // Another row on the same page gets no background, so only the target row is highlighted.
        assertEquals(null, findRow(page(activity), "赞助阈值").background)
    }

    @Test
    fun importedStandInModelsMakeTheModelPageReadyAndTheSelfTestShowsMetrics() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // With no models imported, the model page shows the 模型未就绪 tag.
        SettingsActivity.runBuildModelPage(activity)
        assertTrue(views(page(activity), View::class.java).any { it.tag == "模型未就绪" })
        // The four files are copied under names other than the stored model names, and the import
        // still counts all 4.
        val dir = File(activity.cacheDir, "picked").apply { mkdirs() }
        val picked = listOf("sensevoice_encoder.onnx" to "encoder.onnx", "sponsor_head.onnx" to "head.onnx",
            "sensevoice_cmvn.json" to "cmvn.json", "sponsor_head_meta.json" to "meta.json").map { (source, name) ->
            Uri.fromFile(File("stubs/models/$source").copyTo(File(dir, name), true))
        }
        // This action starts the document picker for a result, which is answered below.
        SettingsActivity.modelPageAction2(activity)
        val request = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().apply {
            // All four URIs travel in one ClipData: the first creates it, and the rest are added
            // as items.
            clipData = ClipData.newRawUri("models", picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        // The import runs off the main thread, so the test waits until the page is rebuilt with
        // the 模型就绪 tag.
        waitFor { views(page(activity), View::class.java).any { it.tag == "模型就绪" } }
        assertEquals("已导入 4 个模型文件", ShadowToast.getTextOfLatestToast())

        // Starting the self-test sets selfTestRunning before the call returns.
        SettingsActivity.modelPageAction(activity)
        assertTrue(activity.selfTestRunning)
        waitFor { !activity.selfTestRunning }
        // The status is passed as the assert message so a failure shows what the self-test
        // reported.
        assertTrue(activity.selfTestStatus, activity.selfTestStatus.startsWith("端侧推理通过"))
        assertEquals(100, activity.selfTestProgress)
        // A finished run puts its metrics and the total time (总耗时) into one text on the page.
        assertTrue(views(page(activity), TextView::class.java).any { activity.selfTestMetrics in it.text && "总耗时" in it.text })
    }

    @Test
    fun pickedFileSelfTestShowsProgressWhileItRuns() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The models are put in place directly through ModelLocator, skipping the picker.
        for (name in listOf("sensevoice_encoder.onnx", "sponsor_head.onnx", "sensevoice_cmvn.json", "sponsor_head_meta.json")) {
            ModelLocator.copyFromUri(activity, Uri.fromFile(File("stubs/models/$name")), name)
        }
        // This decoder copies each input buffer to its output unchanged, so the decoded audio
        // equals the track bytes.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        SettingsActivity.runBuildModelPage(activity)
        // The picked clip is copied on the IO dispatcher; its stream holds the copy open until the
        // copy has 60 s of decoded audio, so the scan can't start before.
        val gate = java.util.concurrent.CountDownLatch(1)
        val clip = Uri.parse("content://picked/clip.m4a")
        shadowOf(activity.contentResolver).registerInputStream(clip, object : java.io.InputStream() {
            // read() blocks until the gate opens, then reports end of stream with -1.
            override fun read(): Int = gate.await().let { -1 }
        })
        // This action asks for a clip to test with, and the picker result is delivered on the next
        // line.
        SettingsActivity.modelRowAction(activity)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(clip))
        val looper = shadowOf(Looper.getMainLooper())
        // Running the main looper lets the activity start copying the picked clip.
        looper.idle()
        var copy: File? = null
        // Polls every 5 ms until the copy file, named with the selftest_ prefix, appears in
        // cacheDir.
        while (copy == null) copy = activity.cacheDir.listFiles()!!.firstOrNull { it.name.startsWith("selftest_") } ?: null.also { Thread.sleep(5) }
        // The copy's path gets 60 s of mono 16 kHz 16-bit audio: 60 × 16000 samples × 2 bytes = 60
        // × 32000 bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy.absolutePath),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1), ByteArray(60 * 32000) { (it % 5).toByte() })
        // Opening the gate ends the stream, so the copy finishes and the scan can start.
        gate.countDown()
        val deadline = System.currentTimeMillis() + 60_000
        // Steps the main looper one task at a time so a progress value strictly between 1 and 99
        // is seen. If the test stops running or 60 s pass first, it fails with the status.
        while (activity.selfTestProgress !in 1..99) {
            check(activity.selfTestRunning && System.currentTimeMillis() < deadline) { "no progress shown while running: ${activity.selfTestStatus}" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        val bar = views(page(activity), ProgressBar::class.java).single()
        // The page's only ProgressBar must show the same value as selfTestProgress.
        assertEquals(activity.selfTestProgress, bar.progress)
        waitFor { !activity.selfTestRunning }
        assertEquals(100, bar.progress)
    }

    @Test
    fun restartWithoutRootFallsBackToLaunchingTheInstalledHost() {
        val app = RuntimeEnvironment.getApplication()
        val packageManager = shadowOf(app.packageManager)
        // The host package is installed with a launcher activity, so a normal app launch of it can
        // resolve.
        packageManager.installPackage(PackageInfo().apply { packageName = "tv.danmaku.bili"; versionName = "8.0.0" })
        packageManager.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("tv.danmaku.bili"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "tv.danmaku.bili"; name = "tv.danmaku.bili.MainActivityV2" } })
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        SettingsActivity.rootPageFourthAction(activity)
        views(page(activity), TextView::class.java).single { it.text == "重启宿主" }.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Confirms the restart in the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val launched = shadowOf(app).nextStartedActivity
        // The started intent may name the host by component or only by package, so either is
        // accepted.
        assertEquals("tv.danmaku.bili", launched.component?.packageName ?: launched.`package`)
        // The toast confirms that the fallback launch was used.
        assertEquals(activity.getString(io.github.selsalin.sponsorskipper.R.string.restart_fallback_launched),
            ShadowToast.getTextOfLatestToast())
    }
}
