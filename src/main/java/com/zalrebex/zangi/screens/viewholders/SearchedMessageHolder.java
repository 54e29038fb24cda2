/*
 * Looks up the four views of a search result row once, when the holder is created, and exposes
 * them as final public fields for the adapter to fill.
 */
package com.zalrebex.zangi.screens.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;

/**
 * Holds a message found by the conversation search: chat name, date, text and divider.
 */
public class SearchedMessageHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    /**
     * This is typed as a plain View, not a TextView, so setting a date needs a cast.
     */
    public final View dateView;
    public final TextView messageView;
    public final View dividerView;

    public SearchedMessageHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.display_name);
        dateView = itemView.findViewById(R.id.message_date);
        messageView = itemView.findViewById(R.id.message_text);
        dividerView = itemView.findViewById(R.id.divider_line);
    }
}
