/*
 * Wraps a seekbar's progress drawable. Each draw first paints the delegate. Then, if the bar is
 * still referenced and stateProvider returns a usable state, it paints scanned ranges and colored
 * segments clipped to the current bounds. Bounds, state, level, alpha, color filter and layout
 * direction are forwarded to the delegate. The delegate's invalidate and schedule callbacks are
 * passed through this drawable to its own callback.
 */
package app.settings2

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.AbsSeekBar
import android.widget.ProgressBar
import app.model.SkipMode
import java.lang.ref.WeakReference

/**
 * 叠加在播放器 seekbar 进度层上的装饰 Drawable。
 *
 * 它本身**不画进度条外观**：所有绘制都先委托给原本的 delegate；再在进度层的范围内，
 * 按 [TimelineDrawState] 补画：
 *   1. 「已扫描」底轨(scannedRanges)；
 *   2. 分类色「命中片段」条(segments)。
 */
internal class SegmentProgressDrawable(
    private val delegate: Drawable,
    private val progressBarRef: WeakReference<ProgressBar>,
    private val showScannedRanges: Boolean,
    private val showSegments: Boolean,
    private val stateProvider: (ProgressBar) -> TimelineDrawState?,
) : Drawable(), Drawable.Callback {
    private val scannedPaint = Paint().apply {
        color = 0x477DD3FC
        style = Paint.Style.FILL
    }
    private val segmentPaint = Paint().apply {
        style = Paint.Style.FILL
    }
    /**
     * Both objects are reused on every draw, and clipPath is rewound before each use.
     */
    private val tempRect = RectF()
    private val clipPath = Path()

    init {
        // Lets the delegate's invalidations and scheduled work reach this drawable's host through
        // the callback methods at the bottom.
        delegate.callback = this
    }

    /**
     * Both overloads forward, so the delegate always draws into the same rect as the overlay.
     */
    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        delegate.setBounds(left, top, right, bottom)
    }

    override fun setBounds(bounds: Rect) {
        super.setBounds(bounds)
        delegate.setBounds(bounds)
    }

    override fun draw(canvas: Canvas) {
        // Drawn unconditionally, so the normal bar still shows whenever the overlay returns early
        // below.
        delegate.draw(canvas)

        // Each early return leaves only the delegate drawn: the bar was collected, there is no
        // state, the duration is not positive, or the overlay is turned off in settings.
        val bar = progressBarRef.get() ?: return
        val state = stateProvider.invoke(bar) ?: return
        if (state.durationSec <= 0.0) return
        val settings = state.settings
        if (!settings.enabled || !settings.showSeekBarOverlay) return

        val rawBounds = bounds
        if (rawBounds.width() <= 4 || rawBounds.height() <= 0) return

        val fullRaw = rawBounds.left.toFloat()
        val rightRaw = rawBounds.right.toFloat()
        val topRaw = rawBounds.top.toFloat()
        val bottomRaw = rawBounds.bottom.toFloat()
        val rawWidth = rightRaw - fullRaw
        if (rawWidth <= 4f || bottomRaw <= topRaw) return

        val seekBar = bar as? AbsSeekBar
        // The overlay reaches thumbOffset past each end only when both paddings can hold that
        // distance, so the extension stays inside the bar's padding.
        val thumbOffset = if (seekBar != null && seekBar.thumbOffset > 0 && seekBar.paddingLeft >= seekBar.thumbOffset && seekBar.paddingRight >= seekBar.thumbOffset) {
            seekBar.thumbOffset.toFloat()
        } else {
            0f
        }
        val left = fullRaw - thumbOffset
        val right = rightRaw + thumbOffset
        // Fractions map across the unextended width. Only the snapped end points below use the
        // extended edges.
        val width = rawWidth
        val top = topRaw
        val bottom = bottomRaw
        val rtl = bar.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val density = bar.resources.displayMetrics.density

        val save = canvas.save()
        if (thumbOffset > 0f) {
            // When extended, the clip is a pill shape whose corner radius is half the bar height.
            val radius = (bottom - top) / 2f
            clipPath.rewind()
            clipPath.addRoundRect(left, top, right, bottom, radius, radius, Path.Direction.CW)
            canvas.clipPath(clipPath)
        } else {
            canvas.clipRect(left, top, right, bottom)
        }

        // 1) 已扫描底轨
        if (showScannedRanges && settings.showScannedTrack) {
            for (range in state.scannedRanges) {
                val s0 = (0.0 / state.durationSec).coerceIn(0.0, 1.0).toFloat()
                val s1 = (range.end / state.durationSec).coerceIn(0.0, 1.0).toFloat()
                if (s1 <= s0) continue
                val ra: Float
                val rb: Float
                // RTL mirrors from the right edge. With width 200 starting at x 0, fraction 0.2
                // gives x 160 instead of 40.
                if (rtl) {
                    ra = if (s1 >= 0.999f) left else rightRaw - s1 * width
                    // Fractions within 0.001 of either end snap to the extended left or right edge
                    // instead of the raw bounds.
                    rb = if (s0 <= 0.001f) right else rightRaw - s0 * width
                } else {
                    ra = if (s0 <= 0.001f) left else fullRaw + s0 * width
                    rb = if (s1 >= 0.999f) right else fullRaw + s1 * width
                }
                tempRect.set(ra, top, rb, bottom)
                canvas.drawRect(tempRect, scannedPaint)
            }
        }

        // 2) 分类色命中片段
        if (showSegments && state.segments.isNotEmpty()) {
            val segs = state.segments
                .let { list -> if (list.size > 1) list.sortedWith(compareBy { it.end - it.start }) else list }
            for (seg in segs) {
                // Segments whose category mode is DISABLED are not drawn.
                if (settings.stateOf(seg.category) == SkipMode.DISABLED) continue
                val s0 = (seg.start / state.durationSec).coerceIn(0.0, 1.0).toFloat()
                val s1 = (seg.end / state.durationSec).coerceIn(0.0, 1.0).toFloat()
                if (s1 <= s0) continue
                val ra: Float
                val rb: Float
                if (rtl) {
                    ra = if (s1 >= 0.999f) left else rightRaw - s1 * width
                    rb = if (s0 <= 0.001f) right else rightRaw - s0 * width
                } else {
                    ra = if (s0 <= 0.001f) left else fullRaw + s0 * width
                    rb = if (s1 >= 0.999f) right else fullRaw + s1 * width
                }
                // 避免过窄的片段消失。
                val clippedLeft = ra.coerceIn(left, right)
                // Forces a width of at least 2dp: at density 3, a segment from x 100 to 100.2 is
                // widened to end at 106, then capped at right.
                val minWidth = density * 2f
                val clippedRight = maxOf(clippedLeft + minWidth, rb).coerceAtMost(right)
                // Keeps the category's RGB and replaces its alpha with the shared SEGMENT_ALPHA.
                segmentPaint.color = (seg.category.color and 0xFFFFFF) or TimelineBarView.SEGMENT_ALPHA
                tempRect.set(clippedLeft, top, clippedRight, bottom)
                canvas.drawRect(tempRect, segmentPaint)
            }
        }
        // Removes the clip, so the canvas goes back to the caller as it came in.
        canvas.restoreToCount(save)
    }

    // —— 转发给 delegate 的 Drawable 方法 ——
    override fun setAlpha(alpha: Int) {
        // Alpha and color filter reach only the delegate. The overlay paints keep their own
        // colors.
        delegate.alpha = alpha
    }
    override fun setColorFilter(cf: ColorFilter?) {
        delegate.colorFilter = cf
    }
    /**
     * Always reports translucent, because the overlay paints are partly transparent whatever the
     * delegate is.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicHeight(): Int = delegate.intrinsicHeight
    override fun getIntrinsicWidth(): Int = delegate.intrinsicWidth
    override fun isStateful(): Boolean = delegate.isStateful
    override fun onStateChange(state: IntArray): Boolean = delegate.setState(state)
    override fun onLevelChange(level: Int): Boolean = delegate.setLevel(level)
    override fun onLayoutDirectionChanged(layoutDirection: Int) = delegate.setLayoutDirection(layoutDirection)
    override fun getPadding(padding: Rect): Boolean = delegate.getPadding(padding)
    /**
     * Delegate invalidations and scheduling requests are reissued as this drawable's own.
     */
    override fun invalidateDrawable(who: Drawable) = invalidateSelf()
    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) = scheduleSelf(what, `when`)
    override fun unscheduleDrawable(who: Drawable, what: Runnable) = unscheduleSelf(what)
}
