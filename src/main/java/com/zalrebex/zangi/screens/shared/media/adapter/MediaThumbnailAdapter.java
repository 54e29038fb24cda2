/*
 * Feeds a RecyclerView from a copied message list and builds each cell in code as a square
 * FrameLayout. Each cell holds a centre-cropped thumbnail and a centred play icon. Binding loads
 * the thumbnail by message id through MessageThumbnailLoader, shows the play icon only for video
 * messages, and tints and dims cells whose message is in selectedMessages. Clicks and long clicks
 * report the bound position to ItemClickListener, and getItem turns that position back into a
 * message. applyGalleryResult drops deleted ids from both lists.
 */
package com.zalrebex.zangi.screens.shared.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.interfaces.ItemClickListener;
import com.zalrebex.zangi.screens.utils.MessageThumbnailLoader;
import com.zalrebex.zangi.utils.UiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The grid of a chat's shared pictures and videos: square thumbnails, videos marked with a play
 * sign, selected ones tinted. Taps go to the listener with the cell's position.
 */
public class MediaThumbnailAdapter extends RecyclerView.Adapter<MediaThumbnailAdapter.ThumbnailHolder> {

    /**
     * Cells per row; each cell's side is the first screen size value divided by this.
     */
    private static final int COLUMNS = 4;

    /**
     * The activity the grid is shown in; held weakly so the adapter does not keep it alive.
     */
    public WeakReference<Activity> activityRef;

    private final Context context;
    private final ItemClickListener listener;
    private final MessageThumbnailLoader thumbnailLoader;
    private List<ZangiMessage> messages = new ArrayList<>();
    /**
     * Held by reference, not copied; see setSelectedMessages.
     */
    private List<ZangiMessage> selectedMessages = new ArrayList<>();

    public MediaThumbnailAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.thumbnailLoader = new MessageThumbnailLoader(context);
    }

    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final ImageView playIcon;

        ThumbnailHolder(FrameLayout cell, ImageView thumbnail, ImageView playIcon) {
            super(cell);
            this.thumbnail = thumbnail;
            this.playIcon = playIcon;
        }
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // For example, a first value of 1080 px gives square cells of 270 px.
        int size = UiHelper.getScreenSize()[0] / COLUMNS;
        FrameLayout cell = new FrameLayout(context);
        cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        int gap = UiHelper.dpToPxInt(1);
        // 1dp of padding on every side leaves a 2dp gap between neighbouring thumbnails.
        cell.setPadding(gap, gap, gap, gap);
        ImageView thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(thumbnail, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView playIcon = new ImageView(context);
        playIcon.setImageResource(android.R.drawable.ic_media_play);
        cell.addView(playIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        return new ThumbnailHolder(cell, thumbnail, playIcon);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        ZangiMessage message = messages.get(position);
        thumbnailLoader.loadImage(message.getMsgId(), holder.thumbnail, R.drawable.def_imade_tumb);
        // Set on every bind, so a recycled cell never keeps the play icon of an earlier video.
        holder.playIcon.setVisibility(message.getMessageType() == MessageType.video ? View.VISIBLE : View.GONE);
        // Selection is checked with contains, so it depends on ZangiMessage's equals.
        holder.itemView.setBackgroundColor(selectedMessages.contains(message)
                ? ContextCompat.getColor(context, R.color.shared_media_selected_background_color)
                : ContextCompat.getColor(context, R.color.color_white));
        holder.thumbnail.setAlpha(selectedMessages.contains(message) ? 0.6f : 1f);
        // The position is captured at bind time and is turned back into a message through getItem.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, position));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(v, position);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public ZangiMessage getItem(int position) {
        return messages.get(position);
    }

    public void setMessages(List<ZangiMessage> messages) {
        // Copies the given list, or uses an empty one for null; the grid redraws only after a
        // notify call.
        this.messages = messages != null ? new ArrayList<>(messages) : new ArrayList<>();
    }

    /**
     * Linear scan by message id. Returns -1 when nothing matches.
     */
    public int indexOfMessage(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    public List<ZangiMessage> getSelectedMessages() {
        // Returns the live list, so a caller's changes show on the next bind.
        return selectedMessages;
    }

    public void setSelectedMessages(List<ZangiMessage> selectedMessages) {
        // Keeps the caller's list itself, so the adapter and the caller share one selection.
        this.selectedMessages = selectedMessages;
    }

    /**
     * Drops the messages the media browser deleted (by id) and redraws the grid.
     */
    public void applyGalleryResult(List<String> deletedMessageIds) {
        // Null or empty input returns early without a redraw.
        if (deletedMessageIds == null || deletedMessageIds.isEmpty()) {
            return;
        }
        for (String id : deletedMessageIds) {
            int position = indexOfMessage(id);
            if (position >= 0) {
                // For example, messages [a, b, c] and the id of b give position 1. The list
                // becomes [a, c], and b also leaves the selection. A repeated id then finds -1 and
                // is skipped.
                selectedMessages.remove(messages.remove(position));
            }
        }
        // Redraws the whole grid, since several positions may have shifted.
        notifyDataSetChanged();
    }
}
