/*
 * Provides a checkable control made of two stacked ToggleButtons that always share a single
 * checked flag held by this layout. The layout takes every touch for itself, so a click on it
 * toggles the flag through performClick. refreshState copies the flag into both children and
 * refreshes this view's drawable state, and setChecked notifies an optional listener. Labels, on
 * and off texts and colors come from XML styled attributes when the view is built.
 */
package com.belnonex.cooljitsu.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.belnonex.fglair.R;

public class TwoLineToggleButton extends LinearLayout implements Checkable {
    private boolean _checked;
    private OnCheckedChangeListener _onCheckedChangeListener;

    /**
     * Merged into the drawable state while checked, so state-list backgrounds on this layout can
     * choose their checked variants.
     */
    private static final int[] CHECKED_STATE_SET = {
            R.attr.state_checked
    };
    private ToggleButton _topLabel;
    private ToggleButton _bottomLabel;

    public TwoLineToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TwoLineToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TwoLineToggleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);

        LayoutInflater.from(context).inflate(R.layout.two_line_toggle_button, this);

        _topLabel = (ToggleButton) findViewById(R.id.top_label);
        _bottomLabel = (ToggleButton) findViewById(R.id.bottom_label);

        // Values are read by position in this styleable array, so the indices below must follow
        // the order of the array's attributes; a text attribute that is absent yields null.
        TypedArray attributes = context.obtainStyledAttributes(attrs, com.aylanetworks.agilelink.R.styleable.TwoLineToggleButton);

        // Assigned directly instead of through setChecked, so no listener is called for the
        // initial value.
        _checked = attributes.getBoolean(4, false);

        // Top Label
        _topLabel.setText(attributes.getText(6));
        _topLabel.setTextOn(attributes.getText(9));
        _topLabel.setTextOff(attributes.getText(8));
        if (attributes.hasValue(7)) {
            _topLabel.setTextColor(attributes.getColorStateList(7));
        }

        // Bottom Label
        _bottomLabel.setText(attributes.getText(0));
        _bottomLabel.setTextOn(attributes.getText(3));
        _bottomLabel.setTextOff(attributes.getText(2));
        if (attributes.hasValue(1)) {
            _bottomLabel.setTextColor(attributes.getColorStateList(1));
        }

        // Children are synced before recycle, because the TypedArray must not be read after it is
        // recycled.
        refreshState();

        attributes.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public void setChecked(boolean checked) {
        if (_checked != checked) {
            _checked = checked;
            refreshState();
            if (_onCheckedChangeListener != null) {
                _onCheckedChangeListener.onCheckedChanged(this, _checked);
            }
        }
    }

    private void refreshState() {
        _topLabel.setChecked(_checked);
        _bottomLabel.setChecked(_checked);
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return _checked;
    }

    @Override
    public void toggle() {
        setChecked(!_checked);
    }

    @Override
    public boolean performClick() {
        /* toggle the checked state */
        toggle();
        /* Notify the click listener */
        return super.performClick();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * Only the shown text changes; a later checked-state change replaces it with the on or off
     * text when those were given.
     */
    public void setTopLabel(String text) {
        _topLabel.setText(text);
    }

    public void setOnCheckedChangedListener(
            OnCheckedChangeListener onCheckedChangeListener) {
        _onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Called by setChecked only when the value really changes; clicks arrive here through toggle.
     */
    public static interface OnCheckedChangeListener {
        public void onCheckedChanged(TwoLineToggleButton twoLineToggleButton,
                                     boolean isChecked);
    }
}
