/*
 * Finds the two tab TextViews of the conversation list header once, when the holder is created.
 * The getters hand them out, so each bind reuses them instead of searching the view again.
 */
package com.zalrebex.zangi.screens.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;

/**
 * Holds the two-tab header of the conversation list.
 */
public class ChatTabHeaderHolder extends RecyclerView.ViewHolder {
    private final TextView firstTab;
    private final TextView secondTab;

    public ChatTabHeaderHolder(View itemView) {
        super(itemView);
        firstTab = itemView.findViewById(R.id.first_tab);
        secondTab = itemView.findViewById(R.id.second_tab);
    }

    public TextView getFirstTab() {
        return firstTab;
    }

    public TextView getSecondTab() {
        return secondTab;
    }
}
