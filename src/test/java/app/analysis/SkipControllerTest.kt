package app.analysis

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import tv.danmaku.host.PlayerSeekWidget
import app.model.SegmentCategory
import app.model.SponsorSegment
import app.model.TimeRange
import app.settings.SponsorStore
import app.settings2.SegmentProgressDrawable
import app.settings2.SkipNoticeView
import app.settings2.SkipState
import de.robv.android.xposed.XposedBridge
import io.github.selsalin.sponsorskipper.xposed.XposedEntry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.lang.ref.WeakReference
import java.time.Duration

/** A player as the host's are to the module: methods found by reflection. */
class StandInPlayer(@JvmField var position: Long, @JvmField var duration: Long = 120_000L, @JvmField var playing: Boolean = true) {
    /**
     * Every seekTo is recorded in order and also moves position, so later ticks see the player
     * where the seek left it.
     */
    val seeks = mutableListOf<Long>()
    fun seekTo(ms: Long) { seeks += ms; position = ms }
    fun getCurrentPosition(): Long = position
    fun getDuration(): Long = duration
    fun isPlaying(): Boolean = playing
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SkipControllerTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own set-up activity whose
     * window holds the notice overlay.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Times are seconds: sponsor2 starts 0.3 s after sponsor1 ends, so the two form one chain from
     * 10 s to 30 s, while promo stands apart at 50 to 60 s.
     */
    private val sponsor1 = SponsorSegment("s1", SegmentCategory.SPONSOR, 10.0, 20.0, 0.9)
    private val sponsor2 = SponsorSegment("s2", SegmentCategory.SPONSOR, 20.3, 30.0, 0.9)
    private val promo = SponsorSegment("p1", SegmentCategory.SELF_PROMO, 50.0, 60.0, 0.8)

    @Before
    fun attach() {
        SkipController.contextRef = WeakReference(activity.applicationContext)
        SkipController.activityRef = WeakReference(activity)
        // A tick left pending by the previous test's looper is gone with it.
        SkipController.tickScheduled.set(false)
    }

    /**
     * Segments are cached under key before the scan starts, and the scan job is joined so its
     * result is in place before the first ticks run.
     */
    private fun play(player: StandInPlayer, key: String, segments: List<SponsorSegment> = listOf(sponsor1, sponsor2, promo)) {
        val c = StandInPlayer::class.java
        val handle = XposedEntry.makeIjkPlayerHandle(c.getMethod("seekTo", Long::class.javaPrimitiveType),
            c.getMethod("getCurrentPosition"), c.getMethod("getDuration"), c.getMethod("isPlaying"), player)
        SponsorStore.cacheVideoSegments(activity, key, segments)
        SkipController.startScan(handle, true, key, listOf("http://127.0.0.1:9/$key.m4s"), emptyMap(), 120.0, "test")
        runBlocking { SkipController.scanJob?.join() }
        ticks()
    }

    /**
     * Advances the main looper by 500 ms, running every task posted within that window, including
     * the controller's ticks.
     */
    private fun ticks() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * If no view carries the tag, or it has another type, the cast throws and the test fails.
     */
    private fun notice() =
        activity.window.decorView.findViewWithTag<View>("ssx_overlay_toast") as SkipNoticeView

    @Test
    fun autoChainIsSkippedAndUndoSeeksBackWithoutSkippingAgain() {
        // 12 s lies inside sponsor1, so the first tick should skip.
        val player = StandInPlayer(position = 12_000L)
        play(player, "cid-auto")
        // The two sponsor segments 0.3 s apart form one chain, skipped in one seek.
        assertEquals(listOf(30_000L), player.seeks)
        assertEquals(SkipState.SKIPPED, notice().currentNoticeKind)
        // The jump went from 12 s to 30 s, so at least 18 s are counted as saved.
        assertTrue(SponsorStore.loadStats(activity).timeSavedSec >= 18.0)

        ticks()
        // On a skipped notice the cancel button undoes the skip, seeking back to the chain start
        // at 10 s.
        notice().cancelButton.performClick()
        assertEquals(listOf(30_000L, 10_000L), player.seeks)
        ticks()
        // The player now sits at 10 s inside sponsor1 again, yet the next ticks add no seek.
        assertEquals("undone segment is not skipped again in this visit", 2, player.seeks.size)
        assertEquals(SkipState.PENDING, notice().currentNoticeKind)
    }

    @Test
    fun manualSegmentShowsPromptWhoseSkipButtonSeeks() {
        // 52 s lies inside promo, a SELF_PROMO segment, which gets a prompt instead of an
        // automatic skip.
        val player = StandInPlayer(position = 52_000L)
        play(player, "cid-manual")
        assertTrue(player.seeks.isEmpty())
        assertEquals(SkipState.PENDING, notice().currentNoticeKind)
        // On a pending notice the same button acts as the skip button, seeking to promo's end at
        // 60 s and clearing the notice.
        notice().cancelButton.performClick()
        assertEquals(listOf(60_000L), player.seeks)
        assertEquals(null, notice().currentNoticeKind)
    }

    @Test
    fun chainRuleStopsAtGapsAndEndsShortOfTheVideoEnd() {
        val far = SponsorSegment("s3", SegmentCategory.SPONSOR, 31.0, 40.0, 0.9)
        val tail = SponsorSegment("s4", SegmentCategory.SPONSOR, 110.0, 120.0, 0.9)
        val player = StandInPlayer(position = 15_000L)
        play(player, "cid-chain", listOf(sponsor1, sponsor2, far, tail))
        // [31,40] starts 1 s after the chain end, past the 0.5 s allowance.
        assertEquals(listOf(30_000L), player.seeks)
        // 115 s lies inside tail, whose end is the 120 s video end; the expected target 119 900 ms
        // stops 100 ms short of it.
        player.position = 115_000L
        ticks()
        assertEquals("the end of the video is not sought to", 119_900L, player.seeks.last())
    }

    @Test
    fun halfOpenEndAndDurationEnvelopeKeepTicksStill() {
        // Starts exactly on sponsor1's end.
        val player = StandInPlayer(position = 20_000L)
        play(player, "cid-edge")
        // 20.0 is outside [10,20) and before [20.3,30).
        assertTrue(player.seeks.isEmpty())
        // A player that reports a duration far outside 120 s ± 9.6 s is a different video.
        player.duration = 200_000L
        // 25 s is inside sponsor2, but with a 200 s duration the tick must not seek.
        player.position = 25_000L
        ticks()
        assertTrue(player.seeks.isEmpty())
        // 125 s lies within the envelope, so the next ticks accept the player and skip to the
        // chain end at 30 s.
        player.duration = 125_000L
        ticks()
        assertEquals(listOf(30_000L), player.seeks)
    }

    @Test
    fun playerSeekBarGetsWrappedDrawableThatPaintsSegmentColours() {
        // Installs the onDraw hook that drawn triggers through XposedBridge.invoke.
        XposedEntry().installSeekBarDrawHook()
        // Before any segment exists, a wrapped player bar looks as it does without the module.
        SkipController.segments = emptyList()
        SkipController.markers = emptyList()
        val plain = drawn(PlayerSeekWidget(activity).apply { max = 120_000 }, hooked = false)
        val wrapped = drawn(PlayerSeekWidget(activity).apply { max = 120_000 })
        // Compares the middle pixel row at every whole second from 0 to 120 s between the unhooked
        // and hooked bars.
        assertEquals((0..120).map { plain(it.toDouble()) }, (0..120).map { wrapped(it.toDouble()) })

        val bar = PlayerSeekWidget(activity).apply { max = 120_000; progress = 0 }
        // Expected colours: green for the 20 to 50 s sponsor, yellow for promo at 50 to 60 s, and
        // neither at 80 s.
        SkipController.segments = listOf(SponsorSegment("g", SegmentCategory.SPONSOR, 20.0, 50.0, 0.9), promo)
        SkipController.videoDuration = 120.0
        SkipController.markers = listOf(TimeRange(120.0))

        val pixelAt = drawn(bar)
        val layers = bar.progressDrawable as LayerDrawable
        // The hook swaps in a LayerDrawable with at least one SegmentProgressDrawable layer.
        assertTrue((0 until layers.numberOfLayers).any { layers.getDrawable(it) is SegmentProgressDrawable })

        val green = pixelAt(35.0)
        assertTrue(Color.green(green) > 150 && Color.red(green) < 80)
        val yellow = pixelAt(55.0)
        assertTrue(Color.green(yellow) > 150 && Color.red(yellow) > 150 && Color.blue(yellow) < 80)
        assertFalse(pixelAt(80.0) == green || pixelAt(80.0) == yellow)

        // Bars made later from the same drawable resource don't inherit the player bar's wrapper.
        for (other in listOf(SeekBar(activity), ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal))) {
            other.max = 120_000
            val otherPixel = drawn(other)
            // Equal pixels at 80, 35 and 55 s mean no segment colour was painted on these bars.
            assertEquals(otherPixel(80.0), otherPixel(35.0))
            assertEquals(otherPixel(80.0), otherPixel(55.0))
        }
        // A second player bar of another size gets its own wrapper, and the first keeps its size.
        val second = PlayerSeekWidget(activity).apply { max = 120_000 }
        // Drawn 300 px wide; positions scale with the width, so 35 s still lands inside the green
        // run.
        val secondPixel = drawn(second, 300)
        assertEquals(green, secondPixel(35.0))
        val secondLayers = second.progressDrawable as LayerDrawable
        // Identity checks show no layer object is shared between the two wrappers.
        assertTrue((0 until secondLayers.numberOfLayers).none { i -> (0 until layers.numberOfLayers).any { layers.getDrawable(it) === secondLayers.getDrawable(i) } })
        // Redrawing the first bar at its 600 px width still shows green at 35 s.
        assertEquals(green, drawn(bar)(35.0))
    }

    /** Lays the bar out at [width] x 40, runs its hooked onDraw unless not [hooked], and reads pixels by second. */
    private fun drawn(bar: ProgressBar, width: Int = 600, hooked: Boolean = true): (Double) -> Int {
        bar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        bar.layout(0, 0, width, 40)
        val bitmap = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888)
        // The hooked onDraw runs on a throwaway canvas over the same bitmap, which is erased next,
        // so only its effect on the bar's drawable remains.
        if (hooked) XposedBridge.invoke(ProgressBar::class.java.getDeclaredMethod("onDraw", Canvas::class.java), bar, Canvas(bitmap))
        // A light ground, so the track's translucent tint shows.
        bitmap.eraseColor(0xFFDDDDDD.toInt())
        bar.draw(Canvas(bitmap))
        // Maps seconds on a 120 s bar to x across the padded inner width; with zero padding and
        // width 600, 35 s gives x = 175. Row 20 is the middle of the 40 px bar.
        val inner = bar.width - bar.paddingLeft - bar.paddingRight
        return { sec -> bitmap.getPixel(bar.paddingLeft + (inner * sec / 120.0).toInt(), 20) }
    }
}
