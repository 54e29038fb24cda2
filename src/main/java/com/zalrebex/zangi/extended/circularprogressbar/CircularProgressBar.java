/*
 * Draws a progress ring and animates it between values. setProgress clamps the target and runs a
 * ValueAnimator from the value currently drawn. Each frame stores the value in progress and
 * redraws, and onDraw turns progress into a sweep angle. Listeners are told the target only when a
 * run ends without being cancelled, so stopAnimation or a newer setProgress silences the older
 * run.
 */
package com.zalrebex.zangi.extended.circularprogressbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to 100. A new progress value
 * is animated to; when the ring reaches it, the listeners are told.
 */
public class CircularProgressBar extends View {
    /**
     * Milliseconds for each progress change, however large the jump.
     */
    private static final long ANIMATION_DURATION = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final List<ProgressAnimationListener> listeners = new ArrayList<>();
    private ValueAnimator animator;
    /**
     * The value currently drawn, 0..100. Each new animation starts from here, so an interrupted
     * run carries on from where the ring stood.
     */
    private float progress = 0f;
    private int thickness;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default stroke is 2 dp rounded to pixels, so a density of 3 gives 6 px.
        thickness = Math.round(2 * getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(thickness);
        paint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        paint.setStrokeWidth(thickness);
        invalidate();
    }

    /**
     * The live list, not a copy, so changes made through it change who is told.
     */
    public List<ProgressAnimationListener> getListeners() {
        return listeners;
    }

    public void addListener(ProgressAnimationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProgressAnimationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Animates from the shown value to target (0..100).
     */
    public void setProgress(float target) {
        stopAnimation();
        // The target is clamped before animating, so 150 ends at 100 and -5 ends at 0. Listeners
        // receive the clamped value.
        final float end = Math.max(0f, Math.min(100f, target));
        animator = ValueAnimator.ofFloat(progress, end);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator still calls onAnimationEnd after a cancel, so this flag keeps a
            // cancelled run from reporting.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) return;
                // A copy, because listeners may remove themselves here.
                for (ProgressAnimationListener listener : new ArrayList<>(listeners)) {
                    listener.onAnimationFinished(end);
                }
            }
        });
        animator.start();
    }

    /** Stops a running progress animation where it is; the listeners are not told. */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the arc's path, so half its width is inset on each side to keep
        // the whole ring inside the padding.
        float inset = thickness / 2f;
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        // The arc starts at -90 degrees, which is the top, and sweeps clockwise by progress as a
        // share of 360. Progress 25 gives a 90 degree quarter ring.
        canvas.drawArc(arcBounds, -90f, 360f * progress / 100f, false, paint);
    }
}
