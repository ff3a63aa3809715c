/*
 * Function1 that takes a Boolean selection and passes it, with the stored activity, timeline bar
 * and item list, to a static SettingsActivity action. Kind 0 uses overlayListAction and any other
 * kind overlayTimelineAction.
 */
package app.settings2;

import kotlin.jvm.functions.Function1;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

import java.util.List;

public final class SettingsListInvoker implements Function1 {

    public final SettingsActivity activity;

    public final TimelineBarView mode;

    public final List items;

    public final int kind;

    public SettingsListInvoker(SettingsActivity activity, TimelineBarView mode, List items, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.mode = mode;
        this.items = items;
    }

    @Override
    public final Object invoke(Object arg) {
        int kind = this.kind;
        // The argument is unboxed before the switch, so a null or non-Boolean argument fails for
        // every kind.
        final boolean selected = ((Boolean)arg).booleanValue();
        switch (kind) {
            case 0:
                return SettingsActivity.overlayListAction(this.activity, this.mode, this.items, selected);
            default:
                return SettingsActivity.overlayTimelineAction(this.activity, this.mode, this.items, selected);
        }
    }

}
