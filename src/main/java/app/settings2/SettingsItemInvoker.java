/*
 * Zero-argument callback tied to one HookHealthReport. Kind 0 calls heroHealthAction and any other
 * kind calls cacheStatusAction. Both get the activity and the report, and the result is returned.
 */
package app.settings2;

import kotlin.jvm.functions.Function0;
import app.model.HookHealthReport;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

public final class SettingsItemInvoker implements Function0 {

    public final HookHealthReport item;

    public final int kind;

    public final SettingsActivity activity;

    public SettingsItemInvoker(SettingsActivity activity, HookHealthReport item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SettingsActivity.heroHealthAction(this.activity, this.item);
        }
        return SettingsActivity.cacheStatusAction(this.activity, this.item);
    }

}
