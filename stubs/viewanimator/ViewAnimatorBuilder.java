/*
 * Records each view's translation, alpha, size and colour when start() runs, then drives one
 * ValueAnimator from 0 to 1, moving only the properties that were set toward their targets; width
 * and height change only for views with layout params. The callers' update listeners are added
 * after the built-in one, so within a frame they run after the views have been updated.
 */
package viewanimator;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the fluent view animator that the first commit names only in minified form (no
 * served library matches it): animates translation, size, alpha and background colour of one or
 * more views together, from their values at start() to the values given.
 */
public class ViewAnimatorBuilder {
    private final View[] views;
    private final List<Animator.AnimatorListener> listeners = new ArrayList<>();
    private final List<ValueAnimator.AnimatorUpdateListener> updateListeners = new ArrayList<>();
    private Float translationX, translationY, alpha;
    private Integer width, height, backgroundColor;
    private long duration = 300;

    private ViewAnimatorBuilder(View... views) {
        this.views = views;
    }

    public static ViewAnimatorBuilder animate(View... views) {
        return new ViewAnimatorBuilder(views);
    }

    public ViewAnimatorBuilder setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimatorBuilder addListener(Animator.AnimatorListener listener) {
        listeners.add(listener);
        return this;
    }

    public ViewAnimatorBuilder addUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        updateListeners.add(listener);
        return this;
    }

    public ViewAnimatorBuilder translationX(float value) {
        translationX = value;
        return this;
    }

    public ViewAnimatorBuilder translationY(float value) {
        translationY = value;
        return this;
    }

    public ViewAnimatorBuilder width(int value) {
        width = value;
        return this;
    }

    public ViewAnimatorBuilder height(int value) {
        height = value;
        return this;
    }

    public ViewAnimatorBuilder alpha(float value) {
        alpha = value;
        return this;
    }

    public ViewAnimatorBuilder backgroundColor(int value) {
        backgroundColor = value;
        return this;
    }

    public void start() {
        final int n = views.length;
        final float[][] from = new float[n][5];
        final int[] fromColor = new int[n];
        for (int i = 0; i < n; i++) {
            View v = views[i];
            from[i][0] = v.getTranslationX();
            from[i][1] = v.getTranslationY();
            from[i][2] = v.getAlpha();
            from[i][3] = v.getLayoutParams() != null ? v.getLayoutParams().width : v.getWidth();
            from[i][4] = v.getLayoutParams() != null ? v.getLayoutParams().height : v.getHeight();
            fromColor[i] = v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
        }
        final ArgbEvaluator argb = new ArgbEvaluator();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            for (int i = 0; i < n; i++) {
                View v = views[i];
                if (translationX != null) v.setTranslationX(from[i][0] + (translationX - from[i][0]) * f);
                if (translationY != null) v.setTranslationY(from[i][1] + (translationY - from[i][1]) * f);
                if (alpha != null) v.setAlpha(from[i][2] + (alpha - from[i][2]) * f);
                if (backgroundColor != null) v.setBackgroundColor((Integer) argb.evaluate(f, fromColor[i], backgroundColor));
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp != null && (width != null || height != null)) {
                    if (width != null) lp.width = (int) (from[i][3] + (width - from[i][3]) * f);
                    if (height != null) lp.height = (int) (from[i][4] + (height - from[i][4]) * f);
                    v.setLayoutParams(lp);
                }
            }
        });
        for (ValueAnimator.AnimatorUpdateListener l : updateListeners) animator.addUpdateListener(l);
        for (Animator.AnimatorListener l : listeners) animator.addListener(l);
        animator.start();
    }
}
