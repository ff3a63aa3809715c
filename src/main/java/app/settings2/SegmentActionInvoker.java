/*
 * Zero-argument callback tied to one SponsorSegment and its SkipNoticeView. Kind 0 calls
 * overlayRowAction and any other kind calls overlayItemAction. Both get the notice, the segment
 * and the activity in that order, and the result is returned.
 */
package app.settings2;

import kotlin.jvm.functions.Function0;
import app.model.SponsorSegment;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

public final class SegmentActionInvoker implements Function0 {

    public final SettingsActivity activity;
    public final int kind;
    public final SponsorSegment segment;
    public final SkipNoticeView owner;

    /**
     * The constructor takes the notice first and kind last, while both actions expect the activity
     * as their third argument.
     */
    public SegmentActionInvoker(SkipNoticeView owner, SponsorSegment segment, SettingsActivity activity, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.segment = segment;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                SettingsActivity activity = this.activity;
                return SettingsActivity.overlayRowAction(owner, segment, activity);
            }
            default: {
                SettingsActivity activity = this.activity;
                return SettingsActivity.overlayItemAction(owner, segment, activity);
            }
        }
    }

}
