/*
 * Runnable with two deferred jobs picked by kind. Kind 0 treats context as the SettingsActivity
 * and target as a View, and runs the reveal-highlight handler. Every other kind asks SponsorStore
 * to sync the host snapshot using context, then logs the outcome through target as an XposedEntry.
 */
package app.settings2;

import android.content.Context;
import android.view.View;

import app.settings.SponsorStore;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;
import io.github.selsalin.sponsorskipper.xposed.XposedEntry;

public final class SettingsDeferredRunnable implements Runnable {

    public final Context context;

    /**
     * Its type depends on kind: a View for kind 0, and an XposedEntry otherwise.
     */
    public final Object target;

    public final int kind;

    public SettingsDeferredRunnable(Context context, Object target, int kind) {
        this.kind = kind;
        this.context = context;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SettingsActivity.onRevealHighlightClick((SettingsActivity)this.context, (View)this.target);
                break;
            default:
                // The sync runs while the message is built, so it always happens before logging,
                // and its result ends up in the logged text.
                String message = "Host snapshot sync requested -> ok=" + SponsorStore.syncHostSnapshot(this.context);
                ((XposedEntry)this.target).logI(message);
        }
    }

}
