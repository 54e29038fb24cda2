package com.zalrebex.zangi.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets up the keys of the dial pad. Each key carries its number as tag, which the click listener
 * reads, and shows its digit above its letters.
 */
public final class KeypadBuilder {

    private KeypadBuilder() {
    }

    public static void setupKey(View root, int viewId, String digit, String letters, int tag, View.OnClickListener listener) {
        View key = setupButton(root, viewId, tag, listener);
        if (key instanceof TextView) {
            ((TextView) key).setText(letters.isEmpty() ? digit : digit + "\n" + letters);
        } else if (key instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) key;
            int shown = 0;
            for (int i = 0; i < group.getChildCount() && shown < 2; i++) {
                if (group.getChildAt(i) instanceof TextView) {
                    ((TextView) group.getChildAt(i)).setText(shown == 0 ? digit : letters);
                    shown++;
                }
            }
        }
    }

    public static View setupButton(View root, int viewId, int tag, View.OnClickListener listener) {
        View button = root.findViewById(viewId);
        if (button != null) {
            button.setTag(tag);
            button.setOnClickListener(listener);
        }
        return button;
    }
}
