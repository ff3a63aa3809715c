/*
 * Adapts a compound button's checked-change event to a Function1. The new state is passed boxed as
 * a Boolean and the returned value is discarded.
 */
package app.settings2;

import android.widget.CompoundButton;

import kotlin.jvm.functions.Function1;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final Function1 listener;

    public CheckedChangeListener(Function1 listener) {
        this.listener = listener;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.listener.invoke(Boolean.valueOf(isChecked));
    }

}
