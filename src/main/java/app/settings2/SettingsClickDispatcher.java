/*
 * One click listener shared by several views, with the action chosen by kind. For kinds 0 to 2,
 * target is a SkipNoticeView and payload is a Function0: the notice stops its hide, runs the
 * action and then dismisses. Any other kind hands a SettingsActivity, a SegmentCategory and the
 * clicked view to the activity's category-row handler.
 */
package app.settings2;

import android.view.KeyEvent;
import android.view.View;

import kotlin.jvm.functions.Function0;
import app.model.SegmentCategory;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

public final class SettingsClickDispatcher implements View.OnClickListener {

    /**
     * Typed as KeyEvent.Callback so it can hold either a view or an activity. A target that does
     * not match the kind fails with ClassCastException on click.
     */
    public final KeyEvent.Callback target;
    public final int kind;
    public final Object payload;

    public SettingsClickDispatcher(KeyEvent.Callback target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                SkipNoticeView site = (SkipNoticeView)target;
                // The hide is cancelled before the action runs, and dismiss comes last, so the
                // notice closes only after the action has returned.
                site.cancelHide();
                ((Function0)payload).invoke();
                site.dismiss();
                break;
            case 1:
                site = (SkipNoticeView)target;
                site.cancelHide();
                ((Function0)payload).invoke();
                site.dismiss();
                break;
            case 2:
                site = (SkipNoticeView)target;
                site.cancelHide();
                ((Function0)payload).invoke();
                site.dismiss();
                break;
            default:
                // Both casts happen at click time, so a payload that is not a SegmentCategory
                // fails only here.
                SettingsActivity.onCategoryRowClick((SettingsActivity)target, (SegmentCategory)payload, v);
        }
    }

}
