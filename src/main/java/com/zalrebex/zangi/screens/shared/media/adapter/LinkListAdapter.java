/*
 * Binds link messages to rows that show a title, a host name and a thumbnail, and reports taps and
 * long presses to an ItemClickListener by position. The thumbnail comes from the first source that
 * is available: a BitmapCache entry keyed by image URL plus message text, a saved JPEG named after
 * the message id, the message's image URL, or else a generated letter tile. A generated tile is
 * written to disk and the message is updated, so later binds load it from the file. Selection is a
 * list the caller supplies or reads back; selected rows get a tinted background.
 */
package com.zalrebex.zangi.screens.shared.media.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.BitmapCache;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.screens.utils.ImageMemoryCache;
import com.zalrebex.zangi.screens.utils.LetterTileDrawer;
import com.zalrebex.zangi.utils.UiHelper;
import com.zalrebex.zangi.interfaces.ItemClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class LinkListAdapter extends RecyclerView.Adapter<LinkListAdapter.LinkViewHolder> {
	private static final String TAG = "LinkListAdapter";

	private List<ZangiMessage> messages = new ArrayList<>();
	private List<ZangiMessage> selectedMessages = new ArrayList<>();
	private Context context;
	private LinkImageLoader imageLoader;
	private ItemClickListener listener;

	/**
	 * Resolved once in the constructor, so a theme change after construction is not picked up.
	 */
	private int normalBackground;
	private int selectedBackground;

	@Override
	public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_link_item, parent, false);
		return new LinkViewHolder(view);
	}

	class LinkViewHolder extends RecyclerView.ViewHolder {
		ImageView thumbnail;
		TextView description;
		TextView domain;

		LinkViewHolder(View view) {
			super(view);

			thumbnail = (ImageView) view.findViewById(R.id.link_simple_drawee_view);
			description = (TextView) view.findViewById(R.id.link_description);
			domain = (TextView) view.findViewById(R.id.link_domain);
		}
	}

	public LinkListAdapter(Context context, ItemClickListener listener) {
		int rounded = UiHelper.dpToPxInt(5);
		this.context = context;
		imageLoader = new LinkImageLoader(context, true);
		this.listener = listener;
		loadColors(context);
	}

	private void loadColors(Context context) {
		// From API 23 on, the theme-aware getColor overload is used; older versions use the
		// overload that takes no theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			selectedBackground = context.getResources().getColor(R.color.shared_media_selected_background_color, context.getTheme());
			normalBackground = context.getResources().getColor(R.color.color_white, context.getTheme());
		} else {
			selectedBackground = context.getResources().getColor(R.color.shared_media_selected_background_color);
			normalBackground = context.getResources().getColor(R.color.color_white);
		}
	}

	@Override
	public void onBindViewHolder(final LinkViewHolder holder, int position) {
		ZangiMessage message = messages.get(position);
		// Each bound message needs at least one link, and only the first is shown.
		MessageLink link = message.getMessageLinks().get(0);
		String description = "";
		String domainName = "";
		// The title is preferred, then the non-empty URI; otherwise the description stays empty,
		// unless extra overrides it below.
		if (link.getTitle() != null) {
			description = link.getTitle();
		} else if (link.getUri() != null && !link.getUri().isEmpty()) {
			description = link.getUri();
		}
		try {
			URI url = new URI(link.getUri());
			domainName = url.getHost();
		} catch (URISyntaxException | NullPointerException e) {
			Logger.debug(TAG, "Ex = " + e.toString());
		}
		holder.description.setText(description);
		holder.domain.setText(domainName);
		String imagePath;
		// The saved thumbnail path is the link image directory plus the message id plus ".jpg".
		// generateTextThumbnail writes to it and later binds read from it.
		imagePath = StoragePaths.instance.getLinkImageDir() + message.getMsgId() + ".jpg";
		Bitmap cachedImage = BitmapCache.INSTANCE.getBitmap(message.getImageUrl() + message.getMsg());

		if (null != cachedImage) {
			holder.thumbnail.setImageBitmap(cachedImage);
		} else if (new File(imagePath).exists()) {
			imageLoader.loadImage(imagePath, holder.thumbnail, 0);
		} else if (null != message.getImageUrl() && !message.getImageUrl().equals("NONE")) {
			holder.thumbnail.setImageURI(Uri.parse(message.getImageUrl()));
		} else {
			generateTextThumbnail(holder, message, imagePath);
		}

		// A non-empty extra other than "NONE" replaces the title chosen above.
		if (null != message.getExtra() && !TextUtils.isEmpty(message.getExtra()) && !message.getExtra().equals("NONE")) {
			String titleText = message.getExtra();
			holder.description.setText(titleText);
		}

		holder.itemView.setOnClickListener(v -> {
			openLink(link, v);
		});
		holder.itemView.setOnClickListener(v -> {
			onItemClick(holder, position, v);
		});
		holder.itemView.setOnLongClickListener(v -> {
			return onItemLongClick(holder, position, v);
		});
		// The background is set on every bind, because recycled views keep the colour of their
		// previous row.
		if (selectedMessages.contains(message)) {
			((View) holder.itemView).setBackgroundColor(selectedBackground);
		} else {
			((View) holder.itemView).setBackgroundColor(normalBackground);
		}
	}

	@Override
	public int getItemCount() {
		return messages.size();
	}

	/**
	 * Decodes the data object as a file path with BitmapFactory.
	 */
	private class LinkImageLoader extends ImageLoader {

		private boolean cacheEnabled = false;

		LinkImageLoader(Context context, boolean useCache) {
			super(context, useCache);
		}

		@Override
		protected Bitmap decodeImage(Object data) {
			return BitmapFactory.decodeFile((String)data);
		}

		/**
		 * Adds to the shared ImageLoader.imageCache only when the bitmap is non-null, the cache
		 * exists and cacheEnabled is set.
		 */
		void cacheBitmap(String url, Bitmap bitmap) {
			if (bitmap != null) {
				ImageMemoryCache cache = ImageLoader.imageCache;
				if (cache != null && cacheEnabled) {
					cache.addBitmap(url, bitmap);
				}
			}
		}

	}

	private void openLink(MessageLink link, View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(link.getUri()));
		context.startActivity(i);
	}

	private void generateTextThumbnail(LinkViewHolder holder, ZangiMessage message, String imagePath) {
		LetterTileDrawer drawer = new LetterTileDrawer(context, true);
		String letter = message.getMsg();
		if (!TextUtils.isEmpty(letter)) {
			letter = message.getMsg().replace("https://www.", "").replace("https://", "").replace("http://www.", "").replace("http://", "");
		}
		Bitmap bitmap = drawer.createLetterBitmap(letter, context.getResources().getColor(R.color.letter_background_color), UiHelper.dpToPxInt(90));
		if (null != bitmap) {
			try {
				File imageDir = new File(StoragePaths.instance.getLinkImageDir());
				if (!imageDir.exists()) {
					imageDir.mkdirs();
				}
				File imageFile = new File(imagePath);
				try (FileOutputStream fos = new FileOutputStream(imageFile)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
					fos.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
				holder.thumbnail.setImageBitmap(bitmap);
				return;
			}
			Uri uri = Uri.fromFile(new File(imagePath));
			message.setMsgInfo("isTailPhoto");
			NotificationHelper.getInstance().getStorageService().updateMessage(message);
			holder.thumbnail.setImageURI(uri);
			imageLoader.cacheBitmap(imagePath, bitmap);
		}
	}

	/**
	 * The position is the one captured when the row was bound.
	 */
	private void onItemClick(LinkViewHolder holder, int position, View v) {
		listener.onItemClick(holder.itemView, position);
	}

	/**
	 * Returning true consumes the long press, so no click follows it.
	 */
	private boolean onItemLongClick(LinkViewHolder holder, int position, View v) {
		listener.onItemLongClick(holder.itemView, position);
		return true;
	}

	public ZangiMessage getItem(int pos) {
		return this.messages.get(pos);
	}


	/**
	 * Linear search by msgId. Returns -1 when no message matches.
	 */
	public int indexOfMessage(String messageId) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).getMsgId().equals(messageId)) {
				return i;
			}
		}
		return -1;
	}


	public void setMessages(List<ZangiMessage> messages) {
		// Null becomes an empty list. Any other list is kept by reference, not copied.
		if (null == messages) {
			this.messages = new ArrayList<>();
		} else {
			this.messages = messages;
		}
	}

	public void setSelectedMessages(List<ZangiMessage> selectedMessages) {
		this.selectedMessages = selectedMessages;
	}

	public List<ZangiMessage> getSelectedMessages() {
		return selectedMessages;
	}
}
