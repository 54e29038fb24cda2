package com.zalrebex.zangi.mediabrowser;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalrebex.zangi.screens.sms.TouchImageView;

/**
 * Lets the full-screen media be dragged up or down with one finger: the background fades as it
 * moves away, a drag past a quarter of the screen closes the browser, and a shorter one springs
 * back. Other touches (taps, pinches) are left to the view.
 */
public class MediaTouchListener implements View.OnTouchListener {

    private static final long SPRING_BACK_DURATION = 200L;

    private final ViewAnimationCallback callback;
    private float startY;
    private boolean dragging;

    public MediaTouchListener(ViewAnimationCallback callback) {
        this.callback = callback;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int height = callback.getRootView().getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch: any drag is undone.
                if (dragging) springBack(v);
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // A zoomed picture moves inside its view instead.
                if (event.getPointerCount() > 1 || (v instanceof TouchImageView && ((TouchImageView) v).isZoomed())) return false;
                float dy = event.getRawY() - startY;
                if (!dragging && Math.abs(dy) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                    dragging = true;
                }
                if (dragging) {
                    v.setTranslationY(dy);
                    if (height > 0) callback.setBackgroundAlpha(Math.max(0f, 1f - Math.abs(dy) / height));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                if (height > 0 && Math.abs(v.getTranslationY()) > height / 4f) {
                    callback.closeBrowser();
                } else {
                    springBack(v);
                }
                return true;
            default:
                return dragging;
        }
    }

    private void springBack(View v) {
        float alpha = callback.getRootView().getHeight() > 0 ? Math.max(0f, 1f - Math.abs(v.getTranslationY()) / callback.getRootView().getHeight()) : 1f;
        v.animate().translationY(0f).setDuration(SPRING_BACK_DURATION).start();
        callback.animateBackgroundAlpha(alpha, 1f, SPRING_BACK_DURATION);
    }
}
