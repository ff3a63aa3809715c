package app.settings2

import android.view.ViewTreeObserver
import android.widget.ScrollView
import io.github.selsalin.sponsorskipper.ui.SettingsActivity

internal class ScrollToHighlightListener(
    private val scrollView: ScrollView,
    private val activity: SettingsActivity,
    private val scrollOffset: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        scrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val container = activity.contentContainer
        // The page may have been replaced before layout finished.
        if (container.getChildAt(0) !== scrollView) return
        scrollView.scrollTo(0, scrollOffset)
        activity.revealPendingHighlight(scrollView)
    }
}
