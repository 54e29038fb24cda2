package com.zalrebex.zangi.extended.circularprogressbar;

/**
 * Told when the bar's progress animation has reached its target. Subclasses override what they
 * need; the base does nothing.
 */
public abstract class ProgressAnimationListener {
    public void onAnimationFinished(float progress) {
    }
}
