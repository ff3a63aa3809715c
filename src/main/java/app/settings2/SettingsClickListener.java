/*
 * Click listener for the settings toolbar and switch rows. Kinds 0 to 2 cast target to
 * SettingsActivity and call the home, back or health handler with the clicked view. Any other kind
 * casts target to a Switch and flips it.
 */
package app.settings2;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

public final class SettingsClickListener implements View.OnClickListener {

    /**
     * Activities and views both implement KeyEvent.Callback, so one field holds either. The kind
     * must match the real type, or the cast on click throws.
     */
    public final KeyEvent.Callback target;

    public final int kind;

    public SettingsClickListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                SettingsActivity activity = (SettingsActivity)target;
                SettingsActivity.onToolbarHomeClick(activity, v);
                return;
            case 1:
                activity = (SettingsActivity)target;
                SettingsActivity.onToolbarBackClick(activity, v);
                return;
            case 2:
                activity = (SettingsActivity)target;
                SettingsActivity.toolbarHealthAction(activity, v);
                return;
            default:
                Switch toggle = (Switch)target;
                // A disabled switch stays unchanged when its row is clicked. toggle goes through
                // setChecked, so checked-change listeners still fire.
                if (toggle.isEnabled())
                    toggle.toggle();
        }
    }

}
