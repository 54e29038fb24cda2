/*
 * Builds a bar of three children in code (a left icon, a centred title and a right icon) on a
 * half-transparent black background. Each child's click listener reads the delegate field at tap
 * time and forwards the tap to the matching Delegate method. Callers set the icons and title text
 * through the setters and show or hide them. Only the title view and the right icon are handed out
 * for direct changes.
 */
package com.zalrebex.zangi.mediabrowser;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.utils.UiHelper;

/**
 * The bar under the full-screen media: an icon on the left (delete), a title in the middle (save)
 * and an icon on the right (forward). Taps go to the delegate.
 */
public class BottomBar extends RelativeLayout {

    public interface Delegate {
        void onLeftItemClick();

        void onRightItemClick();

        void onTitleClick();
    }

    private final ImageView leftItem;
    private final ImageView rightItem;
    private final TextView titleTextView;
    private Delegate delegate;

    public BottomBar(Context context) {
        super(context);
        // An alpha of 128 out of 255 is about half opaque, so the media behind the bar still shows
        // through.
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        // 48dp is converted to pixels once and used for both icon squares and the title's height,
        // so all three children share one row height.
        int size = UiHelper.dpToPxInt(48);

        leftItem = new ImageView(context);
        leftItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams leftParams = new LayoutParams(size, size);
        // START and END rather than LEFT and RIGHT, so the two icons swap sides in right-to-left
        // layouts.
        leftParams.addRule(ALIGN_PARENT_START);
        leftParams.addRule(CENTER_VERTICAL);
        addView(leftItem, leftParams);
        leftItem.setOnClickListener(v -> {
            // Taps that come before setDelegate, or after setDelegate(null), are dropped rather
            // than throwing.
            if (delegate != null) delegate.onLeftItemClick();
        });

        titleTextView = new TextView(context);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(16);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
        // The title only wraps its text and is centred in the whole bar, not between the icons.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleTextView, titleParams);
        titleTextView.setOnClickListener(v -> {
            if (delegate != null) delegate.onTitleClick();
        });

        rightItem = new ImageView(context);
        rightItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams rightParams = new LayoutParams(size, size);
        rightParams.addRule(ALIGN_PARENT_END);
        rightParams.addRule(CENTER_VERTICAL);
        addView(rightItem, rightParams);
        rightItem.setOnClickListener(v -> {
            if (delegate != null) delegate.onRightItemClick();
        });
    }

    /**
     * The listeners read this field on each tap, so the delegate can be replaced at any time
     * without rebuilding the bar.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getRightItem() {
        return rightItem;
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void showTitle() {
        titleTextView.setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        titleTextView.setVisibility(View.GONE);
    }

    /**
     * 0 clears the icon.
     */
    public void setLeftImageResource(int resId) {
        leftItem.setImageResource(resId);
    }

    public void setRightImageResource(int resId) {
        rightItem.setImageResource(resId);
    }

    public void showLeftItem() {
        leftItem.setVisibility(View.VISIBLE);
    }

    public void hideLeftItem() {
        leftItem.setVisibility(View.GONE);
    }

    public void hideRightItem() {
        rightItem.setVisibility(View.GONE);
    }
}
