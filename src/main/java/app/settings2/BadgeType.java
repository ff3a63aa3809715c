/*
 * Two badge kinds, each bundling a label string resource with text and background color resources.
 */
package app.settings2;

import io.github.selsalin.sponsorskipper.R;

public enum BadgeType {
    RESTART(R.string.badge_restart, R.color.badge_restart_text, R.color.badge_restart_background),
    LOCAL(R.string.badge_local, R.color.badge_info_text, R.color.badge_info_background)

    ;

    /**
     * All three fields hold resource ids from R, not resolved strings or colors, so callers must
     * look them up before display.
     */
    public final int textRes;
    public final int textColorRes;
    public final int backgroundRes;

    BadgeType(int textRes, int textColorRes, int backgroundRes) {
        this.textRes = textRes;
        this.textColorRes = textColorRes;
        this.backgroundRes = backgroundRes;
    }

}
