/*
 * Grid adapter whose cells are ShareDocumentItem views built in code and filled from each message,
 * with the compact flag passed through to each view. setMessages removes voice messages, so
 * positions index the filtered list. Taps and long presses go to an ItemClickListener by position,
 * and messages in the caller-supplied selected list get a tinted background.
 */
package com.zalrebex.zangi.screens.shared.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.shared.media.ShareDocumentItem;
import com.zalrebex.zangi.interfaces.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaViewHolder> {


	/**
	 * Stays null until setMessages is called; getItemCount reports 0 until then.
	 */
	private List<ZangiMessage> messages;
	private int normalBackground;
	private int selectedBackground;
	private Activity activity;
	private ItemClickListener listener;
	private boolean compact;

	private List<ZangiMessage> selectedMessages = new ArrayList<>();

	public MediaGridAdapter(Activity activity, ItemClickListener listener, boolean compact) {
		this.activity = activity;
		loadColors(activity);
		this.listener = listener;
		this.compact = compact;
	}

	private void loadColors(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			selectedBackground = context.getResources().getColor(R.color.shared_media_selected_background_color, context.getTheme());
			normalBackground = context.getResources().getColor(R.color.color_white, context.getTheme());
		} else {
			selectedBackground = context.getResources().getColor(R.color.shared_media_selected_background_color);
			normalBackground = context.getResources().getColor(R.color.color_white);
		}
	}

	@Override
	public MediaViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		// The cell view is created directly rather than inflated, so parent is not used.
		final ShareDocumentItem v = new ShareDocumentItem(activity, compact);
		MediaViewHolder vh = new MediaViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(final MediaViewHolder holder, int position) {
		final ZangiMessage message = messages.get(position);
		((ShareDocumentItem)holder.itemView).configureItem(message);
		holder.itemView.setOnClickListener(v -> {
			onItemClick(holder, position, v);
		});
		holder.itemView.setOnLongClickListener(v -> {
			return onItemLongClick(holder, position, v);
		});
		// Set on every bind, because recycled cells keep the background of their previous item.
		if (selectedMessages.contains(message)) {
			((View) holder.itemView).setBackgroundColor(selectedBackground);
		} else {
			((View) holder.itemView).setBackgroundColor(normalBackground);
		}
	}

	@Override
	public int getItemCount() {
		return messages == null ? 0 : messages.size();
	}

	private void onItemClick(MediaViewHolder holder, int position, View v) {
		listener.onItemClick(holder.itemView, position);
	}

	/**
	 * Returning true consumes the long press, so no click follows it.
	 */
	private boolean onItemLongClick(MediaViewHolder holder, int position, View v) {
		listener.onItemLongClick(holder.itemView, position);
		return true;
	}

	class MediaViewHolder extends RecyclerView.ViewHolder {
		ImageView thumbnail;

		MediaViewHolder(ShareDocumentItem view) {
			super(view);
			thumbnail = view.imageView;
			TextView displayName = view.displayName;
			TextView textSize = view.textSize;
			TextView tvDate = view.tvDate;
			TextView fileType = view.fileType;
			TextView fileTime = view.fileTime;
		}
	}

	/**
	 * Keeps the original order and drops only voice messages.
	 */
	private List<ZangiMessage> filterVoiceMessages(List<ZangiMessage> sharedList) {
		int size = sharedList.size();
		ZangiMessage[] tempSharedList = new ZangiMessage[size];
		sharedList.toArray(tempSharedList);
		List<ZangiMessage> resList = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			ZangiMessage tempMsg = tempSharedList[i];
			if (tempMsg.getMessageType() == MessageType.voice) {
				continue;
			}
			resList.add(tempMsg);
		}
		return resList;
	}

	public ZangiMessage getItem(int pos) {
		return this.messages.get(pos);
	}

	public int indexOfMessage(String messageId) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).getMsgId().equals(messageId)) {
				return i;
			}
		}
		return -1;
	}

	public void setMessages(List<ZangiMessage> messages) {
		// For example, [image, voice, file] is stored as [image, file], so position 1 is the file.
		this.messages = filterVoiceMessages(messages);
	}

	public void setSelectedMessages(List<ZangiMessage> selectedMessages) {
		this.selectedMessages = selectedMessages;
	}

	public List<ZangiMessage> getSelectedMessages() {
		return selectedMessages;
	}
}
