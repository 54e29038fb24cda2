package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that notices the soft keyboard: when its height shrinks by more than 100 px the
 * keyboard is taken as shown, and when the height comes back it is taken as hidden. delta holds
 * the height the keyboard took.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {
    private static final int KEYBOARD_MIN_HEIGHT = 100;

    public int delta = 0;
    private boolean isKeyboardShown = false;
    private int fullHeight = 0;
    private SoftKeyboardVisibilityListener listener;

    public SoftKeyboardHandledLinearLayout(Context context) {
        super(context);
    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (height > fullHeight) {
            fullHeight = height;
        }
        int shrink = fullHeight - height;
        if (shrink > KEYBOARD_MIN_HEIGHT) {
            if (!isKeyboardShown) {
                isKeyboardShown = true;
                delta = shrink;
                if (listener != null) listener.onSoftKeyboardShow();
            }
        } else if (isKeyboardShown) {
            isKeyboardShown = false;
            if (listener != null) listener.onSoftKeyboardHide();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface SoftKeyboardVisibilityListener {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }
}
