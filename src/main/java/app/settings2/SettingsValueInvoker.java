/*
 * Function1 that routes one-argument settings callbacks to SettingsActivity by kind. Kinds 0 to 9
 * unbox the argument as a Boolean, an Integer or a SettingsOption and return the static action's
 * result. Kind 10 and any other kind treat the argument as a ProgressUpdate. They post a
 * SelfTestUpdateTask to the UI thread and return Unit at once, without waiting for the update.
 */
package app.settings2;

import app.audio.ProgressUpdate;
import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

public final class SettingsValueInvoker implements Function1 {

    public final SettingsActivity activity;

    public final int kind;

    public SettingsValueInvoker(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object arg) {
        // The argument type depends on kind. A wrong type throws ClassCastException, and a null
        // Boolean or Integer throws NullPointerException when unboxed.
        switch (this.kind) {
            case 0:
                return SettingsActivity.rulesPageAction(this.activity, ((Boolean)arg).booleanValue());
            case 1:
                return SettingsActivity.tuneDigitAction(this.activity, ((Integer)arg).intValue());
            case 2:
                return SettingsActivity.tuneStepAction(this.activity, ((Integer)arg).intValue());
            case 3:
                return SettingsActivity.tuneSliderAction(this.activity, ((Integer)arg).intValue());
            case 4:
                return SettingsActivity.tuneEnabledAction(this.activity, ((Boolean)arg).booleanValue());
            case 5:
                return SettingsActivity.flagAction(this.activity, ((Boolean)arg).booleanValue());
            case 6:
                return SettingsActivity.cacheEntryAction(this.activity, (SettingsOption)arg);
            case 7:
                return SettingsActivity.overlayToggleAction(this.activity, ((Boolean)arg).booleanValue());
            case 8:
                return SettingsActivity.aboutPageAction(this.activity, ((Boolean)arg).booleanValue());
            case 9:
                return SettingsActivity.rulesPageAction2(this.activity, ((Boolean)arg).booleanValue());
            case 10: {
                SettingsActivity settings = this.activity;
                ProgressUpdate result = (ProgressUpdate)arg;
                // runOnUiThread lets a progress report from a background thread touch views
                // safely. On the UI thread it runs at once, and otherwise it is queued.
                settings.runOnUiThread(new SelfTestUpdateTask(settings, result, 0));
                return Unit.INSTANCE;
            }
            // Any kind not listed above lands here, including negative values, and still posts a
            // self-test update.
            default: {
                SettingsActivity settings = this.activity;
                ProgressUpdate result = (ProgressUpdate)arg;
                settings.runOnUiThread(new SelfTestUpdateTask(settings, result, 1));
                return Unit.INSTANCE;
            }
        }
    }

}
