/*
 * Caps the measured width at 72% of the shorter display side and the height at a styled dimension,
 * then measures as a normal LinearLayout.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.utils.UiHelper;

/**
 * A {@code LinearLayout} in which we can control the maximum width and height.
 */

public class BoundedLinearLayout extends LinearLayout {

    private final int mBoundedWidth;
    private final int mBoundedHeight;

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);

        // Index 0 of the BoundedView styleable; 0, the default, means no height cap.
        mBoundedHeight = a.getDimensionPixelSize(0, 0);

        int[] dsize = UiHelper.getDisplaySize(context);
        // Using the shorter side gives the same cap in either orientation: a 1080x1920 display
        // gives 1080*72/100 = 777 pixels.
        mBoundedWidth = (Math.min(dsize[0],dsize[1]) * 72) / 100;
        a.recycle();
    }

    public BoundedLinearLayout(Context context) {
        super(context);
        int[] dsize = UiHelper.getDisplaySize(context);
        mBoundedWidth = (Math.min(dsize[0],dsize[1]) * 72) / 100;
        mBoundedHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The cap only shrinks the offered size and keeps its mode; an UNSPECIFIED spec with size
        // 0 is left as it is.
        if (mBoundedWidth > 0 && mBoundedWidth < width) {
            width = mBoundedWidth;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec));
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (mBoundedHeight > 0 && mBoundedHeight < height) {
            height = mBoundedHeight;

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
