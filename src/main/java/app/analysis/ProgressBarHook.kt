/*
 * Attaches segment drawing to a player ProgressBar and adds a preference to a help screen,
 * choosing the job by `mode`. Mode 1 runs before the hooked method. It replaces the bar's
 * background and progress drawables, or the whole drawable, with SegmentProgressDrawable wrappers.
 * Each wrapper holds the bar through a WeakReference and gets two role flags. Mode 0 runs after
 * the hooked method and passes the hooked object to `entry.injectPreferenceIntoHelpFragment`. Any
 * other mode defers to the base XC_MethodHook behaviour.
 */
package app.analysis

import app.analysis.SkipController.liveSessions
import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.widget.ProgressBar
import app.hooks.finder.MatcherRules
import app.settings2.SegmentProgressDrawable
import app.settings2.TimelineDrawState
import app.settings2.TimelineBarView
import de.robv.android.xposed.XC_MethodHook
import io.github.selsalin.sponsorskipper.xposed.XposedEntry
import java.lang.ref.WeakReference

/**
 * One instance acts in only one callback: mode 1 in beforeHookedMethod, mode 0 in
 * afterHookedMethod.
 */
internal class ProgressBarHook(val entry: XposedEntry, private val mode: Int) : XC_MethodHook() {
    override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) {
        when (mode) {
            1 -> {
                val progressBar = param.thisObject as? android.widget.ProgressBar ?: return
                // Width is 0 until layout, so a bar that has not been laid out yet is skipped here
                // and only handled on a later call of the hooked method.
                if (progressBar.isIndeterminate || progressBar.width <= 120) return
                if (!entry.isBilibiliPlayerProgressBar(progressBar)) return
                // The bar is added before any drawable checks, so it is recorded even if it has no
                // drawable or is already wrapped.
                liveSessions.add(progressBar)
                run {
                    val style = TimelineBarView.SEGMENT_ALPHA
                    val theme: (ProgressBar) -> TimelineDrawState? = { MatcherRules(20)(it) as? TimelineDrawState }
                    // mutate() gives the bar its own drawable state, so swapping layers doesn't reach
                    // bars made later from the same resource. The wrappers reference the bar only
                    // weakly, so the swapped-in drawable does not keep the bar reachable.
                    val drawable = progressBar.progressDrawable?.mutate() ?: return@run
                    val progressBarRef = WeakReference(progressBar)

                    if (drawable is LayerDrawable) {
                        val numberOfLayers = drawable.numberOfLayers
                        if (numberOfLayers <= 0) return@run
                        
                        // Layers are found by the platform ids, with fallbacks. With 3 unlabelled
                        // layers, bgIndex is 0 and progressIndex is 2. With 1 unlabelled layer,
                        // both are 0 and the shared branch below is taken.
                        val bgIndex = (0 until numberOfLayers).firstOrNull { drawable.getId(it) == android.R.id.background } ?: 0
                        val progressIndex = (0 until numberOfLayers).firstOrNull { drawable.getId(it) == android.R.id.progress } ?: (numberOfLayers - 1)
                        
                        var changed = false
                        if (bgIndex == progressIndex) {
                            // Background and progress share one layer: wrap it for both roles.
                            val child = drawable.getDrawable(bgIndex) ?: return@run
                            if (child !is SegmentProgressDrawable) {
                                // The old bounds are copied so the wrapper covers the child's
                                // area. An empty rect is not applied, and the wrapper keeps its
                                // own bounds.
                                val oldBounds = Rect(child.bounds)
                                val wrapper = SegmentProgressDrawable(child, progressBarRef, showScannedRanges = true, showSegments = true, theme)
                                if (!oldBounds.isEmpty) wrapper.bounds = oldBounds
                                drawable.setDrawable(bgIndex, wrapper)
                                changed = true
                            }
                        } else {
                            // These are separate blocks, so a null background layer does not stop
                            // the progress layer from being wrapped.
                            run {
                                val child = drawable.getDrawable(bgIndex) ?: return@run
                                // Skipping children that are already wrappers keeps repeated calls
                                // from nesting wrappers.
                                if (child !is SegmentProgressDrawable) {
                                    val oldBounds = Rect(child.bounds)
                                    val wrapper = SegmentProgressDrawable(child, progressBarRef, showScannedRanges = true, showSegments = false, theme)
                                    if (!oldBounds.isEmpty) wrapper.bounds = oldBounds
                                    drawable.setDrawable(bgIndex, wrapper)
                                    changed = true
                                }
                            }
                            run {
                                val child = drawable.getDrawable(progressIndex) ?: return@run
                                if (child !is SegmentProgressDrawable) {
                                    val oldBounds = Rect(child.bounds)
                                    val wrapper = SegmentProgressDrawable(child, progressBarRef, showScannedRanges = false, showSegments = true, theme)
                                    if (!oldBounds.isEmpty) wrapper.bounds = oldBounds
                                    drawable.setDrawable(progressIndex, wrapper)
                                    changed = true
                                }
                            }
                        }
                        // Redraw happens only when a layer was swapped, so an already wrapped bar
                        // is not invalidated on every call. The mutated layers start with an empty
                        // state, so the bar's state is handed to each of them.
                        if (changed) {
                            for (i in 0 until numberOfLayers) drawable.getDrawable(i)?.state = progressBar.drawableState
                            drawable.invalidateSelf()
                            progressBar.invalidate()
                        }
                    } else {
                        // A drawable that is not a LayerDrawable is wrapped whole with both roles
                        // and set back on the bar, not swapped into a layer.
                        if (drawable !is SegmentProgressDrawable) {
                            val oldBounds = Rect(drawable.bounds)
                            val wrapper = SegmentProgressDrawable(drawable, progressBarRef, showScannedRanges = true, showSegments = true, theme)
                            if (!oldBounds.isEmpty) wrapper.bounds = oldBounds
                            progressBar.progressDrawable = wrapper
                            progressBar.invalidate()
                        }
                    }
                }
            }
            else -> super.beforeHookedMethod(param)
        }
    }

    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        when (mode) {
            // Mode 0 works only after the hooked method returns and needs a non-null receiver;
            // static calls are ignored.
            0 -> {
                val thisObject = param.thisObject
                if (thisObject != null) {
                    entry.injectPreferenceIntoHelpFragment(thisObject)
                }
            }
            else -> super.afterHookedMethod(param)
        }
    }
}
