/*
 * Holds the views of one contact row for a RecyclerView adapter, looked up once by id so binding
 * code can set the name, number, icons and divider directly. It also sets the name's text
 * direction through UiUtils.setTextDirectionRtl.
 */
package com.zalrebex.zangi.screens.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.utils.UiUtils;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    public TextView contactName;
    public TextView number;
    public TextView zangiIcon;
    public ImageView avatarIcon;
    public View divider;

    public ContactViewHolder(View itemView) {
        super(itemView);
        contactName = itemView.findViewById(R.id.contact_name);
        number = itemView.findViewById(R.id.number);
        zangiIcon = itemView.findViewById(R.id.zangi_icon);
        avatarIcon = itemView.findViewById(R.id.avatar_icon);
        divider = (View)itemView.findViewById(R.id.contact_item_divider);
        LinearLayout friendsLayout = itemView.findViewById(R.id.later_layout);

        UiUtils.setTextDirectionRtl(contactName);
    }
}
