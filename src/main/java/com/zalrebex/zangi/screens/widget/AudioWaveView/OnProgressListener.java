package com.zalrebex.zangi.screens.widget.AudioWaveView;

/**
 * Told how the user moves an AudioWaveView's progress (0 to 100). Screens name the same events
 * differently, so each has a default: onProgressStarted goes on to onStart, a change made by the
 * user to onProgress, and onStopTracking to onStop.
 */
public interface OnProgressListener {

    default void onProgressStarted(float progress) {
        onStart(progress);
    }

    default void onProgressChanged(float progress, boolean fromUser) {
        if (fromUser) {
            onProgress(progress);
        }
    }

    default void onStopTracking(float progress) {
        onStop(progress, true);
    }

    /** The progress reached the end. */
    default void onProgressFinished(float progress) {
    }

    default void onStart(float progress) {
    }

    default void onProgress(float progress) {
    }

    default void onStop(float progress, boolean userAction) {
    }
}
