/*
 * Applies one self-test progress report to the settings screen: it copies the report's percent and
 * detail into the activity's self-test fields and then redraws those widgets. SettingsValueInvoker
 * posts it through runOnUiThread, so run happens on the UI thread.
 */
package app.settings2;

import app.audio.ProgressUpdate;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

public final class SelfTestUpdateTask implements Runnable {

    public final SettingsActivity activity;
    public final ProgressUpdate result;
    public final int kind;

    public SelfTestUpdateTask(SettingsActivity activity, ProgressUpdate result, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        // Kind 0 and every other kind run the same steps.
        switch (this.kind) {
            case 0:
                this.activity.selfTestProgress = this.result.percent;
                this.activity.selfTestStatus = this.result.detail;
                // Both fields are set before the refresh, so the widgets read the percent and
                // detail of the same report.
                this.activity.refreshSelfTestWidgets();
                return;
            default:
                this.activity.selfTestProgress = this.result.percent;
                this.activity.selfTestStatus = this.result.detail;
                this.activity.refreshSelfTestWidgets();
        }
    }

}
