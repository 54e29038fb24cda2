package com.zalrebex.zangi.screens.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds a conversation row; the row view (ConversationListItem) binds itself.
 */
public class ConversationHolder extends RecyclerView.ViewHolder {
    public ConversationHolder(View itemView) {
        super(itemView);
    }
}
