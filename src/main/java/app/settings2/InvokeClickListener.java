/*
 * Click listener that runs its stored Function0 action. Every kind value takes the same path, and
 * the action's return value is ignored.
 */
package app.settings2;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class InvokeClickListener implements View.OnClickListener {

    /**
     * It runs on each click with no arguments and no check for null.
     */
    public final Function0 action;

    public final int kind;

    public InvokeClickListener(Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                this.action.invoke();
                break;
            case 1:
                this.action.invoke();
                break;
            case 2:
                this.action.invoke();
                break;
            default:
                this.action.invoke();
        }
    }

}
