/*
 * States of the skip notice; SkipConfirmClickListener sets UNDONE once an undo has run.
 */
package app.settings2;

public enum SkipState {
    SKIPPED,
    UNDONE,
    PENDING

    ;

    SkipState() {}

}
