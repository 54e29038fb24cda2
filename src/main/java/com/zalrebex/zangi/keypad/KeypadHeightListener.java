/*
 * Callback that receives the measured soft keyboard height and the current screen orientation.
 */
package com.zalrebex.zangi.keypad;

public interface KeypadHeightListener {
    void onKeypadHeightChanged(int height, int orientation);
}
