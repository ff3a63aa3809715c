/*
 * Click listener that closes its SkipNoticeView; kinds 0, 1 and any other value all lead to
 * dismiss.
 */
package app.settings2;

import android.view.View;

public final class ViewClickHandler implements View.OnClickListener {

    public final SkipNoticeView owner;

    public ViewClickHandler(SkipNoticeView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                this.owner.dismiss();
                break;
            case 1:
                this.owner.dismiss();
                break;
            default:
                this.owner.dismiss();
        }
    }

    /**
     * Set in the constructor; SkipConfirmClickListener creates this listener with kind 2.
     */
    public final int kind;

}
