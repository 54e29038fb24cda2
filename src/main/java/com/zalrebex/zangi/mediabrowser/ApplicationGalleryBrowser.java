/*
 * Shows one conversation's media messages full-screen in a swipeable pager, with a toolbar naming
 * the sender and date and a bottom bar for deleting, saving and forwarding. onCreate loads the
 * conversation's messages, optionally reverses them, appends the messages that each one references
 * by id, and opens the pager on the requested message. Page scrolls, download notifications and
 * broadcasts all feed chechFileState, which redraws the bottom bar from the shared isDownloaded,
 * isPaid and isSensitiveChannel flags. Deleted message ids are gathered in deletedMsgIds and
 * returned as the activity result when the user goes back.
 */
package com.zalrebex.zangi.mediabrowser;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.giphy.GifItem;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.ChannelAccessType;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ConversationsCache;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.mediabrowser.fullscreen.FullscreenMediaAdapter;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.MessageForwardFragment;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.FastDateUtils;
import com.zalrebex.zangi.utils.TimeUtils;
import com.zalrebex.zangi.utils.DataStorageDialog;
import com.zalrebex.zangi.utils.UiHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

/**
 * Acts as the bottom bar's delegate for left, right and title clicks, as the share icon's click
 * listener, and as the adapter's listener for hiding and showing the action icons.
 */
public class ApplicationGalleryBrowser extends AppModeNotifierActivity implements BottomBar.Delegate, View.OnClickListener, FullscreenMediaAdapter.IconsVisibilityListener {

	public static final String BUNDLE_MSG_JID = "message_jid";
	public static final String BUNDLE_MSG_ID = "message_id";
	/**
	 * onCreate reads the literal "reverse_order", which has the same value as this key.
	 */
	public static final String isReverse_Order_Sort_Flag = "reverse_order";
	/**
	 * Set in onCreate and cleared in onDestroy, so it refers to the live screen only between those
	 * calls.
	 */
	public static ApplicationGalleryBrowser sInstance = null;
	/**
	 * Static, so each onCreate overwrites it with the flag from its own launch intent.
	 */
	public static boolean isReverseOrderSort = false;
	
	/**
	 * Holds the pager's messages in display order. updateImageReceiver replaces entries in it by
	 * position.
	 */
	private List<ZangiMessage> zangiFiles;
	private ViewPager viewPager;
	private FullscreenMediaAdapter adapter;
	private ImageView imgShare;
	private String jid;
	private Menu menu;
	private BottomBar bottomBar;

	/**
	 * Must be set before removeMessageForDelete runs, because that method reads its id without a
	 * null check.
	 */
	private ZangiMessage messageForDelete = null;
	/**
	 * Collects the id of every message the delete button was pressed on; onBackPressed returns it
	 * under "result".
	 */
	private List<String> deletedMsgIds = new ArrayList<>();
	private static final String TAG = ApplicationGalleryBrowser.class.getCanonicalName();
	/**
	 * Changed by download notifications for the page currently shown, and reset when another page
	 * is selected.
	 */
	private boolean isDownloaded = true;
	/**
	 * Both flags are set once in onCreate from the conversation's channel settings and stay false
	 * for non-channel conversations.
	 */
	private boolean isPaid = false;
	private boolean isSensitiveChannel = false;

	/**
	 * When a replace broadcast arrives, it takes the id from "msgId", falling back to "msgId2". It
	 * reloads that message from storage and puts it in place of every list entry whose id matches
	 * either the reloaded message's rel or its own id.
	 */
	private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msgId = intent.getStringExtra("msgId");
			if (msgId == null) {
				msgId = intent.getStringExtra("msgId2");
			}
			Logger.info(TAG, "update received");
			if (msgId != null) {
				ZangiMessage updatedMessage = getStorageService().getMessage(msgId);
				String rel = updatedMessage.getRel();
				for (ZangiMessage message : zangiFiles) {
					String msgToCheckId = message.getMsgId();
					if (msgToCheckId.equals(rel) || msgToCheckId.equals(updatedMessage.getMsgId())) {
						int position = zangiFiles.indexOf(message);
						// set replaces an element without changing the list's size, so the list
						// can be updated inside the for-each loop without a structural change.
						zangiFiles.set(position, updatedMessage);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Takes transfer ids delivered by broadcast. They go through the same createTransferId path as
	 * the CREATE_TRANSFER_ID notification.
	 */
	private BroadcastReceiver trasferIdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			createTransferId(intent);
		}
	};

	private boolean canDeleteEverywhere(ZangiMessage message) {
		return TimeUtils.isDeletableEverywhere(message.getTime());
	}

	/**
	 * Redraws the bottom bar for one message in three cases. A transfer that failed on low data
	 * usage, or a download still running, shows only the delete icon. A gif already stored as a
	 * Giphy, or a non-gif that isFileNotSaved does not flag, shows a dimmed "saved" title.
	 * Anything else shows a white "save" title, and its delete icon is hidden for a valid gif.
	 */
	private void chechFileState(ZangiMessage message) {
		if (message == null) {
			return;
		}
		// A non-null result means this gif's remote path is already recorded in the Giphy table,
		// which puts it in the "saved" branch.
		Giphy giphy = NotificationHelper.getInstance().getDBService().getGiphy(message.getFileRemotePath());
		if (message.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage || !isDownloaded) {
			bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
			bottomBar.showLeftItem();
			bottomBar.hideTitle();
		} else if (giphy != null || (!message.isGif() && !isFileNotSaved(message))){
			bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
			bottomBar.setTitle(getResources().getString(R.string.saved));
			bottomBar.showLeftItem();
			if (!isPaid) {
				bottomBar.showTitle();
			} else {
				bottomBar.hideTitle();
			}
			bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white_trans_40));
		} else {
			bottomBar.setTitle(getResources().getString(R.string.save));
			bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white));
			if (!isPaid) {
				bottomBar.showTitle();
			} else {
				bottomBar.hideTitle();
			}
			if (message.isValidGif()) {
				bottomBar.hideLeftItem();
			} else {
				bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
				bottomBar.showLeftItem();
			}
		}
		// These overrides run last so they win over any showTitle or right item set above. Paid
		// channels lose both forward and save, and sensitive channels lose forward.
		if (isPaid) {
			bottomBar.hideRightItem();
			bottomBar.hideTitle();
		}
		if (isSensitiveChannel) {
			bottomBar.hideRightItem();
		}
	}

	/**
	 * The bar is 48dp high and pinned to the bottom of the main layout. onCreate must build it
	 * before the adapter, which receives it. The forward icon is set only outside sensitive
	 * channels.
	 */
	private void createBottomToolBar() {
		bottomBar = new BottomBar(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPxInt(48));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar.setLayoutParams(layoutParams);
		if (!isSensitiveChannel) {
			bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
		}
		bottomBar.setDelegate(this);
		RelativeLayout mainLayout = findViewById(R.id.gallery_main_layout);
		mainLayout.addView(bottomBar);
	}

	/**
	 * "trId" defaults to 0 when absent, and only positive ids are bound to the adapter's progress
	 * for the message. A broadcast without the extra is therefore ignored.
	 */
	private void createTransferId(Intent intent) {
		String msgId = intent.getStringExtra("msgId");
		int transferId = intent.getIntExtra("trId", 0);
		if (transferId > 0) {
			adapter.bindTransferProgress(msgId, transferId);
		}
	}

	/**
	 * Takes the message out of the pager first. It then asks the messaging service to delete it
	 * everywhere as a one-element list.
	 */
	private void confirmDeleteEverywhere(ZangiMessage message, DialogInterface dialog, int which) {
		removeMessageForDelete();
		ArrayList<ZangiMessage> list = new ArrayList<>();
		list.add(message);
		NotificationHelper.getInstance().getMessagingService().deleteMessagesEverywhere(list);
	}

	/**
	 * Builds the confirmation dialog for deleting everywhere: cancel does nothing and delete calls
	 * confirmDeleteEverywhere. The window is resized to the helper's width after show(), and the
	 * dialog is registered as the current dialog so dismissCurrentDialog can close it.
	 */
	private void deleteEverywhere(ZangiMessage message) {
		AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(this);
		builder.setTitle(getApplicationContext().getResources().getString(R.string.delete_message_everywhere));
		builder.setMessage(getApplicationContext().getResources().getString(R.string.delete_every_where_message));
		builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel).toUpperCase(), (dialog, which) -> {
		});
		builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.delete).toUpperCase(), (dialog, which) -> confirmDeleteEverywhere(message, dialog, which));
		AlertDialog dialog = builder.create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		AlertDialogHelper.setCurrentDialog(dialog);
	}

	/**
	 * Queues the message on the open conversation screen as a pending message. When no
	 * conversation screen is referenced, or the reference has been cleared, nothing is queued
	 * here.
	 */
	private void deleteMessage(ZangiMessage message) {
		if (ZangiConversationManager.INSTANCE.getConversationScreenRef() != null && ZangiConversationManager.INSTANCE.getConversationScreenRef().get() != null) {
			((SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get()).addPendingMessage(message);
		}
	}

	/**
	 * Observer for the delete invitation. It removes the pending page only when the intent's flag
	 * is true and a message is awaiting deletion.
	 */
	private Unit onImageDeleteInvite(Object obj) {
		if (((Intent) obj).getBooleanExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", false) && messageForDelete != null) {
			removeMessageForDelete();
		}
		return Unit.INSTANCE;
	}

	private Unit onTransferIdCreated(Object obj) {
		createTransferId((Intent) obj);
		return Unit.INSTANCE;
	}

	/**
	 * True when the message failed or is a valid file and its path lies inside the app's private
	 * directory. For example, a valid image at a path under the private dir returns true, so the
	 * bar offers "save". The same image with a null path returns false.
	 */
	private boolean isFileNotSaved(ZangiMessage message) {
		return (message.isMessageTransferStatusFaild() || message.isValidFile()) && message.getFilePath() != null && message.getFilePath().contains(StoragePaths.INSTANCE.getPrivateDirPath());
	}

	/**
	 * Reacts only when the progress is for the page shown now. Clearing isDownloaded makes
	 * chechFileState show the delete-only bar until the download completes or another page is
	 * selected.
	 */
	private Unit onFileDownloadProgress(Object obj) {
		if (obj != null) {
			ZangiMessage message = (ZangiMessage) obj;
			if (message.getMsgId().equals(adapter.getMessageAt(viewPager.getCurrentItem()).getMsgId())) {
				isDownloaded = false;
				chechFileState(message);
			}
		}
		return Unit.INSTANCE;
	}

	/**
	 * Restores isDownloaded for the shown page, so chechFileState can return to the save or saved
	 * layout.
	 */
	private Unit onFileDownloadComplete(Object obj) {
		if (obj != null) {
			ZangiMessage message = (ZangiMessage) obj;
			if (message.getMsgId().equals(adapter.getMessageAt(viewPager.getCurrentItem()).getMsgId())) {
				isDownloaded = true;
				chechFileState(message);
			}
		}
		return Unit.INSTANCE;
	}

	/**
	 * Every observer is registered with this activity as owner, which lets onDestroy remove them
	 * all with one removeObserver call.
	 */
	private void registerNotificationCenter() {
		NotificationCenter notificationCenter = NotificationCenter.INSTANCE;
		notificationCenter.addObserver(this, NotificationCenter.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, (Object obj) -> onImageDeleteInvite(obj));
		notificationCenter.addObserver(this, NotificationCenter.NotificationId.CREATE_TRANSFER_ID, (Object obj) -> onTransferIdCreated(obj));
		notificationCenter.addObserver(this, NotificationCenter.NotificationId.FILE_DOWNLOADED_INPROGRESS, (Object obj) -> onFileDownloadProgress(obj));
		notificationCenter.addObserver(this, NotificationCenter.NotificationId.FILE_DOWNLOAD_COMPLETE, (Object obj) -> onFileDownloadComplete(obj));
	}

	/**
	 * Fills the toolbar's name and date and also assigns imgShare, which onCreate later gives a
	 * click listener. For a channel it uses the channel name, and otherwise the sender's contact
	 * name. Failing that, it uses the account's identity email for the user's own messages, then a
	 * non-empty trimmed profile display name, then a non-empty conversation name, then "+" plus
	 * the sender. For example, a sender "12345" with no contact, profile or named conversation
	 * shows "+12345".
	 */
	@SuppressLint("ResourceAsColor")
	private void setContactInfoInToolbar(ZangiMessage message) {
		if (message == null) {
			return;
		}
		String contactName = null;
		TextView contactNameView = (TextView)findViewById(R.id.tv_name_toolbar);
		TextView contactDateView = (TextView)findViewById(R.id.tv_date_toolbar);
		imgShare = (ImageView) findViewById(R.id.img_share);
		ZangiMessage msg = message;
		String from = msg.getFrom();
		Contact contact = null;
		ContactNumber contactNumber = ZangiEngine.getInstance().getContactService().getContactNumber(from, null);
		if (contactNumber != null) {
			contact = contactNumber.getFirstContact();
		}
		Conversation conversation = ConversationsCache.INSTANCE.getConversationByJid(jid);
		if (conversation != null && conversation.isChannel()) {
			contactName = conversation.getName();
		} else if (contact == null) {
			Profile profile = ProfileService.getInstance().findProfile(from);
			if (from != null && from.equals(UserAccount.INSTANCE.getUsername())) {
				contactName = UserAccount.INSTANCE.getIdentityEmail();
			} else if (profile == null) {
				if (conversation != null && !conversation.getName().isEmpty()) {
					contactName = conversation.getName();
				} else {
					contactName = "+" + from;
				}
			} else {
				contactName = profile.getDisplayName();
				if (contactName.isEmpty()) {
					if (conversation != null && !conversation.getName().isEmpty()) {
						contactName = conversation.getName();
					} else {
						contactName = "+" + from;
					}
				}
				contactName = contactName.trim();
			}
		} else {
			contactName = contact.getName();
		}
		// The time is formatted with the app's current date pattern, and a new formatter is
		// created on each call.
		Date date = new Date(message.getTime());
		SimpleDateFormat dateFormat = new SimpleDateFormat(FastDateUtils.INSTANCE.getDatePattern());
		contactDateView.setText(dateFormat.format(date));
		contactNameView.setText(contactName);
	}

	/**
	 * Offers "delete for me" or "delete everywhere" and tells them apart by comparing the selected
	 * text with the two string resources. "For me" removes the page and queues the deletion.
	 * "Everywhere" closes this dialog and opens the confirmation from deleteEverywhere.
	 */
	private void showSuggestionDeleteMessage(final ZangiMessage message) {
		AlertDialogHelper.showTypedDialog(this, new Object(), DataStorageDialog.AlertType.DELETE_MESSAGE, new DataStorageDialog.DialogDelegate() {

			@Override public void onTextSelected(String cmd) {
				if (getApplicationContext().getString(R.string.delete_for_me).equals(cmd)) {
					removeMessageForDelete();
					deleteMessage(message);
					AlertDialogHelper.dismissCurrentDialog();
				} else if (getApplicationContext().getString(R.string.delete_message_everywhere).equals(cmd)) {
					AlertDialogHelper.dismissCurrentDialog();
					deleteEverywhere(message);
				}
			}

			@Override public void onListSelected(List<String> selecteditems) {
			}

			@Override public void onIndexSelected(int index) {
			}
		});
	}

	/**
	 * Drops the holder by id and the message from the adapter. When no holders remain, it leaves
	 * through onBackPressed, which then adds IS_LAST_MESSAGE to the result.
	 */
	private void removeMessageForDelete() {
		adapter.getHolders().remove(messageForDelete.getMsgId());
		adapter.getMessages().remove(messageForDelete);
		if (adapter.getHolders().size() == 0) {
			ApplicationGalleryBrowser.this.onBackPressed();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The two-way choice is offered only for the user's own message, still within the
	 * delete-everywhere time window, in a conversation that is not personal. Every other case
	 * removes the page and queues a local deletion at once.
	 */
	public void deleteSelectedMessage(ZangiMessage message) {
		String identity = AppUtils.getIdentityDisplayName();
		if (message.getFrom() != null && message.getFrom().equals(identity) && canDeleteEverywhere(message) && !ZangiConversationManager.INSTANCE.getCurrentConversation().isPersonal()) {
			showSuggestionDeleteMessage(message);
		} else {
			removeMessageForDelete();
			deleteMessage(message);
		}
	}

	/**
	 * Passes the message and the title string's resource id to the forward screen, which opens
	 * with animation.
	 */
	public void forwardMessageFromPhotoBrowser(ZangiMessage message) {
		Intent intent = new Intent();
		intent.putExtra(AppConstants.forwardMessageObjectKey, message);
		intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
		getScreenService().openActivityAnimated(MessageForwardFragment.class, intent, null, false);
	}

	/**
	 * setResult must come before super.onBackPressed so the deleted ids reach the caller when the
	 * activity finishes.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("result", (ArrayList)this.deletedMsgIds);
		if (adapter.getHolders().size() == 0) {
			intent.putExtra("IS_LAST_MESSAGE", true);
		}
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Registered only on the share icon in onCreate, so a click always shares the current
		// page.
		shareFromPhotoBrowser(adapter.getMessageAt(viewPager.getCurrentItem()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_application_gallery_browser);
		sInstance = this;
		// From Lollipop on, the toolbar's separate shadow view is hidden when the layout has one.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			View shadow = findViewById(R.id.toolbar_shadow);
			if (shadow != null) {
				shadow.setVisibility(View.GONE);
			}
		}
		registerNotificationCenter();
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setShowHideAnimationEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("");
		jid = getIntent().getStringExtra(BUNDLE_MSG_JID);
		String selectedMessageId = getIntent().getStringExtra(BUNDLE_MSG_ID);
		// Loads every message of the conversation named by the intent's jid. Selection and the
		// toolbar both depend on this list order.
		zangiFiles = NotificationHelper.getInstance().getDBService().getMessagesForConversation(jid, false);
		isReverseOrderSort = getIntent().getBooleanExtra("reverse_order",false);
		if (isReverseOrderSort) {
			Collections.reverse(zangiFiles);
		}

		// A channel conversation decides the paid and sensitive flags used by chechFileState,
		// setIconsVisibility and createBottomToolBar. The channel check is needed because
		// getZangiGroup is read only for channels.
		Conversation conversation = ConversationsCache.INSTANCE.getConversationByJid(jid);
		if (conversation != null && conversation.isChannel()) {
			isPaid = conversation.getZangiGroup().getChannel().getChannelAccessType() == ChannelAccessType.PAID;
			isSensitiveChannel = conversation.isSensitiveChannel();
		}

		// Messages that reference other messages by id have those messages loaded and appended
		// after the reversal, with missing ids skipped. For example, [A with ids x,y, B] becomes
		// [A, B, x, y].
		List<ZangiMessage> list = new ArrayList <>();
		if (zangiFiles != null) {
			for (int i = 0; i < zangiFiles.size(); i++) {
				if (zangiFiles.get(i).getMessagesIdsList() != null && !zangiFiles.get(i).getMessagesIdsList().isEmpty()) {
					for (int j = 0; j < zangiFiles.get(i).getMessagesIdsList().size(); j++) {
						ZangiMessage item = NotificationHelper.getInstance().getDBService().getMessageById(zangiFiles.get(i).getMessagesIdsList().get(j));
						if (item != null){
							list.add(item);
						}
					}
				}
			}
		}
		if (!list.isEmpty()){
			zangiFiles.addAll(list);
		}
		// Picks the first message whose id equals the requested one, and falls back to the first
		// page when none matches.
		int selectedMessageIndex = 0;
		for (int i = 0; i < zangiFiles.size(); i++) {
			if (zangiFiles.get(i).getMsgId().equals(selectedMessageId)) {
				selectedMessageIndex = i;
				break;
			}
		}
		viewPager = (ViewPager) findViewById(R.id.pager);
		createBottomToolBar();
		adapter = new FullscreenMediaAdapter(this, zangiFiles, viewPager, getSupportActionBar(), bottomBar);
		viewPager.setAdapter(adapter);
		adapter.iconsVisibilityListener = this;
		// Read before setCurrentItem moves the pager, so it is the page at the pager's starting
		// position.
		ZangiMessage initMessage = adapter.getMessageAt(viewPager.getCurrentItem());
		setContactInfoInToolbar(initMessage);
		viewPager.setOffscreenPageLimit(0);
		viewPager.setDrawingCacheEnabled(false);

		// The refresh work runs in onPageScrolled on every scroll callback. It uses the pager's
		// current item for the toolbar and bottom bar, and the scrolled position for the adapter.
		// onPageSelected only resets the download flag.
		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());
				setContactInfoInToolbar(message);
				chechFileState(message);
				adapter.onPageSelected(position);
			}

			public void onPageSelected(int position) {
				// Keeps a download running on the previous page from leaving the new page with the
				// delete-only bar. A later progress notification for the new page clears it again.
				isDownloaded = true;
			}

			public void onPageScrollStateChanged(int state) {
			}

		};
		viewPager.addOnPageChangeListener(listener);
		viewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewrr) {
			}
		});

		viewPager.setCurrentItem(selectedMessageIndex);
		// Decoding picks a path by message type. Thumbnail types use the thumb path. Images and
		// videos use the full file unless the message is still sending or the file is missing, in
		// which case they use the thumb. Any exception is logged and a null bitmap is returned.
		ImageLoader imageLoader = new ImageLoader(getBaseContext(), false, true) {

			@Override
			protected Bitmap decodeImage(Object key) {
				Bitmap bmp = null;
				String path = "";
				try {
					final ZangiMessage message = (ZangiMessage) key;
					switch (message.getMessageType()) {
					case thumb_image:
					case thumb_video:
						Logger.info(ApplicationGalleryBrowser.TAG, "is thumb");
						path = message.getThumbPath();
						break;
					case image:
					case video:
						Logger.info(ApplicationGalleryBrowser.TAG, "is file");
						if (!message.isInSendingProcess()) {
							path = message.getFilePath();
							File pathFile = new File(path);
							if (!pathFile.exists()) {
								path = message.getThumbPath();
							}
						} else {
							path = message.getThumbPath();
						}
						break;
					}
					Logger.info("====p ", "path: " + path);
					bmp = FileUtils.decodeBitmap(path, 0);
				} catch (Exception e) {
					Logger.errorWithThrowable(ApplicationGalleryBrowser.TAG, e.getMessage(), e);
				}
				return bmp;
			}
		};
		// imgShare was assigned by setContactInfoInToolbar above.
		imgShare.setOnClickListener(this);
		adapter.setImageLoader(imageLoader);
		// Both receivers stay registered until onDestroy unregisters them.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalrebex.elloapp.XMPP_MESSAGES_REPLACE");
		registerReceiver(updateImageReceiver, intentFilter);
		IntentFilter intentFilterTransferId = new IntentFilter();
		intentFilterTransferId.addAction("com.zalrebex.elloapp.TRANSFER_ID_CREATED_RECEIVER");
		registerReceiver(trasferIdReceiver, intentFilterTransferId);
		// Draws the bottom bar for the starting page once the adapter and flags are ready.
		chechFileState(initMessage);
	}

	/**
	 * Keeps the menu so setIconsVisibility can toggle its group later. It also hides the group at
	 * once when the share icon was already hidden before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gallery_tool_bar, menu);
		this.menu = menu;
		if (imgShare != null && imgShare.getVisibility() == View.GONE) {
			menu.setGroupVisible(R.id.main_menu_group, false);
		}
		return true;
	}

	/**
	 * Undoes onCreate's registrations: the static instance, the notification observers and both
	 * broadcast receivers.
	 */
	@Override
	protected void onDestroy() {
		sInstance = null;
		super.onDestroy();
		NotificationCenter.INSTANCE.removeObserver(this);
		unregisterReceiver(updateImageReceiver);
		unregisterReceiver(trasferIdReceiver);
	}

	/**
	 * Needs an animation from the adapter before anything else, so with none, no type of message
	 * is deleted. The id is recorded for the result before deleting. A gif is deleted through the
	 * messaging service and the bar is redrawn. Other media go through deleteSelectedMessage, but
	 * only when a conversation activity is referenced.
	 */
	@Override
	public void onLeftItemClick() {
		GifItem animation = adapter.buildMediaAnimation();
		if (animation == null) {
			return;
		}
		ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());
		deletedMsgIds.add(message.getMsgId());
		if (message.isGif() && animation != null) {
			Logger.warn("GIPHY ", "ApplicationGalleryBrowser click ->  delete_gif");
			NotificationHelper.getInstance().getMessagingService().deleteGif(animation);
			chechFileState(message);
		} else if (ZangiConversationManager.INSTANCE.getActivityRef() != null) {
				messageForDelete = message;
				deleteSelectedMessage(message);
				ZangiConversationManager.INSTANCE.setSearchActive(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home leaves with the result, forward and share act on the current page, and the item is
		// always passed on to the superclass as well.
		switch (item.getItemId()) {
		case android.R.id.home: {
			onBackPressed();
			break;
			}
		case R.id.forward_button: {
			forwardMessageFromPhotoBrowser(adapter.getMessageAt(viewPager.getCurrentItem()));
			break;
			}
		case R.id.share_dutton:
			shareFromPhotoBrowser(adapter.getMessageAt(viewPager.getCurrentItem()));
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The bottom bar's right item forwards the current page's message.
	 */
	@Override
	public void onRightItemClick() {
		Logger.warn("GIPHY ", "ApplicationGalleryBrowser click ->  save gif");
		forwardMessageFromPhotoBrowser(adapter.getMessageAt(viewPager.getCurrentItem()));
	}

	/**
	 * Saves a gif through the messaging service, and any other message's file through FileUtils.
	 * It then redraws the bar so the title turns to "saved".
	 */
	@Override
	public void onTitleClick() {
		ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());
		if (message.isGif()) {
			GifItem animation = adapter.buildMediaAnimation();
			if (animation == null) {
				return;
			}
			NotificationHelper.getInstance().getMessagingService().saveGif(animation);
		} else {
			FileUtils.saveMessageFile(message);
		}
		chechFileState(message);
	}

	/**
	 * Called by the adapter to show or hide the actions. Hiding clears the forward icon, the share
	 * icon and the menu group. Sensitive channels never show forward, and paid or sensitive
	 * channels never show share or the menu, whatever the argument.
	 */
	@Override
	public void setIconsVisibility(boolean visibility) {
		if (bottomBar != null) {
			if (!visibility) {
				bottomBar.setRightImageResource(0);
			} else {
				bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
			}
			if (isSensitiveChannel) {
				bottomBar.setRightImageResource(0);
			}
		}
		if (imgShare != null) {

			if (isPaid || isSensitiveChannel) {
				imgShare.setVisibility(View.GONE);
			} else {
				if (!visibility) {
					imgShare.setVisibility(View.GONE);
				} else {
					imgShare.setVisibility(View.VISIBLE);
				}
			}
		}
		if (menu != null) {
			menu.setGroupVisible(R.id.main_menu_group, visibility && !isPaid && !isSensitiveChannel);
		}
	}

	public void shareFromPhotoBrowser(ZangiMessage message) {
		File shareFile = new File(message.getFilePath());
		if (shareFile.exists()) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			if (message.getMessageType() == MessageType.video) {
				intent.setType("video/*");
			} else if (message.getMessageType() == MessageType.image) {
				if (message.isGif()) {
					intent.setType("image/gif");
					intent.putExtra("id", message.getExtra());
				} else {
					intent.setType("image/*");
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					Uri photoURI = FileProvider.getUriForFile(getBaseContext(), "com.zalrebex.elloapp.provider", shareFile);
					intent.putExtra(Intent.EXTRA_STREAM, photoURI);
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (Exception e) {
					Logger.errorWithThrowable(TAG, e.getMessage(), e);
					return;
				}
			} else {
				Uri uri = Uri.fromFile(shareFile);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			startActivity(Intent.createChooser(intent, "Share images to.."));
		}
	}
}
