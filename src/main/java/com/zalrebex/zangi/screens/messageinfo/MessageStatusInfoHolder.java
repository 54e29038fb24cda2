/*
 * Holds the three views of one delivery-info row, looked up once in the constructor so that
 * binding a row only sets text or loads an image. The avatar view is handed out whole so the
 * binder can load a picture into it. The name and time are set as plain text through the two
 * setters.
 */
package com.zalrebex.zangi.screens.messageinfo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;

/**
 * A row of a message's delivery info: who received or saw it, with their avatar, and when.
 */
public class MessageStatusInfoHolder extends RecyclerView.ViewHolder {

    private final ImageView avatarImage;
    private final TextView nameView;
    private final TextView timeView;

    public MessageStatusInfoHolder(View itemView) {
        super(itemView);
        avatarImage = itemView.findViewById(R.id.avatar_image);
        nameView = itemView.findViewById(R.id.contact_name);
        timeView = itemView.findViewById(R.id.status_time);
    }

    public ImageView getAvatarImage() {
        return avatarImage;
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setTime(String time) {
        timeView.setText(time);
    }
}
