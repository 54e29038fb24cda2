package com.zalrebex.zangi.screens.viewholders;

import android.view.View;

/**
 * The two-tab header row of the conversation list, with what each tab does when tapped.
 */
public class ChatTabHeaderItem {
    private final View.OnClickListener firstTabListener;
    private final View.OnClickListener secondTabListener;

    public ChatTabHeaderItem(View.OnClickListener firstTabListener, View.OnClickListener secondTabListener) {
        this.firstTabListener = firstTabListener;
        this.secondTabListener = secondTabListener;
    }

    public View.OnClickListener getFirstTabListener() {
        return firstTabListener;
    }

    public View.OnClickListener getSecondTabListener() {
        return secondTabListener;
    }
}
