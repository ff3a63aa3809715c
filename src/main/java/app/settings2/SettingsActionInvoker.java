/*
 * Zero-argument callback that maps a fixed kind to one static SettingsActivity action, passes the
 * activity to it and returns its result. Kinds 0 to 21 each name their own action. Any other
 * value, such as 22 or -1, falls through to cacheResetAction.
 */
package app.settings2;

import kotlin.jvm.functions.Function0;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

public final class SettingsActionInvoker implements Function0 {

    /**
     * The single argument given to whichever action kind selects.
     */
    public final SettingsActivity activity;

    public final int kind;

    public SettingsActionInvoker(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Each branch returns at once, so only kinds outside 0 to 21 reach the call after the
        // switch.
        switch (this.kind) {
            case 0:
                return SettingsActivity.modelPageAction2(this.activity);
            case 1:
                return SettingsActivity.runBuildModelPage(this.activity);
            case 2:
                return SettingsActivity.modelPageAction(this.activity);
            case 3:
                return SettingsActivity.tuneRootAction(this.activity);
            case 4:
                return SettingsActivity.overlayPageAction(this.activity);
            case 5:
                return SettingsActivity.aboutPageCallback(this.activity);
            case 6:
                return SettingsActivity.aboutPageSecondAction(this.activity);
            case 7:
                return SettingsActivity.aboutPageSecondaryCallback(this.activity);
            case 8:
                return SettingsActivity.rootPageAction2(this.activity);
            case 9:
                return SettingsActivity.rootPageAction(this.activity);
            case 10:
                return SettingsActivity.modelRowAction(this.activity);
            case 11:
                return SettingsActivity.rootPageSecondAction(this.activity);
            case 12:
                return SettingsActivity.rootPageThirdAction(this.activity);
            case 13:
                return SettingsActivity.rootPageFourthAction(this.activity);
            case 14:
                return SettingsActivity.overlayPageCallback(this.activity);
            case 15:
                return SettingsActivity.overlayDismissAction(this.activity);
            case 16:
                return SettingsActivity.heroStatusAction2(this.activity);
            case 17:
                return SettingsActivity.heroRefreshAction(this.activity);
            case 18:
                return SettingsActivity.heroStatusAction(this.activity);
            case 19:
                return SettingsActivity.heroModelAction(this.activity);
            case 20:
                return SettingsActivity.cachePageAction(this.activity);
            case 21:
                return SettingsActivity.cacheClearAction(this.activity);
        }
        // Fallback for every kind not matched above.
        return SettingsActivity.cacheResetAction(this.activity);
    }

}
