/*
 * Draws one filled vector icon that scales to the view's size. onSizeChanged rebuilds the path
 * from coordinates on a 24×24 grid, and onDraw only fills it. The paint is public, so owners can
 * recolor it, but they must then invalidate the view.
 */
package app.settings2

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

@SuppressLint("ViewConstructor")
internal class TimelineIconView(activity: Activity) : View(activity) {
    @JvmField val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFF00D400.toInt()
    }
    private val path = Path().apply {
        // EVEN_ODD makes the triangle and rectangle added inside the outer contour cut holes
        // through it instead of filling over it.
        fillType = Path.FillType.EVEN_ODD
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Each axis scales on its own, so in a 16×16 px view grid point (12, 2) lands at (8,
        // 1.33).
        val sx = w / 24f
        val sy = h / 24f
        path.reset()
        path.moveTo(12f * sx, 2f * sy)
        path.lineTo(4f * sx, 5.4f * sy)
        path.lineTo(4f * sx, 11.2f * sy)
        path.cubicTo(4f * sx, 16.4f * sy, 7.4f * sx, 21.1f * sy, 12f * sx, 22.5f * sy)
        path.cubicTo(16.6f * sx, 21.1f * sy, 20f * sx, 16.4f * sy, 20f * sx, 11.2f * sy)
        path.lineTo(20f * sx, 5.4f * sy)
        path.close()
        path.moveTo(8.5f * sx, 8.2f * sy)
        path.lineTo(13.3f * sx, 11.5f * sy)
        path.lineTo(8.5f * sx, 14.8f * sy)
        path.close()
        path.addRect(14.2f * sx, 8.2f * sy, 15.8f * sx, 14.8f * sy, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }
}
