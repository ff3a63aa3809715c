/*
 * A single rounded bar shows one notice at a time: either a skipped notice with a cancel button
 * and a countdown badge, or a pending prompt that offers a skip. Each show method first cancels
 * any scheduled hide task, recolors the icon to the segment's category, rewires both buttons to
 * the caller's actions and makes the bar visible. dismiss cancels the task, clears the kind and
 * hides the bar. Only showSkipped posts a delayed task to the main-thread handler, and it keeps
 * that task in pendingHide so a later show or dismiss can remove it.
 */
package app.settings2

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.model.SponsorSegment
import kotlin.math.roundToInt

/**
 * “已跳过 / 待跳过”提示条。
 *
 * 两种用法（都复用同一个控件，所以同一时刻只会有一种提示显示）：
 *   - [showSkipped]：片段被跳过后显示分类名，并带一个倒计时，期间可点“取消跳过”；
 *   - [showPending]：进入片段时显示“跳过 xx？[跳过][×]”。
 *
 * 控件可点击，但不可获得焦点。
 */
@SuppressLint("ViewConstructor")
internal class SkipNoticeView(activity: Activity) : LinearLayout(activity, null, 0) {
    /**
     * The handler is bound to the main looper, so the posted hide task runs on the UI thread that
     * owns these views.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val icon: TimelineIconView
    @JvmField val label: TextView
    @JvmField val cancelButton: TextView
    @JvmField val countdownView: TextView
    @JvmField val closeButton: TextView

    /**
     * Only one scheduled task is tracked. cancelHide must run before a new one is stored, or the
     * older task could no longer be removed.
     */
    private var pendingHide: CountdownTask? = null
    @JvmField var countdownSeconds = 0
    @JvmField var kind: SkipState? = null

    /**
     * Reports the kind only while the bar is visible. It is null once the bar is hidden, whether
     * by dismiss or by anything else that changes visibility.
     */
    val currentNoticeKind: SkipState?
        get() = kind.takeIf { visibility == View.VISIBLE }
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dpToPx(34)
        setPadding(dpToPx(10), dpToPx(5), dpToPx(6), dpToPx(5))
        elevation = 0f
        // Zero elevation and no outline provider keep the bar from casting a shadow.
        outlineProvider = null
        isClickable = true
        // The bar is clickable, so taps on the bar itself are consumed, but it is not focusable,
        // so it never takes focus.
        isFocusable = false
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 8f * resources.displayMetrics.density
            setColor(0xE81C1C1C.toInt())
        }

        icon = TimelineIconView(activity).apply {
            layoutParams = LayoutParams(dpToPx(16), dpToPx(16)).apply {
                marginEnd = dpToPx(6)
            }
        }
        addView(icon)

        label = TextView(activity).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // Long combined titles are capped at 170dp on one line and end in an ellipsis.
            maxWidth = dpToPx(170)
            setTextColor(0xFFEBEBEB.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            paint.isFakeBoldText = true
        }
        addView(label)

        addView(View(activity).apply {
            layoutParams = LayoutParams(dpToPx(1), dpToPx(14)).apply {
                marginStart = dpToPx(8)
                marginEnd = dpToPx(4)
            }
            setBackgroundColor(0x66FFFFFF)
        })

        cancelButton = TextView(activity).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setPadding(dpToPx(6), dpToPx(3), dpToPx(6), dpToPx(3))
            setTextColor(0xFFFB7299.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            paint.isFakeBoldText = true
            maxLines = 1
            background = createButtonBackground()
        }
        addView(cancelButton)

        countdownView = TextView(activity).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                marginStart = dpToPx(4)
            }
            setPadding(dpToPx(5), dpToPx(1), dpToPx(5), dpToPx(1))
            setTextColor(0xFFD0D0D0.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 5f * resources.displayMetrics.density
                setColor(0x22FFFFFF)
            }
            // Stays hidden until showSkipped shows it. showPending hides it again.
            visibility = View.GONE
        }
        addView(countdownView)

        closeButton = TextView(activity).apply {
            layoutParams = LayoutParams(dpToPx(24), dpToPx(24)).apply {
                marginStart = dpToPx(2)
            }
            gravity = Gravity.CENTER
            text = "×"
            setTextColor(0xB3EBEBEB.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            background = createButtonBackground()
            // This is only a default handler. Both show methods replace it with their own.
            setOnClickListener {
                dismiss()
            }
        }
        addView(closeButton)

        visibility = View.GONE
    }

    /**
     * Builds the skipped notice. An empty segment list returns right after any pending hide is
     * cancelled and leaves the current content and visibility as they were.
     */
    fun showSkipped(segments: List<SponsorSegment>, countdownSecondsProvider: Int, reversePlaybackAction: () -> Unit, togglePlaybackAction: () -> Unit) {
        cancelHide()
        val first = segments.firstOrNull() ?: return
        // Distinct category labels are joined in order: segments in categories A, B, A give "A +
        // B". The icon color comes from the first segment only.
        val title = segments.map { it.category.label }.distinct().joinToString(" + ")
        kind = SkipState.SKIPPED
        val color = first.category.color
        val iconPaint = icon.paint
        if (iconPaint.color != color) {
            iconPaint.color = color
            icon.invalidate()
        }
        label.text = "$title 已跳过"
        cancelButton.text = "取消跳过"
        cancelButton.setOnClickListener {
            // Hides the notice before it runs the two callbacks, reverse first and then toggle.
            dismiss()
            reversePlaybackAction()
            togglePlaybackAction()
        }
        closeButton.setOnClickListener {
            dismiss()
        }
        // Clamped into 1..15, so a request of 0 shows "1s" and a request of 30 shows "15s".
        countdownSeconds = countdownSecondsProvider.coerceIn(1, 15)
        countdownView.text = "${countdownSeconds}s"
        countdownView.visibility = View.VISIBLE
        visibility = View.VISIBLE
        // Slightly translucent here. The pending prompt sets full opacity.
        alpha = 0.88f
        val hide = CountdownTask(this)
        pendingHide = hide
        // The task is posted one second ahead and remembered, so cancelHide can remove it.
        handler.postDelayed(hide, 1000)
    }

    /**
     * Shows the skip prompt with no countdown and schedules nothing. It stays up until a button is
     * pressed or dismiss is called.
     */
    fun showPending(segment: SponsorSegment, skipSegmentAction: () -> Unit, dismissAllAction: () -> Unit) {
        cancelHide()
        kind = SkipState.PENDING
        val category = segment.category
        val color = category.color
        val iconPaint = icon.paint
        if (iconPaint.color != color) {
            iconPaint.color = color
            icon.invalidate()
        }
        label.text = "跳过 ${category.label}？"
        cancelButton.text = "跳过"
        cancelButton.setOnClickListener {
            // Runs the caller's skip before hiding, which is the reverse of the cancel button's
            // order in showSkipped.
            skipSegmentAction()
            dismiss()
        }
        closeButton.setOnClickListener {
            // Closing here also calls dismissAllAction, unlike the plain close in showSkipped.
            dismissAllAction()
            dismiss()
        }
        countdownView.visibility = View.GONE
        visibility = View.VISIBLE
        alpha = 1f
    }

    fun dismiss() {
        cancelHide()
        kind = null
        visibility = GONE
    }

    fun cancelHide() {
        // removeCallbacks on a task that has already run does nothing. The field is cleared in
        // either case.
        pendingHide?.let(handler::removeCallbacks)
        pendingHide = null
    }

    private fun createButtonBackground(): StateListDrawable {
        val pressed = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 5f * resources.displayMetrics.density
            setColor(0x33EBEBEB)
        }
        val normal = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
        }
        return StateListDrawable().apply {
            // StateListDrawable uses the first matching entry, so the pressed state must be added
            // before the empty set, which matches every state.
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), normal)
        }
    }

    /**
     * Rounds to the nearest pixel: 34dp at density 2.75 is 93.5 and becomes 94.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

}
