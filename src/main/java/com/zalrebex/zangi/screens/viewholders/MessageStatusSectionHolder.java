package com.zalrebex.zangi.screens.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;

/**
 * Holds a section title row of a list (conversation search results, message status info).
 */
public class MessageStatusSectionHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView title;

    public MessageStatusSectionHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.section_title);
        title = titleView;
    }
}
