/*
 * Function1 that passes a fixed int and an ExtensionSettings argument to one of three static
 * SettingsActivity updates. Kind 0 uses tuneValueSettings, kind 1 tuneCountSettings, and any other
 * kind tuneIndexSettings.
 */
package app.settings2;

import kotlin.jvm.functions.Function1;
import app.model.ExtensionSettings;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

public final class SettingsIntPairInvoker implements Function1 {

    public final int kind;
    public final int value;

    /**
     * The arguments come in the order value, then kind. Swapping two ints compiles without error
     * but picks a different action.
     */
    public SettingsIntPairInvoker(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(Object settings) {
        switch (this.kind) {
            case 0:
                return SettingsActivity.tuneValueSettings(this.value, (ExtensionSettings)settings);
            case 1:
                return SettingsActivity.tuneCountSettings(this.value, (ExtensionSettings)settings);
        }
        return SettingsActivity.tuneIndexSettings(this.value, (ExtensionSettings)settings);
    }

}
