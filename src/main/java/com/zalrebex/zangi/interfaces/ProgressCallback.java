package com.zalrebex.zangi.interfaces;

/**
 * Told when a long task such as the account reset begins. A screen may take it as onDone, the
 * last thing it does before the task takes over.
 */
public interface ProgressCallback {

    default void onStart() {
        onDone();
    }

    default void onDone() {
    }
}
