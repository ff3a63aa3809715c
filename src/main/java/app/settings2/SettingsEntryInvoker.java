/*
 * Function1 that takes an ExtensionSettings value and passes it, together with the boolean fixed
 * at construction, to one of eight static SettingsActivity updates chosen by kind. It returns that
 * update's result. Kinds 0 to 6 are matched directly, and any other kind goes to
 * rulesToggleSettings.
 */
package app.settings2;

import kotlin.jvm.functions.Function1;
import app.model.ExtensionSettings;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

public final class SettingsEntryInvoker implements Function1 {

    /**
     * Set once, so every call on this instance passes the same boolean, whatever the argument.
     */
    public final boolean flag;

    public final int kind;

    public SettingsEntryInvoker(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object settings) {
        // The argument is cast to ExtensionSettings in each branch. Any other type throws
        // ClassCastException.
        switch (this.kind) {
            case 0:
                return SettingsActivity.aboutPageToggle(flag, (ExtensionSettings)settings);
            case 1:
                return SettingsActivity.tuneToggleSettings(flag, (ExtensionSettings)settings);
            case 2:
                return SettingsActivity.rulesSettingsUpdate(flag, (ExtensionSettings)settings);
            case 3:
                return SettingsActivity.overlayToggleSettings(flag, (ExtensionSettings)settings);
            case 4:
                return SettingsActivity.flagSettingsUpdate(flag, (ExtensionSettings)settings);
            case 5:
                return SettingsActivity.overlayCardAction(flag, (ExtensionSettings)settings);
            case 6:
                return SettingsActivity.tuneToggleAction(flag, (ExtensionSettings)settings);
        }
        return SettingsActivity.rulesToggleSettings(flag, (ExtensionSettings)settings);
    }

}
