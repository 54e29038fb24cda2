/*
 * Feeds a RecyclerView with one mixed list of conversations, section titles, a tab header,
 * contacts and matching messages, where each entry's type value picks the holder that
 * onCreateViewHolder builds and the branch of onBindViewHolder that fills it. The shared items
 * list is either replaced whole through updateItems or edited in place by insertConversation and
 * removeConversation, and each edit is paired with the matching notify call. The nested
 * ConversationFilter builds search results from the local database, profiles and contacts, and
 * also starts a remote channel search whose answer publishes a second, larger result. searchKey,
 * written by the filter, drives highlighting in the binders and the divider logic in
 * getItemViewType. Selection state lives in the MultiSelectListener, which both binding and clicks
 * consult.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.callui.MultiSelectListener;
import com.zalrebex.zangi.interfaces.ItemClickListener;
import com.zalrebex.zangi.core.Signaling.SignalingChannelInfo;
import com.zalrebex.zangi.core.enums.ListItemType;
import com.zalrebex.zangi.core.managers.ChannelRoomManager;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.Channel;
import com.zalrebex.zangi.core.model.sms.ChannelAccessType;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.DateFormatUtils;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.GalleryObject;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.sms.HelpLinkListener;
import com.zalrebex.zangi.screens.utils.ContactViewHolder;
import com.zalrebex.zangi.screens.viewholders.ChatTabHeaderHolder;
import com.zalrebex.zangi.screens.viewholders.ChatTabHeaderItem;
import com.zalrebex.zangi.screens.viewholders.ConversationHolder;
import com.zalrebex.zangi.screens.viewholders.MessageStatusSectionHolder;
import com.zalrebex.zangi.screens.viewholders.SearchedMessageHolder;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.AvatarLoader;
import com.zalrebex.zangi.utils.ChatMessageUtils;
import com.zalrebex.zangi.utils.UiHelper;
import com.zalrebex.zangi.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Implements Filterable so a search box can call getFilter().filter(query); getFilter returns a
 * new ConversationFilter on each call, so channel results gathered by one filter object are not
 * seen by the next.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
	private static final String TAG = ConversationListAdapter.class.getCanonicalName();
    /**
     * Collections.synchronizedList serializes single add, remove and get calls. Entries can be
     * conversations, contacts, messages, tab header items or ListItemType section markers, and
     * getItemViewType casts every one of them to GalleryObject.
     */
    private List<Object> items = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Lowercased query, set by performFiltering or updateItems; when it is non-empty, the binders
     * highlight it and getItemViewType recomputes showDivider.
     */
    private String searchKey;
    /**
     * One flag shared by every row: it holds whatever the latest getItemViewType call computed,
     * and each binder reads it at the moment it runs.
     */
    private boolean showDivider = true;
	private Context context;
	/**
	 * Called on long-press selection and from publishResults; publishResults calls it without a
	 * null check, so it must be set before any filtering runs.
	 */
	public ConversationListListener conversationListener;
	/**
	 * onBindViewHolder calls isSelected on this without a null check, so it must be set before any
	 * conversation row binds.
	 */
	private MultiSelectListener selectionManager;
    /**
     * Until activateChannels flips this, onCreateViewHolder ignores preloadedItems and builds
     * every conversation row fresh.
     */
    private Boolean channelsEnabled = false;
    /**
     * Two conversation row views built in the constructor; once channels are enabled,
     * onCreateViewHolder hands them out one at a time and then falls back to new views.
     */
    private ArrayList<ConversationListItem> preloadedItems;

    /**
     * Read once in the constructor and used in buildResults to normalize contact numbers into the
     * same form as conversation keys.
     */
    private String countryCode;

	/**
	 * Callbacks to the hosting screen: a row that became selected by long press, and each list
	 * published by the filter.
	 */
	public interface ConversationListListener {
		void onItemSelected(ConversationListItem conversationItem);
		void onFilterResults(List<Object> items);

	}

	/**
	 * The fragment must already be attached so getContext() returns a context; it is kept for
	 * resources, dialogs and the two preloaded rows made here.
	 */
	public ConversationListAdapter(Fragment fragment, ItemClickListener listener) {
		context = fragment.getContext();
		setListener(listener);
        this.countryCode = AppUtils.getIdentityZipCode();
        this.preloadedItems = new ArrayList<>();

        preloadedItems.add(new ConversationListItem(context));
        preloadedItems.add(new ConversationListItem(context));
	}

    /**
     * Places a conversation among the current rows, keeping pinned conversations at the top. If
     * its jid already has a row, that row is either refreshed in place or, with forPin, taken out
     * and reinserted; otherwise the new conversation goes right after the leading pinned block.
     * Only the pinned flag of the argument is read on the forPin path, because the existing list
     * object is what gets reinserted.
     */
    private void insertConversation(Conversation conversation, Boolean forPin){

        // An empty list takes the conversation at the top whether it is pinned or not.
        if (items.size() == 0) {
            items.add(0,conversation);
            notifyItemInserted(0);
            notifyItemChanged(0);
            return;
        }

        // key counts the entries visited so far (so key - 1 is the current index), while
        // insertionKey counts the pinned conversations passed, which is the slot just after the
        // pinned block.
        int key = 0;
        int insertionKey = 0;
        for (Object o : items){
            key++;
            if (o instanceof Conversation){
                Conversation conv = (Conversation) o;
                // Jids are compared with equals, so the stored conversation's jid must not be
                // null.
                if (conv.getConversationJid().equals(conversation.getConversationJid())){
                    // Pinning path: a pinned argument is reinserted at its own index, while an
                    // unpinned one goes to insertionKey, the count of pinned conversations before
                    // it. Example: [P1, P2, A] with P2 arriving unpinned gives insertionKey 1, so
                    // P2 is removed and added back at index 1. The method breaks right after this
                    // edit, so the for-each iterator is never advanced over the changed list.
                    if (forPin){
                        items.remove(key - 1);
                        if (conversation.isPinned()){
                            insertionKey = key - 1;
                        }
                        items.add(insertionKey,conv);
                        notifyItemMoved(key - 1,insertionKey);
                    } else {
                        insertionKey = key-1;
                    }
                    notifyItemChanged(insertionKey);
                    break;
                }
                // Each pinned non-matching conversation moves the insertion point one row further
                // down.
                if (conv.isPinned()){
                    insertionKey++;
                    continue;
                }
                // A new conversation is inserted only when the last entry is reached. Example:
                // [P1, A, B] with new X gives insertionKey 1 at B, so the result is [P1, X, A, B].
                // If the last entry is not a Conversation, this branch never fires.
                if (items.size() - 1 == key - 1){
                    items.add(insertionKey,conversation);
                    notifyItemInserted(insertionKey);
                    notifyItemChanged(insertionKey);
                    break;
                }
            }
        }
        // Covers a list made only of pinned conversations, where insertionKey ends equal to the
        // size. Example: [P1, P2] gives insertionKey 2, so X is appended at index 2.
        if (insertionKey > items.size()-1){
            items.add(insertionKey,conversation);
            notifyItemInserted(insertionKey);
            notifyItemChanged(insertionKey);
            return;
        }
    }

	/**
	 * Fills a contact search row. An avatar loads only when the identifier is non-empty. Its key
	 * is the contact's own picture suffix; if that is empty, it is the first number's full form;
	 * failing that, the first number's raw form parsed without a plus using the identity zip code.
	 * If none of these is present, no image is requested and the holder keeps its current avatar.
	 */
	private void bindContactViewHolder(Contact contact, ContactViewHolder holder, int position) {
		if (contact == null) {
			return ;
		}
        String ppUriSuffix = null;
		if (!contact.getIdentifire().equals("")) {
			if(!TextUtils.isEmpty(contact.getPpUriSuffix())) {
				ppUriSuffix = contact.getPpUriSuffix();
			} else {
                if (contact.getContactNumbers() != null && contact.getContactNumbers().size() > 0) {
                    if (!TextUtils.isEmpty(contact.getContactNumbers().get(0).getFullNumber())) {
                        ppUriSuffix = contact.getContactNumbers().get(0).getFullNumber();
                    } else if(!TextUtils.isEmpty(contact.getContactNumbers().get(0).getNumber())){
                        ppUriSuffix =  AppUtils.parsePhoneNumberWithoutPlus(contact.getContactNumbers().get(0).getNumber(), AppUtils.getIdentityZipCode(), true);
                    }
                }
            }
            if(ppUriSuffix != null){
                AvatarLoader.INSTANCE.loadImage(context, holder.avatarIcon, ppUriSuffix, null, false, R.drawable.ic_default_contact_avatar, null);
            }
		}
		// The badge follows the contact's isZangi flag on every bind, so a recycled holder never
		// keeps a stale badge.
		if (contact.isZangi()) {
			holder.zangiIcon.setVisibility(View.VISIBLE);
		} else {
			holder.zangiIcon.setVisibility(View.GONE);
		}
		String number = UiHelper.normalizePhoneNumber(contact.getName());
        UiHelper.setHighlightedText(holder.contactName, number, searchKey, TextView.BufferType.SPANNABLE);
        // The divider is optional in this holder, hence the null check before applying
        // showDivider.
        if(holder.divider != null) {
            if(showDivider) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        }
	}

    /**
     * Fills a message search hit: it sets the date first, then the text (passing an empty draft,
     * so no draft branch applies), then the chat name, which it looks up by the message's chat
     * jid. When no conversation is found, the method returns before setting the name and divider,
     * so a recycled holder keeps its previous values for those.
     */
    private void bindMessageViewHolder(SearchedMessageHolder holder, int index, ZangiMessage zangiMessage) {
        ((TextView) holder.dateView).setText(DateFormatUtils.formatTimestamp(zangiMessage.getTime(), context));

        String newString = "";
        bindMessageText(holder, zangiMessage, zangiMessage.getMessageType(), newString, index);

        Conversation conversation = NotificationHelper.getInstance().getDbManager().getConversationByJid(zangiMessage.getChat());
        if (conversation == null) {
            return;
        }
        // Conversations marked as coming from the server show their display number instead of a
        // name.
        if (conversation.isFromServer()) {
            holder.nameView.setText(conversation.getDisplayNumber());
        } else {
            holder.nameView.setText(conversation.getName());
        }
        if(showDivider) {
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }
    }
	
    /**
     * While the selection manager has selected items, a tap on a type 1 row toggles that row's
     * selection and taps on other types do nothing. Otherwise the tap goes to the click listener.
     * For conversation rows, the position is looked up again with findPosition, because the
     * position captured at bind time can be out of date after inserts or moves that did not rebind
     * the row.
     */
    private void onItemClick(int viewType, int position, View view) {
		if (selectionManager != null && selectionManager.hasSelectedItems()) {
			if (viewType == 1) {
				ConversationListItem conversationListItem = (ConversationListItem)view;
				Conversation conversation = conversationListItem.getConversation();
				conversationListItem.setItemSelected(selectionManager.toggleConversationSelection(conversation.getConversationJid()));
			}
		} else {
			if (view instanceof ConversationListItem) {
				ConversationListItem conversationListItem = (ConversationListItem)view;
				Conversation conversation = conversationListItem.getConversation();
				listener.onItemClick(view, findPosition(conversation));
			} else {
				listener.onItemClick(view, position);
			}
		}
    }


    /**
     * Marks the first tab active with setTabStyle(true) and then runs the item's own listener;
     * onSecondTabClick below does the same with false.
     */
    private void onTabClick(ChatTabHeaderHolder holder, View.OnClickListener listener, View view) {
        setTabStyle(holder, true);
        listener.onClick(view);
    }

    private void onSecondTabClick(ChatTabHeaderHolder holder, View.OnClickListener listener, View view) {
        setTabStyle(holder, false);
        listener.onClick(view);
    }

    /**
     * bindMessageText tags the view with the message id at bind time. If the holder was rebound to
     * another message while parsing ran, the tags differ and the late result is dropped instead of
     * overwriting the newer text.
     */
    private void updateSpannedText(TextView textView, ZangiMessage message, Spanned spannable) {
        if (textView.getTag() != null && textView.getTag().equals(message.getMsgId())) {
            UiHelper.setHighlightedText(textView, spannable, searchKey, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Runs on the executor thread (see bindTextMessage). It converts the emoji markup to HTML,
     * renders it with Html.fromHtml using a SmileGetterItem for the images, and centers the image
     * spans. Only the final setText is posted to the main handler, because views may only be
     * touched on the UI thread.
     */
    private void parseSmilesAsync(String messageString, TextView textView, ZangiMessage message) {
        StringBuilder builder = new StringBuilder();
        SmileGetterItem.Companion.parseEmojisResult(messageString, builder);
        SmileGetterItem smileGetterItem = new SmileGetterItem(context.getResources(), false);
        Spanned spanned = Html.fromHtml(builder.toString(), smileGetterItem, null);

        UiUtils.replaceImageSpansWithCentered(builder, spanned);

        MainApplication.Companion.getMainHandler().post(() -> {
            updateSpannedText(textView, message, spanned);
        });
    }

    /**
     * Opened from the verified-channel click on a conversation row; the dialog's link goes through
     * openWebPage.
     */
    private void showVerifiedDialog() {
        AlertDialogHelper.showHelpLinkDialog(context, R.string.verified_dialog_title, R.string.verified_dialog_text, R.string.user_answer_button, true, new HelpLinkListener() {
            @Override
            public void onLinkClick() {
                openWebPage("https://app.example/help");
            }
        });
    }

    /**
     * Launches an ACTION_VIEW intent only while the connection service reports connected; when
     * offline it shows a not-connected toast instead. Any exception, such as no app being able to
     * handle the intent, is logged and swallowed.
     */
    private void openWebPage(String url) {
        try {
            if (NotificationHelper.getInstance().getConnectionService().isConnected()) {
                Uri webpage = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                context.startActivity(intent);
            } else {
                if (context != null) {
                    BaseZangiFragment.showCustomToastRes(context, R.string.not_connected);
                }
            }
        } catch (Exception e) {
            Logger.info(TAG, "openWebPage error = " + e.getMessage());
        }
    }

    /**
     * Clears the text and tags the view with the message id before anything else, so that recycled
     * views never show old text and so that updateSpannedText can reject late async results. A
     * null message id clears the date and shows only the event text for join, kick, leave, rename,
     * avatar change and delete events, or else the draft text if one is given. A message with an
     * id gets a placeholder string for each media type. The only caller in this class passes an
     * empty draft.
     */
    private void bindMessageText(SearchedMessageHolder viewHolder, ZangiMessage zangiMessage, MessageType messageType, String incompleteText, int i) {
        viewHolder.messageView.setText("");
        viewHolder.messageView.setTag(zangiMessage.getMsgId());
        if (zangiMessage.getMsgId() == null) {
            ((TextView) viewHolder.dateView).setText("");
            if (TextUtils.isEmpty(incompleteText)) {
                switch (messageType) {
                    case join:
                    case kick:
                    case leave:
                    case changename:
                    case change_avatar:
                    case delete: {
                        ChatMessageUtils.setMessageText(context, viewHolder.messageView, zangiMessage);
                        break;
                    }
                    default: {
                        viewHolder.messageView.setText("");
                        break;
                    }
                }
            } else {
                bindTextMessage(zangiMessage, incompleteText, viewHolder.messageView);
            }
        } else {
            switch (messageType) {
                case join:
                case kick:
                case leave:
                case changename:
                case change_avatar:
                case delete: {
                    ChatMessageUtils.setMessageText(context, viewHolder.messageView, zangiMessage);
                    break;
                }
                case image:
                case thumb_image: {
                    // GIFs arrive as image or thumb_image messages and are told apart only by the
                    // isGif flag.
                    if (zangiMessage.isGif()){
                        viewHolder.messageView.setText(R.string.gif_message);
                        break;
                    }
                    viewHolder.messageView.setText(R.string.image_message);
                    break;
                }
                case sticker: {
                    viewHolder.messageView.setText(R.string.sticker_message);
                    break;
                }
                case voice: {
                    viewHolder.messageView.setText(R.string.voice_message);
                    break;
                }
                case video:
                case thumb_video: {
                    viewHolder.messageView.setText(R.string.video_message);
                    break;
                }
                case location: {
                    viewHolder.messageView.setText(R.string.location_message);
                    break;
                }
                // Without file info the method returns early, and the row keeps the empty text set
                // at the top.
                case file: {
                    ZangiFileInfo fileInfo = zangiMessage.getZangiFileInfo();
                    if (fileInfo == null) {
                        return;
                    }
                    switch (FileUtils.getFileExtensionType(fileInfo.getFileType())) {
                        case AUDIO:
                            viewHolder.messageView.setText(R.string.audio_message);
                            break;
                        default:
                            if (zangiMessage.getFileName() != null && !zangiMessage.getFileName().isEmpty()) {
                                viewHolder.messageView.setText(zangiMessage.getFileName());
                            } else {
                                viewHolder.messageView.setText(R.string.file_message);
                            }
                    }
                    break;
                }
                // Draft text replaces the body of an incoming message only once that message is
                // seen; for outgoing messages any non-empty draft wins.
                case text: {
                    String msg = "";
                    if (zangiMessage.isIncoming()) {
                        msg = zangiMessage.isSeen() && !TextUtils.isEmpty(incompleteText) ? incompleteText : zangiMessage.getMsg();
                    } else {
                        msg = TextUtils.isEmpty(incompleteText) ? zangiMessage.getMsg() : incompleteText;
                    }
                    bindTextMessage(zangiMessage, msg, viewHolder.messageView);
                    break;
                }
                default: {
                    if (zangiMessage != null){
                        String msg = zangiMessage.getMsg();
                        if (msg != null) {
                            viewHolder.messageView.setText(msg);
                        } else {
                            viewHolder.messageView.setText("");
                        }
                    } else {
                        viewHolder.messageView.setText("");
                    }
                }
            }
        }
    }

    /**
     * true styles the first tab white on the enabled background and the second gray on the
     * disabled one; false swaps the two. No tab state is stored, so the look lasts until the next
     * call.
     */
    public void setTabStyle(ChatTabHeaderHolder holder, boolean status) {
        if (status) {
            holder.getFirstTab().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getSecondTab().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getSecondTab().setBackgroundResource(R.drawable.rounded_corners_disabled);
            holder.getFirstTab().setBackgroundResource(R.drawable.rounded_corners_enabled);
        } else {
            holder.getFirstTab().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getSecondTab().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getSecondTab().setBackgroundResource(R.drawable.rounded_corners_enabled);
            holder.getFirstTab().setBackgroundResource(R.drawable.rounded_corners_disabled);
        }
    }

	/**
	 * A null argument is ignored, so once a manager is set it can be replaced but never cleared.
	 */
	public void setSelectionManager(MultiSelectListener selectionManager) {
		if (selectionManager != null) {
		    this.selectionManager = selectionManager;
		}
	}
	
	/**
	 * Result of the latest long-press toggle; it is written and read only inside the row delegate
	 * set in onBindViewHolder.
	 */
	boolean itemSelected = false;
    private ItemClickListener listener;

    /**
     * Sorts pinned conversations before unpinned ones. Pinned ones are ordered by pinnedDate with
     * the newest first, then by last update; unpinned ones are ordered by last update with the
     * newest first. Any pair involving a non-Conversation entry compares as equal. Example: pinned
     * A (pinnedDate 5), pinned B (pinnedDate 9) and unpinned C give B, A, C. Collections.sort is
     * stable, so equal entries keep their current order.
     */
    public void sortConversations() {
		Collections.sort(items, new Comparator<Object>() {
			@Override
			public int compare(Object l, Object r) {
				if (l instanceof Conversation && r instanceof Conversation) {
					Conversation first = (Conversation) l;
					Conversation second = (Conversation) r;
					return comparePinned(first,second);
				}
				return 0;
			}

			private int comparePinned(Conversation first, Conversation second){
				if (first.isPinned() && second.isPinned()){
					if (first.getPinnedDate() > second.getPinnedDate()) return -1;
					if (first.getPinnedDate() < second.getPinnedDate()) return 1;
					if (first.getLastUpdateDate() > second.getLastUpdateDate()) return -1;
					if (first.getLastUpdateDate() < second.getLastUpdateDate()) return 1;
				} else if (!first.isPinned() && !second.isPinned()) {
					if (first.getLastUpdateDate() > second.getLastUpdateDate()) return -1;
					if (first.getLastUpdateDate() < second.getLastUpdateDate()) return 1;
				} else if (first.isPinned() && !second.isPinned()){
					return  -1;
				} else if (!first.isPinned() && second.isPinned()){
					return 1;
				}
				return 0;
			}
		});
	}

	/**
	 * Replaces the contents of the same list object, so a reference from getItems stays valid,
	 * then redraws everything. The filter passes true for sidList, which skips the pin sort and
	 * keeps the grouped search order with its section titles.
	 */
	public void updateItems(List<Object> newList, String searchKey, Boolean sidList) {
        this.items.clear();
        this.items.addAll(newList);
		this.searchKey = searchKey;
        if (!sidList) {
            sortConversations();
        }
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Asks ZangiConversationManager to preload its views and lets onCreateViewHolder start
     * consuming preloadedItems.
     */
    public void activateChannels(){
        ZangiConversationManager.INSTANCE.preloadConversationViews();
        channelsEnabled = true;
    }

	/**
	 * Positions past the end return at once, leaving the holder as it was. Each bind installs a
	 * new click listener that captures this bind's position and view type.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (items != null && position > items.size() - 1 ) return;
        Object item  = items.get(position);

		int viewType = holder.getItemViewType();
        holder.itemView.setOnClickListener(v -> {
			onItemClick(viewType, position, v);
		});
        switch (viewType) {
            case 13: {
                MessageStatusSectionHolder viewHolder = (MessageStatusSectionHolder) holder;
                viewHolder.titleView.setText(context.getString(R.string.channels));
                break;
            }
            // The search key, the selection state from the manager and the TypingManager's current
            // typing object are handed to the row before configureItem(conversation) fills it.
            case 1: {
                Conversation conversation = (Conversation) item;
                ConversationListItem conversationListItem = (ConversationListItem)holder.itemView;
                conversationListItem.setSearchKey(searchKey);
                conversationListItem.setItemSelected(selectionManager.isSelected(conversation.getConversationJid()));
                conversationListItem.setMTypingObjectInfo(TypingManager.INSTANCE.getTypingObject());
                conversationListItem.configureItem(conversation);
                if(showDivider) {
                    conversationListItem.dividerView.setVisibility(View.VISIBLE);
                } else {
                    conversationListItem.dividerView.setVisibility(View.GONE);
                }
                // The delegate is replaced on every bind so that it refers to this adapter. A long
                // press toggles the row's jid in the selection manager, but only a selection, not
                // a deselection, is reported to conversationListener.
                conversationListItem.setDelegate(new ConversationListItem.ConversationListItemListener() {
                    @Override
                    public void onItemLongClick(ConversationListItem conversationListItem) {
                        String jId = conversationListItem.getConversation().getConversationJid();
                        itemSelected = selectionManager.toggleConversationSelection(jId);
                        conversationListItem.setItemSelected(itemSelected);
                        if (conversationListener != null && itemSelected) {
                            conversationListener.onItemSelected(conversationListItem);
                        }
                    }

                    @Override
                    public void onVerifiedChannelClick() {
                        showVerifiedDialog();
                    }
                });
                break;
            }
            case 4: {
                Contact contact = (Contact) item;
                ContactViewHolder viewHolder = (ContactViewHolder) holder;
                bindContactViewHolder(contact, viewHolder, position);
                break;
            }
            case 0: {
                MessageStatusSectionHolder viewHolder = (MessageStatusSectionHolder) holder;
                viewHolder.titleView.setText(context.getString(R.string.chat_contacts));
                break;
            }

            case 2: {
                MessageStatusSectionHolder viewHolder = (MessageStatusSectionHolder) holder;
                viewHolder.titleView.setText(context.getString(R.string.other_contacts));
                break;
            }

            case 5: {
                MessageStatusSectionHolder viewHolder = (MessageStatusSectionHolder) holder;
                viewHolder.titleView.setText(context.getString(R.string.messages));
                break;
            }
            case 6: {
                ZangiMessage message = (ZangiMessage) item;
                SearchedMessageHolder viewHolder = (SearchedMessageHolder) holder;

                bindMessageViewHolder(viewHolder, position, message);
                break;
            }
            // The item's two listeners are wrapped so that tab styling changes before they run.
            // Binding does not reset the style, so the header keeps whatever setTabStyle last
            // applied.
            case 7: {
                ChatTabHeaderItem tabData = (ChatTabHeaderItem) item;

                View.OnClickListener listener1 = tabData.getFirstTabListener();
                View.OnClickListener listener2 = tabData.getSecondTabListener();

                ChatTabHeaderHolder tabViewHolder = (ChatTabHeaderHolder) holder;
                tabViewHolder.getFirstTab().setOnClickListener(view -> onTabClick(tabViewHolder, listener1, view));
                tabViewHolder.getSecondTab().setOnClickListener(view -> onSecondTabClick(tabViewHolder, listener2, view));
                break;
            }
        }
	}


    /**
     * The four section types (0, 2, 5 and 13) share one layout and holder class, and their titles
     * differ only at bind time. A view type outside these cases leaves holder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 13: {
                v = inflater.inflate(R.layout.section_list_tiem, parent, false);
                holder = new MessageStatusSectionHolder(v);
                break;
            }
            case 1: {
                // Each preloaded view is removed from the list when taken, so no view is given to
                // two holders; once both are used, new rows are built.
                if(preloadedItems.size()>0 && channelsEnabled){
                    v = preloadedItems.get(0);
                    preloadedItems.remove(0);
                } else {
                    v = new ConversationListItem(context);
                }
                holder = new ConversationHolder(v);
                break;
            }
            case 4: {
                v = inflater.inflate(R.layout.searched_contact_list_item, parent, false);
                holder = new ContactViewHolder(v);
                break;
            }
            case 0: {
                v = inflater.inflate(R.layout.section_list_tiem, parent, false);
                holder = new MessageStatusSectionHolder(v);
                break;
            }
            case 2: {
                v = inflater.inflate(R.layout.section_list_tiem, parent, false);
                holder = new MessageStatusSectionHolder(v);
                break;
            }
            case 5: {
                v = inflater.inflate(R.layout.section_list_tiem, parent, false);
                holder = new MessageStatusSectionHolder(v);
                break;
            }
            case 6: {
                v = inflater.inflate(R.layout.searched_message_item, parent, false);
                holder = new SearchedMessageHolder(v);
                break;
            }
            case 7: {
                v = inflater.inflate(R.layout.chat_tab_list_header, parent, false);
                holder = new ChatTabHeaderHolder(v);
                break;
            }
        }

        return holder;
    }

	/**
	 * Loads the conversation from the database by jid and inserts it. A null jid, a conversation
	 * that is not found, and a non-group conversation with neither a last message nor draft text
	 * are all skipped.
	 */
	public void insertConversationByJid(String jid, Boolean forPin) {
        if (jid == null) {
            return;
        }
        Conversation conversation = ZangiEngine.getInstance().getDbManager().getConversationByJid(jid);
        if (conversation == null) {
            return;
        }
        if (conversation.getZangiMessages() == null && TextUtils.isEmpty(conversation.getIncompleteText()) && !conversation.isGroup()) {
            return;
        }
        insertConversation(conversation, forPin);
	}

	/**
	 * Rebinds every row whose jid is in the manager's selection, then clears the list that
	 * getSelectedItems returned. Every entry is cast to Conversation, so this must only run while
	 * the list holds conversations alone.
	 */
	public void refreshSelectedItems() {
      List<String> jidList = selectionManager.getSelectedItems();
     	for (String jid : jidList) {
    	    for (int i = 0; i < items.size(); i++) {
      	    	Object o = items.get(i);
                Conversation co = (Conversation) o;
    	        if (co == null || !co.getConversationJid().equals(jid)) continue;
    	        int index = i;
    	        notifyItemChanged(index);
    	    }
      	}
     	selectionManager.getSelectedItems().clear();
    }

	public void clearItems() {
		items.clear();
		refresh();
	}

	/**
	 * index is counted alongside the iterator so that notifyItemRemoved gets the slot the row had.
	 * Only the first match is removed, and an unknown jid changes nothing.
	 */
	public void removeConversation(String conversatioJid) {
		int index = 0;

        Iterator<Object> iter = items.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (item instanceof Conversation && ((Conversation) item).getConversationJid().equals(conversatioJid)) {
                iter.remove();
                notifyItemRemoved(index);
                return;
            }
            index++;
        }
    }

	/**
	 * Counts every entry, including section titles and contacts, exactly as getItemCount does.
	 */
	public int getConversationCount() {
		return items.size();
	}

    @Override
    public Filter getFilter() {
        return new ConversationFilter();
    }

	/**
	 * One instance keeps its state across filter calls: emptyQuery records whether the latest
	 * performFiltering had an empty query, and channelResults grows with each channel answer.
	 * channelResults is never cleared here, so channels from earlier queries on the same instance
	 * stay in later results.
	 */
	public class ConversationFilter extends Filter {
		private boolean emptyQuery;
        List<Conversation> channelResults = new ArrayList<>();

        /**
         * Off by default; when a caller sets it, kicked conversations are dropped before matching
         * in buildResults.
         */
        public boolean hideKicked;

        /**
         * Turns a remote channel hit into a Conversation flagged as a channel, carrying a
         * ZangiGroup and Channel with the hit's name, avatar, link, member count, flags and price.
         * A null room name becomes an empty jid. The access type is PAID only when isPaid is
         * non-null and differs from FREE's ordinal.
         */
        private Conversation buildChannelConversation(SignalingChannelInfo channelInfo){
            Conversation conversation = new Conversation();
            conversation.setConversationJid(channelInfo.getRoomName() == null ? "" : channelInfo.getRoomName());
            conversation.setDisplayName(channelInfo.getSubject());
            conversation.setChannel(true);

            ZangiGroup zangiGroup = new ZangiGroup();
            zangiGroup.setFiledName(channelInfo.getSubject());
            zangiGroup.setFiledUid(channelInfo.getRoomName());

            Channel channel = new Channel();
            channel.setRemoteAvatarUrl(channelInfo.getAvatarUrl());
            channel.setChannelName(channelInfo.getSubject());
            channel.setFiledUid(channelInfo.getRoomName());
            channel.setChannelLink(channelInfo.getNickname());
            channel.setMembersCount(channelInfo.getMemberCount());
            channel.setSensitiveContent(channelInfo.isSensitiveContent());
            channel.setVerified(channelInfo.isVerified());
            channel.setUserStatus(channelInfo.getUserStatus());
            ChannelAccessType accessType = ChannelAccessType.FREE;
            if ( channelInfo.isPaid() != null &&
                channelInfo.isPaid() != ChannelAccessType.FREE.ordinal()){
                accessType = ChannelAccessType.PAID;
            }
            channel.setAmount(channelInfo.getAmount());
            channel.setCurrency(channelInfo.getCurrency());
            channel.setChannelAccessType(accessType);
            zangiGroup.setChannel(channel);

            conversation.setZangiGroup(zangiGroup);
            return conversation;
        }

        /**
         * Callback from sendSearchChannel. It appends the returned channels, sorts them with
         * verified ones first, rebuilds the full result for the same query and calls
         * publishResults directly. Nothing is published when no channels exist. The null return
         * satisfies the Kotlin Unit type.
         */
        private Unit onChannelsLoaded(String query, Map data){
            ArrayList<SignalingChannelInfo> channels = (ArrayList<SignalingChannelInfo>) data.get("channels");
                    if (channels != null) {
                        for (int i = 0; i < channels.size(); i++) {
                            Conversation conversation = buildChannelConversation(channels.get(i));
                            channelResults.add(conversation);
                        }
                    }
                    if (channelResults.size() > 0) {
                        channelResults = sortByVerified(channelResults);
                        List<Object> results = buildResults(query, channelResults);
                        Filter.FilterResults filterResults = new Filter.FilterResults();
                        filterResults.values = results;
                        filterResults.count = results.size();
                        publishResults(query, filterResults);
                    }
            return null;
        }

        /**
         * Assembles the grouped search list. Groups match on their name; one-to-one chats match on
         * their profile display name and then on their own name. Chats that do not match by name
         * are kept in a map keyed by their stripped jid, so that a matching contact can pull them
         * in. The output holds, in order: channels, chats, other contacts and messages, each
         * behind its title marker only when that part is non-empty.
         */
        private List<Object> buildResults(String searchQuery, List<Conversation> channelsResult){
            List<Object> arrayList = new ArrayList<>();
            List<Contact> contactsResult = new ArrayList<>();
            List<Contact> resultForContact;
            List<Conversation> conversations = new ArrayList<>();
            for (Object item : NotificationHelper.getInstance().getDbManager().getAllConversationsForSearch()) {
                if (item instanceof Conversation) {
                    conversations.add((Conversation) item);
                }
            }
            // Delete kicked conversations
            if (hideKicked) {
                Iterator iter = conversations.iterator();
                Conversation conv;
                while (iter.hasNext()) {
                    conv = (Conversation) iter.next();
                    if (conv.getZangiMessages() != null && conv.getZangiMessages().getMsg() != null) {
                        conv.getZangiMessages().getZangiMessageInfo();
                    }
                    if (conv.isKicked()) {
                        iter.remove();
                    }
                }
            }
            List<ZangiMessage> messagesResult = NotificationHelper.getInstance().getDbManager().getChatMessagesBySearch(searchQuery);

            Map<String, Conversation> conversationsMap = new HashMap<>();
            List<String> keys = new ArrayList<>();
            List<Conversation> sortedChatResults = new ArrayList<>();
            String searchLowercase = searchQuery.toLowerCase();
            // Matching accepts a name that starts with the query or has a word starting with it.
            // Example: for "an", the key is " an", so "andy" and "john anderson" match but
            // "banana" does not.
            String _searchQuery = " " + searchLowercase; // for search with only prefixes

            for (Conversation conversation : conversations) {
                if (conversation.isGroup()) {
                    String stringLowercase = conversation.getName().toLowerCase();
                    if (stringLowercase.startsWith(searchLowercase) || stringLowercase.contains(_searchQuery)) {
                        sortedChatResults.add(conversation);
                    }
                } else {
                    // The jid without its server domain is used both as the profile key and as the
                    // map key, in the same form that parsePhoneNumberWithoutPlus produces from
                    // contact numbers below.
                    String key = AppUtils.stripServerDomain(conversation.getConversationJid()) ;
                    Profile pProfile = NotificationHelper.getInstance().getProfileManager().getProfile(key);
                    if (pProfile != null) {
                        if (!TextUtils.isEmpty(pProfile.getDisplayName())) {
                            String stringLowercase = pProfile.getDisplayName().toLowerCase();
                            if (stringLowercase.startsWith(searchLowercase) || stringLowercase.contains(_searchQuery)) {
                                sortedChatResults.add(conversation);
                            } else {
                                stringLowercase = conversation.getName().toLowerCase();
                                if (stringLowercase.startsWith(searchLowercase) || stringLowercase.contains(_searchQuery)) {
                                    sortedChatResults.add(conversation);
                                } else {
                                    conversationsMap.put(key, conversation);
                                }
                            }
                        } else {
                            String stringLowercase = conversation.getName().toLowerCase();
                            if (stringLowercase.startsWith(searchLowercase) || stringLowercase.contains(_searchQuery)) {
                                sortedChatResults.add(conversation);
                            } else {
                                conversationsMap.put(key, conversation);
                            }
                        }
                    } else {
                        conversationsMap.put(key, conversation);
                    }
                }
            }

            resultForContact = ContactUtils.ContactChangeNotifier.ContactLookup.searchContactsGroupedByPhoneNumber(searchQuery, 1, true);

            // A contact that has any number matching an unmatched chat adds that chat and is left
            // out of the contacts section. keys keeps the first-seen order and drops repeats, so a
            // chat shared by several contacts is added once.
            for (Contact contact : resultForContact) {
                boolean contains = true;
                for (ContactNumber cn : contact.getContactNumbers()) {
                    String parsedString = AppUtils.parsePhoneNumberWithoutPlus(cn.getNumber(), countryCode, false);
                    if (conversationsMap.containsKey(parsedString)) {
                        if (!keys.contains(parsedString)) {
                            keys.add(parsedString);
                        }
                        Conversation value = conversationsMap.get(parsedString);
                        conversationsMap.put(parsedString, value);
                        contains = false;
                    }
                }
                if (contains) {
                    contactsResult.add(contact);
                }
            }
            if (!keys.isEmpty()) {
                for (String strKey : keys) {
                    Conversation value = conversationsMap.get(strKey);
                    sortedChatResults.add(value);
                }
            }

            // Both lists are sorted by the types' own compareTo; channels keep their
            // verified-first order.
            Collections.sort(sortedChatResults);
            Collections.sort(contactsResult);

            if ((channelsResult.size()>0)) {
                arrayList.add(ListItemType.CHANNEL_TITLE);
                arrayList.addAll(channelsResult);
            }
            if(!sortedChatResults.isEmpty()) {
                arrayList.add(ListItemType.TITLE_CHAT_CONTACTS);
                arrayList.addAll(sortedChatResults);
            }
            if (!contactsResult.isEmpty()) {
                arrayList.add(ListItemType.TITLE_OTHER_CONTACTS);
                arrayList.addAll(contactsResult);
            }
            if (messagesResult.size() > 0) {
                arrayList.add(ListItemType.TITLE_MESSAGES);
            }
            
            arrayList.addAll(messagesResult);
            return arrayList;
        }

        /**
         * Puts verified channels first: Boolean.compare ranks true above false, and the negation
         * reverses that. Other channels keep their relative order because the sort is stable. The
         * cast back is valid because channelResults is created as an ArrayList.
         */
        private ArrayList<Conversation> sortByVerified(List<Conversation> verifiedChannels){
            Comparator comparator = new Comparator<Conversation>() {
                @Override
                public int compare(Conversation o1, Conversation o2) {
                    int result = Boolean.compare(o1.isVerifiedChannel(), o2.isVerifiedChannel());
                    return result == 0? result : -result;
                }
            };
            Collections.sort(verifiedChannels, comparator);
            return (ArrayList<Conversation>) verifiedChannels;
        }

		/**
		 * android.widget.Filter runs this on its worker thread, and it writes the adapter's
		 * searchKey from there. A non-empty query starts the remote channel search, whose answer
		 * arrives later through onChannelsLoaded, and returns local results built with the
		 * channels gathered so far. An empty or null query returns every conversation unfiltered
		 * and sets emptyQuery.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
            if (constraint == null) {
                constraint = "";
            }
            String searchString = constraint.toString().toLowerCase();
            ConversationListAdapter.this.searchKey = searchString;

			emptyQuery = false;
			if (!TextUtils.isEmpty(searchString) && !constraint.equals("")) {
                ChannelRoomManager.INSTANCE.sendSearchChannel(searchString, data -> onChannelsLoaded(searchString, data));

                List<Object> results = buildResults(searchString, channelResults);

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = results;
                filterResults.count = results.size();
                return filterResults;
			} else {
                List<Object> arrayList = new ArrayList<>(NotificationHelper.getInstance().getDbManager().getAllConversationsForSearch());

				Filter.FilterResults filterResults = new Filter.FilterResults();
				filterResults.values = arrayList;
				filterResults.count = arrayList.size();
				emptyQuery = true;
				return filterResults;
			}
		}

		/**
		 * Filter calls this on the UI thread, and onChannelsLoaded calls it directly. While the
		 * search key is empty, only results produced under emptyQuery are applied. Applied results
		 * go through updateItems with sidList true, so the search grouping is not re-sorted by
		 * pin, and then to conversationListener.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence charSequence, Filter.FilterResults results) {
            if (results == null) {
                return;
            }
            if (TextUtils.isEmpty(searchKey) || charSequence.equals("")) {
                if (!emptyQuery) {
                    return;
                }
            }
            ArrayList<Object> arrayList = (ArrayList<Object>) results.values;
			if (arrayList == null) {
				return;
			}
			updateItems(arrayList, searchKey, true);
			conversationListener.onFilterResults(arrayList);
		}
	}

	/**
	 * Positions at or past the end return null instead of throwing.
	 */
	public Object getItemAt(int position) {
        if (position >= getConversationCount()) {
		    return null;
        }
        return items.get(position);
	}

	/**
	 * Tries equals first, then matches a Conversation by jid, and falls back to 0 when nothing
	 * matches, so a conversation that is not found maps to the first row. That fallback loop casts
	 * the argument to Conversation.
	 */
	public int findPosition(Object object) {
		int result = items.indexOf(object);
		if (result < 0) {
			for (int a = 0; a < items.size(); a++) {
				Object object1 = items.get(a);
                if (object1 instanceof Conversation
                        && ((Conversation) object1).getConversationJid().equals(((Conversation) object).getConversationJid())) {
                    return a;
                }
			}
			return 0;
		}
		return result;
	}

	/**
	 * Returns the live synchronized list rather than a copy; changes made through it skip the
	 * notify calls.
	 */
	public List<Object> getItems() {
        return items;
    }

	@Override
	public int getItemCount() {
		return items.size();
	}

    /**
     * The view type is the value of the entry's GalleryObject type. While searching, this also
     * sets showDivider: false for the last row, true when the next entry has the same type, and
     * false where the type changes, for example on the last chat before the other-contacts title.
     */
    @Override
    public int getItemViewType(int position) {
        GalleryObject item = (GalleryObject) items.get(position);
        int viewType = item.getType().getValue();
        if(!TextUtils.isEmpty(searchKey)) {
            if ((position) == items.size() -1) {
                showDivider = false;
            } else if (position < items.size() - 1){
                GalleryObject nextGalleryObject = (GalleryObject) items.get(position + 1);
                showDivider = item.getType().getValue() == nextGalleryObject.getType().getValue() ? true : false;
            } else {
                showDivider = true;
            }
        }
        return viewType;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null body leaves the view as bindMessageText cleared it. When the message info is missing
     * or its smile flag is 1 or -1, parsing moves to the executor through parseSmilesAsync.
     * Otherwise the body is parsed on the calling thread and highlighted while a search is active,
     * or set as plain text when it is not.
     */
    void bindTextMessage(final ZangiMessage message, String msgBody, final TextView messageTv) {
        if (msgBody == null) {
            return;
        }
        if (message.getZangiMessageInfo() == null || message.getZangiMessageInfo().getHasSmile() == 1 || message.getZangiMessageInfo().getHasSmile() == -1) {
            MainApplication.Companion.getExecutor().execute(() -> parseSmilesAsync(msgBody, messageTv, message));
        } else {
            if (!TextUtils.isEmpty(searchKey)) {
                StringBuilder builder = new StringBuilder();
                SmileGetterItem.Companion.parseEmojisResult(msgBody, builder);
                SmileGetterItem smileGetterItem = new SmileGetterItem(context.getResources(), false);
                Spanned spanned = Html.fromHtml(builder.toString(), smileGetterItem, null);
                UiUtils.replaceImageSpansWithCentered(builder, spanned);
                UiHelper.setHighlightedText(messageTv, spanned, searchKey, TextView.BufferType.SPANNABLE);
            } else {
                messageTv.setText(msgBody);
            }
        }
    }
}
