package app.settings2

import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import io.github.selsalin.sponsorskipper.R
import io.github.selsalin.sponsorskipper.ui.SettingsActivity

/** Makes the views of the search dialog: one row per entry and the filter chip's look. */
class SettingsViewFactory(private val activity: SettingsActivity) {
    private val density = activity.resources.displayMetrics.density

    fun entryRow(entry: SearchEntry): TextView = TextView(activity).apply {
        text = "${entry.title}\n${entry.summary}"
        textSize = 15f
        setTextColor(0xFF212121.toInt())
        val pad = (10 * density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    fun styleChip(chip: TextView, expanded: Boolean) {
        val category = if (expanded) TileCategory.PAGE else TileCategory.GENERAL
        chip.text = if (expanded) "收起全部设置" else "显示全部设置"
        chip.setTextColor(activity.getColor(category.iconRes))
        val pad = (6 * density).toInt()
        chip.setPadding(pad * 2, pad, pad * 2, pad)
        chip.background = GradientDrawable().apply {
            cornerRadius = 12 * density
            setColor(activity.getColor(category.backgroundRes))
        }
    }
}
