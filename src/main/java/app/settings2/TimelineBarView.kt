/*
 * Draws a static preview bar in layers, from back to front: background track, played part, scanned
 * ranges, category-colored segments, then a playhead dot. update, setBarHeightDp and
 * setPlayheadFraction only store values and invalidate. All geometry is computed in onDraw from
 * the current size and padding, using the same fraction mapping, length sorting and minimum width
 * as the seekbar overlay.
 */
package app.settings2

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.model.ExtensionSettings
import app.model.SkipMode
import app.model.SponsorSegment
import app.model.TimeRange
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import kotlin.math.roundToInt

/**
 * 一条不可交互的时间轴预览条：画出底轨、已播放部分、已扫描范围、
 * 按分类色着色的片段以及播放头。
 */
@SuppressLint("ViewConstructor")
internal class TimelineBarView(activity: SettingsActivity) : View(activity, null, 0) {
    private val backgroundPaint = Paint().apply {
        color = 0x33FFFFFF
        style = Paint.Style.FILL
    }
    private val playedPaint = Paint().apply {
        color = 0xFFFB7299.toInt()
        style = Paint.Style.FILL
    }
    private val scannedPaint = Paint().apply {
        color = 0x477DD3FC
        style = Paint.Style.FILL
    }
    private val segmentPaint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val playheadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.FILL
    }
    /**
     * A zero duration suppresses the scanned ranges and segments until update supplies a positive
     * one.
     */
    private var durationSec = 0.0
    private var segments: List<SponsorSegment> = emptyList()
    private var scannedRanges: List<TimeRange> = emptyList()
    private var settings = ExtensionSettings()
    private var barHeightPx = 4f * resources.displayMetrics.density
    private val showBackground = true
    /**
     * A negative value means no playhead and no played part. setPlayheadFraction clamps the value
     * into -1..1.
     */
    private var playheadFraction = -1f
    private val tempRect = RectF()

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Replaces all timeline data at once and requests a redraw.
     */
    fun update(durationSec: Double, segments: List<SponsorSegment>, scannedRanges: List<TimeRange>, settings: ExtensionSettings) {
        this.durationSec = durationSec
        this.segments = segments
        this.scannedRanges = scannedRanges
        this.settings = settings
        invalidate()
    }

    fun setBarHeightDp(dp: Float) {
        barHeightPx = dp * resources.displayMetrics.density
        invalidate()
    }

    fun setPlayheadFraction(fraction: Float) {
        // For example, 1.5 becomes 1 and draws a fully played bar with the head at the end. -3
        // becomes -1 and hides both.
        playheadFraction = fraction.coerceIn(-1f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val trackWidth = width - paddingLeft - paddingRight
        // If padding leaves 2px or less of track, nothing is drawn, not even the background.
        if (trackWidth <= 2) return
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val centerY = top + (height - paddingTop - paddingBottom) / 2f
        // The bar height is capped by the content height: a 12px bar in 8px of content gives
        // halfBar 4, so the bar is 8px tall and centred vertically.
        val halfBar = minOf(barHeightPx / 2f, (height - paddingTop - paddingBottom) / 2f)
        val barTop = centerY - halfBar
        val barBottom = centerY + halfBar

        if (showBackground) {
            tempRect.set(left, barTop, left + trackWidth, barBottom)
            canvas.drawRect(tempRect, backgroundPaint)
        }

        if (playheadFraction in 0f..1f) {
            tempRect.set(left, barTop, left + playheadFraction * trackWidth, barBottom)
            canvas.drawRect(tempRect, playedPaint)
        }

        // The overlay layers use the same switches as the seekbar overlay: enabled and
        // showSeekBarOverlay.
        if (durationSec > 0.0 && settings.enabled && settings.showSeekBarOverlay) {
            // 已扫描范围
            if (settings.showScannedTrack) {
                for (r in scannedRanges) {
                    val s0 = (0.0 / durationSec).coerceIn(0.0, 1.0).toFloat()
                    val s1 = (r.end / durationSec).coerceIn(0.0, 1.0).toFloat()
                    if (s1 <= s0) continue
                    tempRect.set(left + s0 * trackWidth, barTop, left + s1 * trackWidth, barBottom)
                    canvas.drawRect(tempRect, scannedPaint)
                }
            }

            // 分类色命中片段:先画短再覆盖长
            val minWidth = resources.displayMetrics.density * 2f
            // Sorted by ascending length, so longer segments are painted last and cover shorter
            // overlapping ones.
            val segs = if (segments.size > 1) segments.sortedWith(compareBy { it.end - it.start }) else segments
            for (seg in segs) {
                if (settings.stateOf(seg.category) == SkipMode.DISABLED) continue
                val s0 = (seg.start / durationSec).coerceIn(0.0, 1.0).toFloat()
                val s1 = (seg.end / durationSec).coerceIn(0.0, 1.0).toFloat()
                if (s1 <= s0) continue
                val startX = left + s0 * trackWidth
                // The segment gets at least 2dp but is capped at the track end. With a 300px track
                // at left 0, density 2, and a segment from fraction 0.999 to 1.0, startX is 299.7
                // and endX is min(303.7, 300) = 300.
                val endX = maxOf(startX + minWidth, left + s1 * trackWidth).coerceAtMost(left + trackWidth)
                // Uses the category's RGB with SEGMENT_ALPHA replacing its alpha byte.
                segmentPaint.color = (seg.category.color and 0xFFFFFF) or SEGMENT_ALPHA
                tempRect.set(startX, barTop, endX, barBottom)
                canvas.drawRect(tempRect, segmentPaint)
            }
        }

        // The head is drawn last, so it sits above every layer, as a 5dp-radius dot on the bar's
        // vertical centre.
        if (playheadFraction in 0f..1f) {
            val headX = left + playheadFraction * trackWidth
            canvas.drawCircle(headX, centerY, 5f * resources.displayMetrics.density, playheadPaint)
        }
    }

    companion object {
        /**
         * 216.75 rounds to 217 (0xD9), which is shifted into the top byte to give 0xD9000000. ORed
         * with an RGB color, this gives about 85% opacity.
         */
        val SEGMENT_ALPHA = (216.75f.roundToInt().coerceIn(0, 255) shl 24)
    }
}
