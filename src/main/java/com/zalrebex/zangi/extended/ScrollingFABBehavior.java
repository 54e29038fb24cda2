package com.zalrebex.zangi.extended;

import android.view.View;

/**
 * Moves the floating action button with the list scroll: the offset is how far it is pushed down
 * out of sight. A negative offset puts it back at rest.
 */
public class ScrollingFABBehavior {

    public static void setScrollOffset(View fab, int offset) {
        if (fab == null) return;
        fab.animate().cancel();
        fab.setTranslationY(offset < 0 ? 0 : offset);
    }
}
