package app.settings2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import io.github.selsalin.sponsorskipper.ui.SettingsActivity

internal class HighlightClearListener(private val activity: SettingsActivity) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) = activity.clearHighlight()
    override fun onAnimationEnd(animation: Animator) = activity.clearHighlight()
}
