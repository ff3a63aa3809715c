/*
 * Handles the undo button of a skip notice. It first runs undoAction, then turns the same notice
 * into its UNDONE state. The label is rebuilt from the distinct category labels of the segments.
 * The cancel button is rebound to run redoAction and close the notice, the close button is rebound
 * to plain dismissal, and the countdown is hidden. When the segment list is empty, only the undo
 * runs and the notice is left as it was.
 */
package app.settings2;

import android.graphics.Paint;
import android.view.View;

import kotlin.jvm.functions.Function0;
import app.model.SponsorSegment;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public final class SkipConfirmClickListener implements View.OnClickListener {

    public final SkipNoticeView owner;
    public final Function0 undoAction;
    public final Function0 redoAction;
    public final List segments;

    public SkipConfirmClickListener(SkipNoticeView owner, Function0 undoAction, Function0 redoAction, List segments) {
        this.owner = owner;
        this.undoAction = undoAction;
        this.redoAction = redoAction;
        this.segments = segments;
    }

    @Override
    public final void onClick(View v) {
        this.owner.cancelHide();
        this.undoAction.invoke();
        final Function0 redoAction = this.redoAction;
        SkipNoticeView notice = this.owner;
        notice.cancelHide();
        final List segments = this.segments;
        // An empty list gives null here, so the method returns after the undo without changing the
        // notice.
        final SponsorSegment first = (SponsorSegment) CollectionsKt.firstOrNull(segments);
        if (first == null) {
            return;
        }
        // The list is sized up front from the segment count.
        final List labels = new ArrayList(CollectionsKt.collectionSizeOrDefault(segments, 10));
        for (final Object item : segments) {
            final SponsorSegment it = (SponsorSegment)item;
            labels.add(it.category.label);
        }
        // Labels go through distinct and are joined with " + ", so a repeated category
        // label appears once in the text.
        final String joined = CollectionsKt.joinToString(CollectionsKt.distinct(labels), " + ", "", "", -1, "...", null);
        // The state changes before the widgets do, so listeners rebound below see UNDONE.
        notice.kind = SkipState.UNDONE;
        final int dotColor = first.category.color;
        final TimelineIconView icon = notice.icon;
        final Paint paint = icon.paint;
        // The paint is changed and the icon redrawn only when the first segment's color differs
        // from the current one, which avoids a needless invalidate.
        if (paint.getColor() != dotColor) {
            paint.setColor(dotColor);
            icon.invalidate();
        }
        notice.label.setText("\u8df3\u8fc7 " + joined + "\uff1f");
        notice.cancelButton.setText("\u91cd\u65b0\u8df3\u8fc7");
        // Kind 2 of SettingsClickDispatcher cancels the hide, runs redoAction and then dismisses
        // the notice.
        notice.cancelButton.setOnClickListener(new SettingsClickDispatcher(
            notice,
            redoAction,
            2
        ));
        notice.closeButton.setOnClickListener(new ViewClickHandler(notice, 2));
        // View.GONE removes the countdown from layout, and the notice itself is made VISIBLE and
        // fully opaque, in case a fade or hide had changed it.
        notice.countdownView.setVisibility(8);
        notice.setVisibility(0);
        notice.setAlpha(1.0F);
    }

}
