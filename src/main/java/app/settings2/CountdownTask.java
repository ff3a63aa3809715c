/*
 * Ticks a skip notice's countdown once a second. Each run subtracts one, dismisses the notice at
 * zero, and otherwise shows the seconds left and reposts itself.
 */
package app.settings2;

public final class CountdownTask implements Runnable {

    public final SkipNoticeView owner;

    public CountdownTask(SkipNoticeView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        SkipNoticeView site = this.owner;
        site.countdownSeconds -= 1;
        // From 1, the count falls to 0 and the notice is dismissed with no repost, which ends the
        // loop.
        if (site.countdownSeconds <= 0) {
            site.dismiss();
            return;
        }
        site.countdownView.setText((site.countdownSeconds + "s"));
        site.handler.postDelayed(this, 1000);
    }

}
