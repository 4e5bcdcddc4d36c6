/*
 * A frame layout that holds a checked flag and reports it to Android as the checked drawable
 * state, so state-aware backgrounds and child drawables can react to it. setChecked and toggle
 * change the flag, and they refresh the drawable state only when the value really changes.
 */
package com.valvarel.view;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private boolean checked;
    private static final int[] CHECKED_STATE = new int[]{android.R.attr.state_checked};

    public CheckableFrameLayout(Context context) {
        super(context);
    }

    /**
     * Returns the first child, or null when the layout has no children.
     */
    public View getTagView(){
        return getChildAt(0);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks the parent for one extra slot so that the checked state can be merged in without
        // running past the end of the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
