/*
 * Backs the chat RecyclerView. It keeps `messages`, a list sorted by ZangiMessage.compareTo that
 * may also hold one shared unread-divider row, and it binds each row by the type getMsgStrictType
 * returns: message bubbles, event rows, system-invite rows or the divider. New messages enter
 * through addMessage, which inserts them in sorted order. When the user has scrolled away, it also
 * queues them in pendingMessages and adds the divider before sounds and scrolling. setMessages and
 * prependMessages load whole pages. Taps and long presses go to a lazily built MessageSelection,
 * which drives copy, forward, pin, delete and info actions; without a selection, a tap opens a
 * context menu through the ChatInputListener.
 */
package com.zalrebex.zangi.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.api.BadgeManager;
import com.zalrebex.zangi.core.calc.LockedCache;
import com.zalrebex.zangi.core.enums.ConversationType;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.UserStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ConversationsCache;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.StickerManager;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.BitmapCache;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.items.conversationAdapterItems.BuildViewSystemInvite;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemCallbacks;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView;
import com.zalrebex.zangi.items.conversationAdapterItems.EventItem;
import com.zalrebex.zangi.items.conversationAdapterItems.IncomingMessagesContainer;
import com.zalrebex.zangi.items.conversationAdapterItems.UnreadInfoItem;
import com.zalrebex.zangi.items.conversationAdapterItems.VideoItem;
import com.zalrebex.zangi.listeners.ChatInputListener;
import com.zalrebex.zangi.callui.LinkClickListener;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.ConversationScreen;
import com.zalrebex.zangi.screens.MessageSelection;
import com.zalrebex.zangi.screens.ReplyedView;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.settings.free.minutes.FreeMinutesFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.MessageStatusFragment;
import com.zalrebex.zangi.screens.utils.MessageThumbnailLoader;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.ConversationAdapterHelper;
import com.zalrebex.zangi.utils.DataStorageDialog;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.zalrebex.zangi.utils.UiUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ConversationAdapterHelper.MessageListener, ConversationItemCallbacks {

    private static final String LOG_TAG = "ConversationAdapter";

    // View types returned by ZangiMessage.getMsgStrictType
    private static final int TYPE_MESSAGE = 100;
    private static final int TYPE_EVENT = 122;
    private static final int TYPE_UNREAD = 126;
    /**
     * The received and the own invite share one holder and one binding path; the binders get a
     * flag that is true only for the received kind.
     */
    private static final int TYPE_SYSTEM_RECEIVED = 131;
    private static final int TYPE_MY_SYSTEM_INVITE = 133;

    /**
     * The row list, sorted by compareTo, with prependMessages adding older pages at the front.
     * ConversationAdapterHelper holds this same instance, so setMessages(…, true) has to hand it
     * the replacement list. Edits to it are made inside synchronized blocks on the list object.
     */
    private List<ZangiMessage> messages = new ArrayList<>();
    private String chatJid;
    public ConversationCallbacks conversationListener;
    public ConversationAdapterHelper helper;
    private boolean showAvatar;
    /**
     * Day key for isSameDay: two timestamps share a day when their year-month-day strings,
     * formatted in the default time zone, are equal.
     */
    static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    private Context context;
    private FragmentActivity activity;
    private ConversationScreen screen;
    private MessageSelection selectionManager;
    private ChatInputListener menuListener;
    /**
     * Tint for selected rows; 0 (transparent) is written back when a row is unselected or
     * recycled.
     */
    private int selectionColor;
    /**
     * Count of unread messages given before setMessages; it decides how far from the end the
     * divider goes and is set back to 0 once the divider is placed or removed.
     */
    private int unreadCount;
    /**
     * -1 means the preference has not been read; isChatSoundEnabled then caches it as 1 or 0.
     */
    private int chatSoundState = -1;
    /**
     * Incoming messages that arrived while the last visible row was more than one row above them.
     * Its size positions the divider. It is cleared when the divider goes, when the
     * scroll-to-bottom button is tapped, or when the scroll target row binds.
     */
    private List<ZangiMessage> pendingMessages = new ArrayList<>();
    /**
     * Row whose binding shows that the user has reached the new messages, which hides the
     * scroll-to-bottom button.
     */
    private ZangiMessage scrollTargetMessage = null;
    /**
     * Serializes helper.prepareMessageText between single saves and batch saves that run on the
     * background executor.
     */
    private final Object lock = new Object();
    /**
     * True while unreadMarker is in the list, so addMessage inserts the divider at most once until
     * removeUnreadMarker resets it.
     */
    private boolean unreadMarkerAdded = false;
    /**
     * One reusable divider row of type unread; it is put into and taken out of `messages` as the
     * same object.
     */
    private ZangiMessage unreadMarker = new ZangiMessage();

    /**
     * Set by handleLinkClick: true after a mailto link, so buildMenuOptions treats the message
     * text as an email rather than a phone number. It is reset to false on every link click.
     */
    private boolean emailMode = false;

    /**
     * Does nothing while the image browser is open; otherwise it empties the selection without
     * redrawing any row.
     */
    public void clearSelectionIfIdle() {
        if (ZangiConversationManager.INSTANCE.isImageBrowserOpen()) return;
        getSelectionManager().clear();
    }

    /**
     * Order matters: the selected messages are cleared first, then each remembered position is
     * redrawn so its highlight goes away, and only then are the positions forgotten. Clearing the
     * positions first would leave tinted rows on screen.
     */
    public void clearSelectionAndRefresh() {
        getSelectionManager().clear();
        if (!getSelectionManager().getPositions().isEmpty()) {
            for (int i = 0; i < getSelectionManager().getPositions().size(); i++) {
                Integer itemPosition = getSelectionManager().getPositions().get(i);
                notifyItemAt(itemPosition);
            }
        }
        getSelectionManager().clearPositions();
    }

    /**
     * Takes the divider out and recomputes every row's date flag, since needsDateHeader never
     * shows a header right after the divider and the row below it may now need one. It then drops
     * pending messages, tells the screen, resets the marker state and redraws everything.
     */
    private void removeUnreadMarker() {
        synchronized (messages) {
            messages.remove(unreadMarker);
        }
        refreshDateHeaders(messages);
        pendingMessages.clear();
        if (conversationListener != null) {
            conversationListener.onUnreadMarkerRemoved();
        }
        unreadMarkerAdded = false;
        unreadCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Status info is offered only for the user's own messages in a group whose status value is
     * past pending; a null message gives false.
     */
    private boolean canShowStatusInfo(final ZangiMessage message, boolean isGroup) {
        if (message == null) return false;
        return isGroup && !message.isIncoming() && message.getStatus().getValue() > MessageStatus.pending.getValue();
    }

    private boolean isTextMessage(ZangiMessage message) {
        return message.getMessageType() == MessageType.text;
    }

    private static class EventHolder extends RecyclerView.ViewHolder {
        private EventHolder(View itemView) {
            super(itemView);
        }
    }

    private static class UnreadHolder extends RecyclerView.ViewHolder {
        private UnreadHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Pairs an item view with a MessageHolder. Invite rows get a filled SystemInviteHolder; the
     * default bubble type gets null, because its view is a ConversationItemView that holds its own
     * state.
     */
    public static class ContentHolder extends RecyclerView.ViewHolder {
        public MessageHolder content;

        private ContentHolder(View itemView, MessageHolder mholder) {
            super(itemView);
            content = mholder;
        }
    }

    /**
     * View references that createSystemInviteView fills by id; onTextUpdate does nothing in this
     * base class.
     */
    public class MessageHolder {
        TextView systemMessageDate;
        public TextView groupText;
        public RelativeLayout cardRelative;
        public RelativeLayout cloudLayout;
        public View smallBubble;
        public AvatarImageView contactAvatar;
        public View mainCard;

        public View systemMessageContainer;

        void onTextUpdate(String newText) {}
    }

    public class SystemInviteHolder extends MessageHolder {
       TextView systemContactName;
       TextView systemIncomingMessage;
       TextView systemLinkDescription;
       TextView systemInviteButton;
       TextView systemThankTextView;
    }

    /**
     * True only for exactly one selected message that is a group message, outgoing and past
     * pending status, and only when isGroup is true. The selection listener uses the result to
     * show or hide the info button.
     */
    private boolean canShowInfoFor(List<ZangiMessage> message, boolean isGroup) {
        if (message != null && message.size() == 1) {
            int size = message.size();
            if (!message.get(0).isGroup())
                return false;
            if ((isGroup && !message.get(0).isIncoming() && message.get(0).getStatus().getValue() > MessageStatus.pending.getValue())) {
                return true;
            }
        }
        return false;
    }

    public ConversationAdapter(Context mContext, FragmentActivity mActivity, ConversationScreen screen, Boolean isMethodCalled) {
        // With isMethodCalled true the constructor returns before any field is set, so context,
        // helper and selectionColor stay unset.
        if (isMethodCalled) return;
        context = mContext;
        activity = mActivity;
        // Resources.getColor with a theme exists from API 23 (M); older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectionColor = context.getResources().getColor(R.color.color_black_trans_3, context.getTheme());
        } else {
            selectionColor = context.getResources().getColor(R.color.color_black_trans_3);
        }
        if (screen != null) {
            this.screen = screen;
        }
        new MessageThumbnailLoader(context);
        // The helper gets the same list instance, so it sees every edit made here until
        // setMessages swaps the list.
        helper = new ConversationAdapterHelper(context);
        helper.setMessages(messages);
        helper.setScreen(this.screen);
        helper.setListener(this);
        initUnreadMarker();

        // Follows the RTL flag and is passed to every ConversationItemView and invite container
        // that gets created.
        showAvatar = RtlUtils.INSTANCE.isRtl();
    }

    /**
     * Gives the divider type unread, the current time, and an id built from a fixed prefix plus
     * that millisecond count.
     */
    private void initUnreadMarker() {
        unreadMarker.setMessageType(MessageType.unread);
        long now = System.currentTimeMillis();
        unreadMarker.setTime(now);
        unreadMarker.setMsgId("msgId" + now);
    }

    /**
     * Swaps the row whose msgId equals oldMsgId for newMsg, searching from the end, and returns
     * its index, or -1 when none matches or newMsg is null. A full redraw runs only when the row's
     * child view is on screen; the child index is the list index minus the first visible position.
     * For thumbnail image or video rows the redraw also needs the old row to be incoming; other
     * types always count as incoming.
     */
    public int replaceMessage(String oldMsgId, ZangiMessage newMsg) {
        if (newMsg == null) return -1;
        synchronized (messages) {
            Logger.info(LOG_TAG, "!!!!!Replace message which=" + oldMsgId + " with " + newMsg.getMsgId());
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMsgId().equals(oldMsgId)) {
                    View curView = null;
                    boolean isIncoming = true;
                    if (messages.get(i).getMessageType() == MessageType.thumb_image || messages.get(i).getMessageType() == MessageType.thumb_video) {
                        isIncoming = messages.get(i).isIncoming();
                    }
                    messages.set(i, newMsg);
                    try {
                        if (this.screen != null) {
                            int firstViewIdex = this.screen.getLinearLayoutManager().findFirstVisibleItemPosition();
                            curView = this.screen.getRecyclerView().getChildAt(i - firstViewIdex);
                        }
                        if (curView != null && isIncoming)
                            notifyDataSetChanged();
                        // A selected copy carrying newMsg's id is replaced as well, so the
                        // selection actions work on the new object.
                        if (!getSelectionManager().isEmpty()) {
                            for (int ss = getSelectionManager().getMessages().size() - 1; ss >= 0; ss--) {
                                if (getSelectionManager().getMessages().get(ss).getMsgId().equals(newMsg.getMsgId())) {
                                    getSelectionManager().getMessages().set(ss, newMsg);
                                    return i;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        notifyDataSetChanged();
                    }
                    return i;
                }
            }
            return -1;
        }
    }

    public void updateMessage(final ZangiMessage message) {
        if (conversationListener == null) {
            return;
        }
        conversationListener.onMessageChanged(message);
    }

    @Override
    public void updateLinkItem(ZangiMessage msg, int position) {
        updateMessageInPlace(msg);
    }

    /**
     * Only records the id on the helper; no row is redrawn here.
     */
    public void markRead(long curId) {
        helper.setSelectedId(curId);
    }

    public void notifyItemAt(final int index) {
        notifyItemChanged(index);
    }

    /**
     * Replaces the row that has the same msgId with msg and returns its index, or -1. The old
     * row's showDate and firstInGroup flags are copied first, so header and grouping state worked
     * out earlier survive the swap. Then the selection is brought in line and only that row is
     * redrawn.
     */
    public int updateMessageInPlace(ZangiMessage msg) {
        if (msg == null || messages == null)
            return -1;
        synchronized(messages) {
            Logger.info(LOG_TAG, "!!!!!Update message msg.getMsgId=" + msg.getMsgId());
            for (int i = messages.size() - 1; i >= 0; i--) {
                ZangiMessage cmsg = messages.get(i);
                if (cmsg.getMsgId().equals(msg.getMsgId())) {
                    msg.setShowDate(cmsg.isShowDate());
                    msg.setFirstInGroup(cmsg.isFirstInGroup());
                    messages.set(i, msg);
                    final int finalI = i;
                    try {
                        if (!getSelectionManager().isEmpty()) {
                            for (int ss = getSelectionManager().getMessages().size() - 1; ss >= 0; ss--) {
                                final ZangiMessage selectionMsg = getSelectionManager().getMessages().get(ss);
                                if (selectionMsg.getMsgId().equals(msg.getMsgId())) {
                                    // A delete-type update takes the message out of the selection
                                    // instead of swapping it.
                                    if (msg.getMessageType() == MessageType.delete) {
                                        if (getSelectionManager().getMessages().contains(selectionMsg))
                                            getSelectionManager().removeMessage(selectionMsg, -1);
                                        break;
                                    }
                                    getSelectionManager().getMessages().set(ss, msg);
                                    break;
                                }
                            }
                        }
                        notifyItemChanged(finalI);
                    } catch (Exception e) {
                        Logger.warn(LOG_TAG, "Item update failed: " + e.getMessage());
                        // If the single-row update throws, a full refresh is posted to the main
                        // thread.
                        MainApplication.Companion.getMainHandler().post(this::notifyDataSetChanged);
                    }
                    return finalI;
                }
            }
            return -1;
        }
    }

    /**
     * Copies only status and seen onto the existing object, so its flags and any selection
     * reference stay valid. The redraw is posted to the main handler, so the notify runs on the
     * main thread.
     */
    public void updateStatus(ZangiMessage msg) {
        if (msg == null || messages == null)
            return;
        synchronized(messages) {

            final List<ZangiMessage> m = messages;
            for (int i = m.size() - 1; i >= 0; i--) {
                if (m.get(i).getMsgId().equals(msg.getMsgId())) {
                    m.get(i).setStatus(msg.getStatus());
                    m.get(i).setSeen(msg.isSeen());
                    final int j = i;
                    MainApplication.Companion.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshRow(j);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * For each id, only the last matching row is touched, and only when its count differs. For
     * example, {id→5} on a row showing 3 sets 5 and posts one redraw; a row already at 5 posts
     * nothing.
     */
    public void updateViewCounts(HashMap<String, Integer> viewCount) {
        synchronized(messages) {
            final List<ZangiMessage> m = messages;

            for (String msgId: viewCount.keySet()) {
                int count = viewCount.get(msgId);
                for (int i = m.size() - 1; i >= 0; i--) {
                    ZangiMessage message = m.get(i);
                    if (message.getMsgId() != null &&
                            message.getMsgId().equals(msgId) && message.getViewCount() != count) {
                        message.setViewCount(count);
                        final int j = i;
                        MainApplication.Companion.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                refreshRowAfterView(j);
                            }
                        });
                        break;
                    }
                }
            }
        }
    }

    /**
     * The title extra is the string resource id itself (an int), not the resolved text.
     */
    private void startForward(ArrayList<String> messageIds) {
        Intent intent = new Intent(context, ForwardMessageActivity.class);
        intent.putStringArrayListExtra(AppConstants.forwardMessageIdsListKey, messageIds);
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        context.startActivity(intent);
    }

    private boolean isSameDay(long a, long b) {
        return dayFormat.format(a).equals(dayFormat.format(b));
    }

    /**
     * The label shown in date headers; needsDateHeader decides whether rows belong to the same day
     * by comparing these labels.
     */
    private String formatTime(ZangiMessage message) {
        return TimeFormatter.getDateLabel(context, message.getTime());
    }

    /**
     * The first row always gets a header. A row directly after the unread divider never does.
     * Otherwise a header appears when the previous row's label differs from dayLabel.
     */
    private boolean needsDateHeader(int position, String dayLabel) {
        if (position == 0) return true;
        ZangiMessage previous = messages.get(position - 1);
        if (previous.getMessageType() == MessageType.unread) {
            return false;
        }
        return messages.size() > position - 1 && !formatTime(previous).equals(dayLabel);
    }

    /**
     * Calls getZangiFileInfo on every file message on the background executor, holding the lock of
     * the list that was passed in; the return value is not used.
     */
    private void loadFileInfo(final List<ZangiMessage> messages) {
        MainApplication.Companion.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (messages) {
                    for (ZangiMessage message : messages) {
                        if (message.getMessageType() == MessageType.file) {
                            message.getZangiFileInfo();
                        }
                    }
                }
            }
        });
    }

    private void notifyMessage(ZangiMessage message) {
        if (conversationListener == null) return;
        conversationListener.onMessageChanged(message);
    }

    /**
     * Prepares one message's text on the background executor; `lock` keeps this from overlapping
     * with batch preparation.
     */
    private void saveInBackground(final ZangiMessage message) {
        MainApplication.Companion.getBackgroundExecutor().submit(new Runnable() {
            public void run() {
                saveMessage(message);
            }
        });
    }

    private void saveMessage(final ZangiMessage message) {
        synchronized (lock) {
            helper.prepareMessageText(message);
        }
    }

    private void saveMessages(List<ZangiMessage> messages) {
        saveMessagesSync(messages);
    }

    private void saveMessagesAsync(final List<ZangiMessage> messages) {
        if (messages == null || messages.isEmpty()) return;
        MainApplication.Companion.getBackgroundExecutor().submit(new Runnable() {
            public void run() {
                saveMessages(messages);
            }
        });
    }

    /**
     * Prepares texts from the last message to the first while holding `lock`; null or empty lists
     * return at once.
     */
    private void saveMessagesSync(List<ZangiMessage> messages) {
        if (messages == null || messages.isEmpty()) return;
        synchronized (lock) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                helper.prepareMessageText(messages.get(i));
            }
        }
    }

    /**
     * buildMenuOptions runs storage and contact lookups, so it goes to the AsyncTask thread pool
     * and posts its menu back to the main thread.
     */
    private void loadContactInfo(ZangiMessage message) {
        Executor e = AsyncTask.THREAD_POOL_EXECUTOR;
        e.execute(() -> buildMenuOptions(message));
    }

    /**
     * Event rows whose msgId equals the sensitiveContent type name get two text lines, all others
     * one. Both branches set the value because item views are recycled.
     */
    private void applySensitiveLines(final ZangiMessage cmsg, final EventItem eventItem) {
        if (cmsg.getMsgId().equals(MessageType.sensitiveContent.name())) {
            eventItem.getMessageText().setMaxLines(2);
        } else {
            eventItem.getMessageText().setMaxLines(1);
        }
    }

    /**
     * Recomputes firstInGroup for every row from the top. Info messages end a run. In groups, an
     * incoming row starts a run when its sender differs from the current run or the row before was
     * outgoing, and an outgoing row starts one after any incoming row. In one-to-one chats only
     * direction counts. Example in a group: incoming A, A, B, then outgoing, outgoing gives true,
     * false, true, true, false.
     */
    private void updateGroupFlags() {
        synchronized(messages) {
            String currentId = null;
            int currentType = -1;
            for (int i = 0; i < messages.size(); i++) {
                ZangiMessage cmsg = messages.get(i);
                // A null row or a missing open conversation stops the pass, and later rows keep
                // their old flags.
                if (cmsg == null) return;
                if (ZangiConversationManager.INSTANCE.getCurrentConversation() == null) return;
                if (cmsg.isInfoMessage()) {
                    currentId = null;
                    currentType = -1;
                    continue;
                }
                if (ZangiConversationManager.INSTANCE.getCurrentConversation().isGroup()) {
                    if (cmsg.isIncoming()) {
                        if (!cmsg.getFrom().equals(currentId) || currentType != 1) {
                            currentId = cmsg.getFrom();
                            cmsg.setFirstInGroup(true);
                            currentType = 1;
                            continue;
                        }
                        cmsg.setFirstInGroup(false);
                    } else {
                        if (currentType != 0) {
                            cmsg.setFirstInGroup(true);
                            currentType = 0;
                        } else {
                            cmsg.setFirstInGroup(false);
                        }
                    }
                } else {
                    if (cmsg.isIncoming()) {
                        if (currentType != 1) {
                            cmsg.setFirstInGroup(true);
                            currentType = 1;
                        } else {
                            cmsg.setFirstInGroup(false);
                        }
                    } else {
                        if (currentType != 0) {
                            cmsg.setFirstInGroup(true);
                            currentType = 0;
                        } else {
                            cmsg.setFirstInGroup(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread. It looks up the stored tel: number if one exists, otherwise the
     * message text, formats it with the user's zip code and searches stored contacts. For an
     * unknown number, a non-null result from resolveContactNumber marks it as an app user. A match
     * with the user's own configured number gives the short menu. The chosen list goes to
     * showContactMenu on the main thread.
     */
    private void buildMenuOptions(ZangiMessage cmsg) {
        ContactNumber contactNumber = null;
        Contact contact = null;
        boolean isMe = false;
        boolean isZangi = false;

        String lookupText = linkPhoneNumber != null ? linkPhoneNumber : cmsg.getMsg();
        String formattedNumberByTool = AppUtils.formatPhoneNumber(lookupText,
                AppUtils.getIdentityZipCode(), false);
        ContactNumber cn = ZangiEngine.getInstance().getStorageService().getContactNumber(formattedNumberByTool, null);

        if (cn != null) {
            contact = cn.getFirstContact();
        }

        if (contact == null) {
            List<String> email = new ArrayList<String>();
            List<String> phone = new ArrayList<String>();
            if (emailMode) {
                email.add(cmsg.getMsg());
            } else {
                phone.add(formattedNumberByTool == null ? "" : formattedNumberByTool);
            }
            isZangi = false;
            // The user's own number comes from the config service; it is compared with the
            // looked-up text to detect a tap on one's own number.
            String myDisplayNumber = ZangiEngine.getInstance().getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
            isMe = lookupText.equals(myDisplayNumber);
            contactNumber = AppUtils.resolveContactNumber(email, phone, false);
            if (contactNumber != null) {
                isZangi = true;
            }
        } else {
            isZangi = contact.isZangi();
            isMe = contact.isMe();
            if (emailMode)
                cmsg.setEmail(cmsg.getMsg());
        }
        List<Integer> menuList = new ArrayList<Integer>();
        Contact finalContact = contact;
        boolean notInContacts = finalContact == null;
        // The list order is the on-screen order. Your own number gets message, copy, forward and
        // delete. App users get call and message actions, with video, call-out and call-back each
        // behind its feature flag. Other numbers get invite on outgoing messages plus the call-out
        // and call-back options.
        if (isMe) {
            menuList.add(R.string.message_from_message);
            menuList.add(R.string.copy_title_message);
            menuList.add(R.string.forward_title);
            menuList.add(R.string.delete);
        } else if (isZangi) {
            // Add contact appears only for incoming messages from numbers that are not saved
            // contacts.
            if (notInContacts && cmsg.isIncoming()) {
                menuList.add(R.string.add_contact);
            }
            menuList.add(R.string.call_from_message);
            if (AppConstants.videoCallEnabled) {
                menuList.add(R.string.video_call);
            }
            menuList.add(R.string.message_from_message);
            if (AppConstants.callOutEnabled && !emailMode) {
                menuList.add(R.string.call_out);
            }
            if (AppConstants.callBackEnabled) {
                menuList.add(R.string.call_back_from_message);
            }
            menuList.add(R.string.copy_title_message);
            menuList.add(R.string.forward_title);
            menuList.add(R.string.delete);
        } else {
            if (notInContacts && cmsg.isIncoming()) {
                menuList.add(R.string.add_contact);
            }
            if (!cmsg.isIncoming()) {
                menuList.add(R.string.invite);
            }
            if (AppConstants.callOutEnabled && !emailMode) {
                menuList.add(R.string.call_out);
            }

            if (AppConstants.callBackEnabled) {
                menuList.add(R.string.call_back_from_message);
            }
            menuList.add(R.string.copy_title_message);
            menuList.add(R.string.forward_title);
            menuList.add(R.string.delete);

        }
        // Copied into locals that are never reassigned, because the anonymous Runnable can capture
        // only effectively final variables.
        Contact contact1 = finalContact;
        List<Integer> menuList1 = menuList;
        ContactNumber contactNumber1 = contactNumber;
        MainApplication.Companion.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                showContactMenu(menuList1, cmsg, contact1, contactNumber1);
            }
        });
    }

    private void showContactMenu(List menuList, ZangiMessage message, Contact contact, ContactNumber contactNumber) {
        if (menuListener != null) {
            menuListener.showMenu(menuList, message, contact, contactNumber);
        }
    }

    private void startContactLookup(ZangiMessage message) {
        if (conversationListener != null) {
            conversationListener.prepareOpen();
        }
        loadContactInfo(message);
    }

    public Map<String, Float> getEmojiScales() {
        return helper.getWidthCache();
    }

    public Map<String, Spanned> getSpannedEmojis() {
        return helper.getSpannedCache();
    }

    /**
     * Bind order matters: date and grouping flags are set on the message before the item view
     * reads them in updateItem. Message rows draw through ConversationItemView, event and divider
     * rows through their own views, and invites through the SystemInviteHolder. Afterwards,
     * holder-based rows get their selection tint. Message rows get their LockedCache, message and
     * position set, which their own click handlers read later.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        int viewType = mHolder.getItemViewType();
        boolean isMediaParent = true;

        final ZangiMessage mSelectedMessage = getMessage(position);
        // True when this row ends a run of messages (see isLastInGroup); it is passed to the item
        // views as forUpdate.
        boolean forUpdate = isLastInGroup(position, mSelectedMessage);

        Conversation conv = ZangiConversationManager.INSTANCE.getCurrentConversation();
        // The first incoming message that carries an email fills in a one-to-one conversation's
        // missing display email, and the conversation is saved to storage.
        if (conv != null && !conv.isGroup() && TextUtils.isEmpty(conv.getDisplayEmail()) && !TextUtils.isEmpty(mSelectedMessage.getEmail()) && mSelectedMessage.isIncoming()) {
            conv.setDisplayEmail(mSelectedMessage.getEmail());
            BaseZangiFragment.getStorageService().updateConversation(conv);
        }

        // Binding the scroll target while the user is not scrolling means the new messages are on
        // screen, so the button hides and the pending queue is dropped.
        if (conversationListener != null && conversationListener.getScrollToBottomView() != null && scrollTargetMessage != null && mSelectedMessage.getMsgId().equals(scrollTargetMessage.getMsgId())) {
            if (conversationListener.getScrollToBottomView().getVisibility() == View.VISIBLE && !conversationListener.isUserScrolling()) {
                conversationListener.getScrollToBottomView().setVisibility(View.GONE);
                pendingMessages.clear();
            }
        }

        /* Grouping */
        if (mSelectedMessage.isGroup()) {
            // Group messages recompute the flags of the whole list on every bind, so a change
            // anywhere above shows up here.
            updateGroupFlags();
        }

        // False for rows that have no LockedCache: events, invites and the divider.
        boolean isCalculatable = true;

        switch (viewType) {
            case TYPE_MESSAGE: {
                updateSectionHeader(mSelectedMessage, (ConversationItemView) mHolder.itemView, position);
                if(conv!=null) mSelectedMessage.setPersonal(conv.isPersonal());
                // Fetches the cached layout calculations for this message, keyed by msgId.
                LockedCache calcObj = LockedCache.Companion.obtain(mSelectedMessage.getMsgId(), mSelectedMessage, true);
                ((ConversationItemView) mHolder.itemView).updateItem(mSelectedMessage, forUpdate, mHolder.getItemViewType(), position, getChatJid(), calcObj);
                isMediaParent = false;
                break;
            }
            case TYPE_EVENT: {
                updateEventDateHeader(mSelectedMessage, (EventItem) mHolder.itemView, position);
                applySensitiveLines(mSelectedMessage, (EventItem) mHolder.itemView);
                ((EventItem) mHolder.itemView).updateItem(mSelectedMessage);
                isMediaParent = false;
                isCalculatable = false;
                break;
            }
            case TYPE_SYSTEM_RECEIVED:
            case TYPE_MY_SYSTEM_INVITE: {
                // For invites, onTextUpdate runs first, then the container is configured, then it
                // is updated and its date header is set.
                SystemInviteHolder mholder = (SystemInviteHolder) ((ContentHolder) mHolder).content;
                mholder.onTextUpdate(mSelectedMessage.getMsgId());
                bindSystemInvite(mSelectedMessage,mholder,position, viewType == TYPE_SYSTEM_RECEIVED);
                updateSystemInvite(mSelectedMessage,mholder,position,viewType == TYPE_SYSTEM_RECEIVED, forUpdate);
                isCalculatable = false;
                break;
            }
            case TYPE_UNREAD: {
                ((UnreadInfoItem) mHolder.itemView).configure(position);
                isMediaParent = false;
                isCalculatable = false;
                break;
            }
            default:
                break;
        }

        // Only invite rows and unmatched types reach this branch; for unmatched types the holder's
        // content is null, so nothing is attached.
        if (isMediaParent) {
            final MessageHolder messageHolder = ((ContentHolder) mHolder).content;

            if (messageHolder != null) {
                if (isCalculatable && messageHolder.cloudLayout != null) {
                    messageHolder.cloudLayout.setOnClickListener((v) -> onRowClick(mSelectedMessage, messageHolder, position, v));
                    messageHolder.cloudLayout.setOnLongClickListener((v) -> onRowLongClick(position, messageHolder, v));
                }

                // The tint goes on the inner cloud layout; the outer item view is cleared to 0 at
                // the end.
                if (messageHolder.cloudLayout != null) {
                    if (selectionManager != null && getSelectionManager().getMessages().contains(mSelectedMessage)) {
                        messageHolder.cloudLayout.setBackgroundColor(selectionColor);
                    } else {
                        messageHolder.cloudLayout.setBackgroundColor(0);
                    }
                }
            }
        } else {
            // Of the types that reach this branch, only TYPE_MESSAGE is calculable; for events and
            // the divider convItemView stays null.
            ConversationItemView convItemView = null;
            LockedCache calcObj = null;
            if (isCalculatable) {
                String msgId = mSelectedMessage.getMsgId();
                calcObj = LockedCache.Companion.obtain(msgId, mSelectedMessage, true);
                convItemView = (ConversationItemView) mHolder.itemView;
                convItemView.setCalculationObj(calcObj);
                convItemView.setMessage(mSelectedMessage);
                convItemView.setPosition(position);
            }
            if (convItemView != null) {
                if (selectionManager != null && getSelectionManager().getMessages().contains(mSelectedMessage)) {
                    convItemView.setBgColor(selectionColor);
                } else {
                    convItemView.setBgColor(0);
                }
            }
        }
        // Clears any background a recycled view kept; selection tint lives on the inner views
        // instead.
        mHolder.itemView.setBackgroundColor(0);
    }

    /**
     * Acts only when a selection already exists: tapping a selected row removes it, tapping
     * another adds it. The tint goes on the ConversationItemView or on the plain view. With no
     * selection it only clears the tint; starting a selection is startSelection's job. It returns
     * early with no manager or a disabled listener.
     */
    private void toggleSelection(int position, View item) {
        if (selectionManager == null) {
            return;
        }
        if (!conversationListener.isEnabled()) return;
        List<ZangiMessage> selectedItems = getSelectionManager().getMessages();

        ConversationItemView cnView = null;

        if (item instanceof ConversationItemView) {
            cnView = (ConversationItemView) item;
        }

        if (selectedItems.size() > 0) {
            // Skips positions beyond the list, which can be stale after rows were removed.
            if (messages.size() > position) {
                ZangiMessage element = getMessage(position);
                if (selectedItems.contains(element)) {
                    getSelectionManager().removeMessage(element, position);
                    if (cnView != null) {
                        cnView.setBgColor(0);
                    } else {
                        item.setBackgroundColor(0);
                    }
                } else {
                    getSelectionManager().addMessage(element, position);
                    item.setBackgroundColor(0);
                    if (cnView != null) {
                        cnView.setBgColor(selectionColor);
                    } else {
                        item.setBackgroundColor(selectionColor);
                    }
                }
            }
        } else {
            if (cnView != null) {
                ((ConversationItemView) item).setBgColor(0);
            } else {
                item.setBackgroundColor(0);
            }
        }
    }

    @Override
    public void itemsOnClickFunctionality(int position, ConversationItemView mCnView) {
        toggleSelection(position, mCnView);
    }

    @Override
    public void itemsOnLongClickFunctionality(int position, ConversationItemView mCnView) {
        startSelection(position, mCnView);
    }

    /**
     * A long press starts a selection only when nothing is selected yet, the conversation is not
     * server-backed and the listener is enabled. Returning true tells the long-click listener that
     * the event was consumed.
     */
    private boolean startSelection(int position, View item) {
        if (ZangiConversationManager.INSTANCE.getCurrentConversation() != null && ZangiConversationManager.INSTANCE.getCurrentConversation().isFromServer()) return false;
        if (!conversationListener.isEnabled()) return false;
        if (getSelectionManager().getMessages().size() == 0) {
            if (position >= getItemCount()) {
                Logger.warn(LOG_TAG, "Wrong position, size is " + getItemCount() + " position is" + position);
                return false;
            }
            ZangiMessage message = null;
            try {
                // getMessage throws IndexOutOfBoundsException for a bad position; it is logged and
                // the message stays null, so nothing is selected.
                message = getMessage(position);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "Wrong position, error message = " + e.getMessage());
            }
            if (message != null) {
                getSelectionManager().addMessage(message, position);
                if (item instanceof ConversationItemView) {
                    ((ConversationItemView) item).setBgColor(selectionColor);
                } else {
                    item.setBackgroundColor(selectionColor);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Used for invite rows. It compares day labels through needsDateHeader, so it also skips a
     * header after the divider, unlike the event and message variants below, which compare day
     * keys.
     */
    private void updateDateHeader(ZangiMessage message, MessageHolder holder, int position) {
        if (needsDateHeader(position, formatTime(message))) {
            message.setShowDate(true);
        }
        else {
            message.setShowDate(false);
        }
        if (message.isShowDate()) {
            holder.groupText.setVisibility(View.VISIBLE);
            holder.groupText.setText(formatTime(message));
        }
        else {
            holder.groupText.setVisibility(View.GONE);
        }
    }

    /**
     * Compares day keys with the row just above. Unlike needsDateHeader it does not skip after the
     * divider, so the divider's creation time counts as the previous day.
     */
    private void updateEventDateHeader(ZangiMessage message, EventItem eventItem, int position) {
        if (position == 0) {
            message.setShowDate(true);
        }
        else {
            long lastTime = messages.get(position -1).getTime();
            if (!isSameDay(message.getTime(), lastTime)) {
                message.setShowDate(true);
            }
            else {
                message.setShowDate(false);
            }
        }
        if (message.isShowDate()) {
            eventItem.getSectionNameByDate().setVisibility(View.VISIBLE);
            eventItem.getSectionNameByDate().setText(formatTime(message));
        }
        else {
            if (eventItem.get_sectionNameByDate() != null) {
                eventItem.getSectionNameByDate().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same day-key rule as for event rows, applied to a message bubble's section label.
     */
    private void updateSectionHeader(ZangiMessage message, ConversationItemView cnView, int position) {
        if (position == 0) {
            message.setShowDate(true);
        }
        else {
            long lastTime = messages.get(position - 1).getTime();
            if (!isSameDay(message.getTime(), lastTime)) {
                message.setShowDate(true);
            }
            else {
                message.setShowDate(false);
            }
        }
        if (message.isShowDate()) {
            cnView.getSectionNameByDate().setVisibility(View.VISIBLE);
            cnView.getSectionNameByDate().setText(formatTime(message));
        }
        else {
            if (cnView.getMSectionNameByDate() != null) {
                cnView.getSectionNameByDate().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Casts the container found by id to BuildViewSystemInvite. Passing linkClickListener makes
     * taps on invite links follow the same path as taps on bubble links.
     */
    private void bindSystemInvite(ZangiMessage message,SystemInviteHolder systemHolder, int position, boolean incoming){
        BuildViewSystemInvite buildViewSystemInviteView = (BuildViewSystemInvite) systemHolder.systemMessageContainer;
        buildViewSystemInviteView.configureView(message,getChatJid(),position, systemHolder, linkClickListener, incoming);
    }

    private void updateSystemInvite(ZangiMessage message, SystemInviteHolder mHolder, int position, boolean incoming, boolean forUpdate) {
        BuildViewSystemInvite parentView = (BuildViewSystemInvite) mHolder.systemMessageContainer;
        parentView.updateItem(message, mHolder, position, incoming,forUpdate);
        updateDateHeader(message,mHolder,position);
    }

    /**
     * A row ends its run when it is the last row, or when the next row is a group event (type
     * value from group_create to kick), delete or group_delete. It also ends when direction
     * changes or a non-null sender differs from the next sender. Info messages are never last. For
     * example, the next row from the same sender in the same direction gives false.
     */
    private boolean isLastInGroup(int position,ZangiMessage cmsg) {
        if (cmsg.isInfoMessage()) return false;
        int nextIndex = position + 1;
        if (nextIndex >= messages.size()) return true;
        ZangiMessage nextMessage = messages.get(nextIndex);
        if ((nextMessage.getMessageType().getValue() >= MessageType.group_create.getValue() && nextMessage.getMessageType().getValue() <=
                MessageType.kick.getValue()) || nextMessage.getMessageType() == MessageType.delete ||
                nextMessage.getMessageType() == MessageType.group_delete) {
            return true;
        } else {
            if (nextMessage.isIncoming() != cmsg.isIncoming()) {
                return true;
            } else {
                if (cmsg.getFrom() != null && !cmsg.getFrom().equals(nextMessage.getFrom())) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Ids equal positions, so they change whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        ZangiMessage message = getMessage(position);
       // The returned values match the TYPE_ constants that onCreateViewHolder and
       // onBindViewHolder switch on.
       return message.getMsgStrictType(false);
    }

    public ZangiMessage getMessage(int position) {
        // Locked so that a read does not interleave with edits made under the same lock; a
        // position outside the list throws IndexOutOfBoundsException.
        synchronized (messages) {
            return messages.get(position);
        }
    }

    /**
     * 0 is View.VISIBLE. Any exception, such as a missing screen, counts as not visible.
     */
    private boolean isKickBottomVisible() {
        try {
            ConversationScreen conversationScreen = ZangiConversationManager.INSTANCE.getConversationViewRef().get();
            if (conversationScreen.getMKickBottomLayout().getVisibility() == 0) {
                return true;
            }
        }catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Builds one of two menus. With no active selection there is a short list: copy, status info,
     * delete and forward. Otherwise a fuller list is built: save-to-gallery for files in the temp
     * folder, reply unless server-backed, copy for text, status info outside channels, delete,
     * edit for the user's own text when the kick bar is hidden, and forward and share outside
     * sensitive channels, with share not offered for stickers. System messages get only copy and
     * delete. The listener receives the resource ids.
     */
    private void showMessageMenu(String number, Context context, ZangiMessage message) {

        List<Integer> menuList = new ArrayList<Integer>();
        if (message == null) return;
        if (!conversationListener.isSelectionActive()) {
            if (MessageType.system != message.getMessageType()) {
                menuList.add(R.string.copy_title_message);
                if (canShowStatusInfo(message, ZangiConversationManager.INSTANCE.getCurrentConversation() != null ? ZangiConversationManager.INSTANCE.getCurrentConversation().isGroup() : false)) {
                    menuList.add(R.string.msg_status_info);
                }
                menuList.add(R.string.delete);
                menuList.add(R.string.forward_title);
            } else {
                menuList.add(R.string.copy_title_message);
                menuList.add(R.string.delete);
            }
            String[] menuListArr = new String[menuList.size()];
            for (int i = 0; i < menuListArr.length; i++) {
                menuListArr[i] = context.getResources().getString(menuList.get(i));
            }

            if (menuListener != null) {
                menuListener.showMenu(menuList, message, null, null);
            }

        } else {
            if (MessageType.system != message.getMessageType()) {
                if (message.getFilePath().contains(StoragePaths.instance.getTempDir())) {
                    menuList.add(R.string.save_to_gallery);
                }
                boolean isKickBottom = isKickBottomVisible();

                if (!ZangiConversationManager.INSTANCE.getCurrentConversation().isFromServer()) {
                    menuList.add(R.string.reply);
                }

                if(isTextMessage(message)) {
                    menuList.add(R.string.copy_title_message);
                }

                boolean isGroup = ZangiConversationManager.INSTANCE.getCurrentConversation() != null ? ZangiConversationManager.INSTANCE.getCurrentConversation().isGroup() : false;
                boolean isChannel = ZangiConversationManager.INSTANCE.getCurrentConversation() != null ? ZangiConversationManager.INSTANCE.getCurrentConversation().isChannel() : false;
                if (canShowStatusInfo(message, isGroup) && !isChannel) {
                    menuList.add(R.string.msg_status_info);
                }
                menuList.add(R.string.delete);

                if (!message.isIncoming() && !isKickBottom && message.getMessageType() == MessageType.text) {
                    menuList.add(R.string.edit);
                }

                if(!ZangiConversationManager.INSTANCE.getCurrentConversation().isSensitiveChannel())
                    menuList.add(R.string.forward_title);

                if (MessageType.sticker != message.getMessageType() && !ZangiConversationManager.INSTANCE.getCurrentConversation().isSensitiveChannel())
                    menuList.add(R.string.share_media);
            } else {
                menuList.add(R.string.copy_title_message);
                menuList.add(R.string.delete);
            }

            String[] menuListArr = new String[menuList.size()];
            for (int i = 0; i < menuListArr.length; i++) {
                menuListArr[i] = context.getResources().getString(menuList.get(i));
            }

            if (menuListener != null) {
                menuListener.showMenu(menuList, message, null, null);
            }
        }
    }

    /**
     * Delete for me: each voice message triggers onVoiceMessagesUpdated, each other message posts
     * FILE_DELETED, and every message is removed locally before the dialog closes. Delete
     * everywhere closes this dialog and opens a confirmation.
     */
    private void showDeleteDialog(List<ZangiMessage> mList, boolean fromImageBrowser) {
        DataStorageDialog.DialogDelegate dialogDelegate = new DataStorageDialog.DialogDelegate() {
            @Override
            public void onTextSelected(String itemName) {
                if (context.getString(R.string.delete_for_me).equals(itemName)) {
                    for(ZangiMessage msg : mList) {
                        if (msg.getMessageType() == MessageType.voice) {
                            conversationListener.onVoiceMessagesUpdated();
                        } else{
                            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationType.FILE_DELETED, msg);
                        }

                        removeMessage(msg);
                    }

                    // The selection is kept while the image browser is open, the same rule used
                    // after other deletions.
                    if (!ZangiConversationManager.INSTANCE.isImageBrowserOpen()) {
                        getSelectionManager().clear();
                    }
                    if (fromImageBrowser) {
                        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));
                    }
                    AlertDialogHelper.dismissDialog();
                } else if (context.getString(R.string.delete_message_everywhere).equals(itemName)) {
                    AlertDialogHelper.dismissDialog();
                    showDeleteEverywhereDialog(mList, fromImageBrowser);
                }
            }

            @Override
            public void onIndexSelected(int length) {

            }

            @Override
            public void onListSelected(List<String> selectedPaths) {

            }
        };

        AlertDialogHelper.showDataStorageDialog(context, new Object(), DataStorageDialog.AlertType.DELETE_MESSAGE, dialogDelegate);
    }

    /**
     * Cancel clears the selection (unless the image browser is open) and redraws; confirm hands
     * the list to deleteMessages. Width and styling are applied after show().
     */
    private void showDeleteEverywhereDialog(List<ZangiMessage> mList, boolean fromImageBrowser) {
        AlertDialog.Builder alertDialog = AlertDialogHelper.createAlertBuilder(context);
        alertDialog.setTitle(context.getResources().getString(R.string.delete_message_everywhere));
        alertDialog.setMessage(context.getResources().getString(R.string.delete_every_where_message));
        alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel).toUpperCase(), (dialog, which) -> {
            onCancelDelete(dialog, which);
        });

        alertDialog.setPositiveButton(context.getResources().getString(R.string.delete).toUpperCase(), (dialog, which) -> {
            onConfirmDelete(mList, fromImageBrowser, dialog, which);
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogHelper.styleDialog(dialog);
    }

    private void onCancelDelete(DialogInterface dialog, int i) {
        if (!ZangiConversationManager.INSTANCE.isImageBrowserOpen()) {
            getSelectionManager().clear();
        }
        notifyDataSetChanged();
    }

    private void onConfirmDelete(List<ZangiMessage> mList, boolean fromImageBrowser, DialogInterface dialog, int i) {
        deleteMessages(mList, fromImageBrowser);
    }

    public void copyText(String text) {
        CallHelper.copyText(activity, "conversation_text", text);
    }

    /**
     * The status screen receives the chat jid and the msgId as string arguments.
     */
    private void openMessageInfo(ZangiMessage message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.zalrebex.elloapp.c_jid", message.getChat());
        bundle.putString("com.zalrebex.elloapp.msg_id", message.getMsgId());
        NotificationHelper.getInstance().getScreenService().showFragmentWithArgs(MessageStatusFragment.class, bundle);
    }

    /**
     * In selection mode a tap toggles the row. Otherwise the sticker's package must resolve, and
     * the menu opens only when the package id parses below 2000 or the sticker file exists on
     * disk. A non-numeric package id makes parseInt throw.
     */
    private void handleStickerClick(ZangiMessage mesage, View item, int position) {
        if (isSelectionMode()) {
            toggleSelection(position, item);
        } else {
            StickerManager.StickerFileRef ref = helper.getStickerService().getStickerSet(mesage.getMsgInfo());
            if (ref ==  null) return;
            File file = helper.getStickerService().getStickerFile(ref.getFileName(true), context);
            if (Integer.parseInt(ref.getPackageId()) < 2000 || file.exists()) {
                openMessage(mesage.getMsg(), context, mesage);
            }
        }
    }

    /**
     * Same rule as handleStickerClick, but the toggle and tint act on the holder's cloud layout.
     */
    private void handleIncomingSticker(ZangiMessage message, MessageHolder mHolder, int position) {
        if (isSelectionMode()) {
            toggleSelection(position, mHolder.cloudLayout);
        } else {
            StickerManager.StickerFileRef ref = helper.getStickerService().getStickerSet(message.getMsgInfo());
            if (ref ==  null) return;
            File file = helper.getStickerService().getStickerFile(ref.getFileName(true), context);
            if (Integer.parseInt(ref.getPackageId()) < 2000 || file.exists()) {
                openMessage(message.getMsg(), context, message);
            }
        }
    }

    private void showMessageMenuDelayed(String number, Context context, ZangiMessage message) {
        showMessageMenu(number, context, message);
    }

    /**
     * prepareOpen runs first and the menu follows 100 ms later, posted to a Handler on the calling
     * thread's Looper.
     */
    private void openMessage(String number, Context context, ZangiMessage message) {
        if (conversationListener != null) {
            conversationListener.prepareOpen();
        }

        new Handler().postDelayed(() -> showMessageMenuDelayed(number, context, message), 100);
    }

    /**
     * Shared by bubbles and invite rows. With a url it needs a connection, and a user whose status
     * in a sensitive channel is NO_MEMBER gets nothing. A null url opens the message menu instead,
     * after checking that the position is inside the list.
     */
    private LinkClickListener linkClickListener = new LinkClickListener() {

        @Override
        public void onLinkClick(View view, String url, int position) {
            if (isSelectionMode()) {
                toggleSelection(position, view);
            } else {
                if (url != null) {
                    if (NotificationHelper.getInstance().getConnectionService().isConnected()) {
                        ZangiMessage msg = messages.get(position);
                        Conversation conv = ConversationsCache.INSTANCE.getConversationByJid(msg.getChat());
                        if (conv != null &&  conv.isSensitiveChannel()){
                            if (conv.getZangiGroup() != null) {
                                if (conv.getZangiGroup().getChannel().getUserStatus() == UserStatus.NO_MEMBER.ordinal()) return;
                            }
                        }
                        handleLinkClick(url, msg);
                    } else {
                        BaseZangiFragment.showCustomToastRes(context, R.string.not_connected);
                    }
                } else {
                    if (position > messages.size() - 1) {
                        Logger.error(LOG_TAG, "Invalid index, size is " + messages.size() + " index is" + position);
                        return;
                    }
                    ZangiMessage message = messages.get(position);
                    openMessage(message.getMsg(), context, message);
                }
            }
        }
    };

    /**
     * Time of the last mailto launch; taps within 1500 ms of it are ignored.
     */
    private Long lastEmailOpenTime = 0L;

    /**
     * Normalized number from the last tel: link; buildMenuOptions uses it instead of the message
     * text while it is set.
     */
    private String linkPhoneNumber = null;

    /**
     * Dispatches on the prefix: http opens a browser. tel: longer than 12 characters is normalized
     * and starts the contact lookup, or shows an invalid-number toast. mailto: longer than 10
     * characters opens an email composer. A url starting with minutes opens FreeMinutesFragment
     * when that feature flag is on.
     */
    private void handleLinkClick(String url, ZangiMessage cmsg) {
        emailMode = false;
        if (url.startsWith("http")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
            // Activity.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Logger.info(LOG_TAG, "" + e);
            }
        } else if (url.startsWith("tel:") && url.length() > 12) {
            String normalizedForCall = AppUtils.normalizePhoneNumber(url.substring(url.indexOf(":") + 1, url.length()), AppUtils.getIdentityZipCode(), false);
            Logger.info(LOG_TAG, "valid number=" + normalizedForCall);
            if (normalizedForCall != null) {
                linkPhoneNumber = normalizedForCall;
                startContactLookup(cmsg);
            } else {
                Toast.makeText(context, R.string.invalid_number, Toast.LENGTH_LONG).show();
            }
        } else if (url.startsWith("mailto:") && url.length() > 10) {
            emailMode = true;
            // For example, a second tap 800 ms after the last launch returns here; one 2000 ms
            // later goes through and updates the time.
            boolean check = ((Long)System.currentTimeMillis() - lastEmailOpenTime < 1500);
            if (check) return;
            lastEmailOpenTime = System.currentTimeMillis();
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto: uri limits the choice to email apps; the
                // address goes in EXTRA_EMAIL with the prefix stripped.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{url.startsWith("mailto:") ? url.replace("mailto:", "").trim() : url});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                activity.startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "There are no email client installed on your device.", Toast.LENGTH_SHORT).show();
            }
        } else if (AppConstants.freeMinutesEnabled) {
            if (url.startsWith("minutes")) {
                NotificationHelper.getInstance().getScreenService().openScreen(FreeMinutesFragment.class);
            }
        }
    }

    private void onRowClick(ZangiMessage message, MessageHolder cHolder, int position, View v) {
        onMessageClick(message, cHolder, position);
    }

    /**
     * Incoming stickers are checked first because they handle selection themselves. Then a
     * selection toggles the row, and an open input panel is closed instead of opening the menu.
     */
    private void onMessageClick(ZangiMessage message, MessageHolder cHolder, int position) {
        MessageType messageType = message.getMessageType();
        boolean isIncoming = message.isIncoming();
        if (messageType == MessageType.sticker && isIncoming) {
            handleIncomingSticker(message, cHolder, position);
        } else if (isSelectionMode()) {
            toggleSelection(position, cHolder.cloudLayout);
        } else {
            if (conversationListener.isInputPanelOpen()) {
                conversationListener.closeInputPanel();
            } else {
                openMessage(message.getMsg(), context, message);
            }
        }
    }

    private boolean onRowLongClick(int position, MessageHolder cHolder, View v) {
        return startSelection(position, cHolder.cloudLayout);
    }

    /**
     * Event and divider rows get bare holders. Invites get a ContentHolder with a filled
     * SystemInviteHolder. Every other type gets a ConversationItemView with null content, wired to
     * the selection manager, click, long-click and link listeners.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_EVENT:
                EventItem eventItem = new EventItem(context);
                return new EventHolder(eventItem);
            case TYPE_UNREAD: {
                final UnreadInfoItem mUnreadItem = new UnreadInfoItem(context, helper);
                // Tapping the divider removes it.
                mUnreadItem.setOnClickListener((v) -> onUnreadClick(v));
                return new UnreadHolder(mUnreadItem);
            }
            case TYPE_SYSTEM_RECEIVED:
            case TYPE_MY_SYSTEM_INVITE:{
                SystemInviteHolder holder = new SystemInviteHolder();
                View systemInviteView = createSystemInviteView(holder);
                return new ContentHolder(systemInviteView, holder);
            }
            default: {
                ConversationItemView cnView = new ConversationItemView(context, activity, showAvatar, helper, this);
                cnView.setMSelectionManager(getSelectionManager());
                final ContentHolder mConHolder = new ContentHolder(cnView, null);
                cnView.setOnClickListener((v) -> onMediaClick(cnView,mConHolder,v));
                cnView.setOnLongClickListener((v) ->  onItemLongClick(cnView,v));
                cnView.setLinkMovementMethodClickListener(linkClickListener);
                return mConHolder;
            }
        }
    }

    /**
     * Looks up the shared incoming-bubble views by id, then adds the invite view into the main
     * card, which is a CardView from Lollipop and a RelativeLayout before it. The invite fields
     * are looked up after the add, so ids inside the added view can be reached from parent.
     */
    private View createSystemInviteView(SystemInviteHolder mHolder){
        IncomingMessagesContainer parent = new IncomingMessagesContainer(context, showAvatar);
        BuildViewSystemInvite systemView = new BuildViewSystemInvite(context,helper);
        mHolder.groupText = parent.findViewById(R.id.incoming_messages_group_text);
        mHolder.cloudLayout = parent.findViewById(R.id.incoming_messages_cloud_layout);
        mHolder.contactAvatar =  parent.findViewById(R.id.incoming_messages_contact_avatar);
        mHolder.cardRelative = parent.findViewById(R.id.incoming_messages_card_relative);
        mHolder.smallBubble = parent.findViewById(R.id.incoming_messages_small_bubble);
        mHolder.mainCard = parent.findViewById(R.id.incoming_messages_main_card);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((CardView) mHolder.mainCard).addView(systemView);
        } else {
            ((RelativeLayout) mHolder.mainCard).addView(systemView);
        }

        mHolder.systemMessageContainer = parent.findViewById(R.id.system_message_container);
        mHolder.systemContactName = parent.findViewById(R.id.system_contact_name);
        mHolder.systemIncomingMessage = parent.findViewById(R.id.system_incoming_message);
        mHolder.systemLinkDescription = parent.findViewById(R.id.system_link_description);
        mHolder.systemInviteButton = parent.findViewById(R.id.system_invite_button);
        mHolder.systemThankTextView = parent.findViewById(R.id.system_thank_text_view);
        mHolder.systemMessageDate = parent.findViewById(R.id.system_message_date);
        return parent;
    }

    private void refreshRow(int position) {
        this.notifyItemAt(position);
    }

    private void refreshRowAfterView(int position) {
        this.notifyItemAt(position);
    }

    private void onUnreadClick(View v) {
        removeUnreadMarker();
    }

    /**
     * Redraws every voice and file row on its own; a failing notify falls back to a full refresh.
     */
    public void refreshVoiceMessages() {
        synchronized (messages) {
            Logger.info(LOG_TAG, "!!!!!Update all voiceMessages");
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMessageType() == MessageType.voice || messages.get(i).getMessageType() == MessageType.file) {
                    try {
                        notifyItemChanged(i);
                    } catch (Exception ex) {
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Here selection mode is read from the item view's own flag, not from the selection manager.
     */
    @Override
    public void bubbleClick(int position, ConversationItemView itemView, ZangiMessage cmsg) {
        if (!conversationListener.isEnabled()) return;
        if (itemView.isInSelectedMode()) {
            toggleSelection(position, itemView);
        } else {
            openMessage(cmsg.getMsg(), context, cmsg);
        }
    }

    /**
     * Sorts the list returned by getMessages by compareTo, joins the texts with newlines and
     * strips the trailing one. For example, "hi" and "ok" become "hi\nok". It then clears the
     * selection and redraws.
     */
    public void copySelectedText() {
        List<ZangiMessage> message = getSelectionManager().getMessages();
        String result = "";
        Collections.sort(message);
        Iterator i = message.iterator();
        while(i.hasNext()) {
            ZangiMessage object = (ZangiMessage) i.next();
            result += object.getMsg() + "\n";
        }
        result = UiUtils.removeTrailingChar(result, '\n');
        copyText(result);
        getSelectionManager().clear();
        notifyDataSetChanged();
    }

    /**
     * Null means the current selection. Each file message asks for permission through
     * PermissionUtils, and the whole forward stops if it is not granted yet. Incoming files are
     * checked at the received folder path built from name and type, others at their stored path.
     * If any file is missing, the user is warned and the selection is cleared instead of
     * forwarding.
     */
    public void forwardSelected(List<ZangiMessage> selectedMessages) {
        if (selectedMessages == null) {
            selectedMessages = getSelectionManager().getMessages();
        }

        ArrayList<String> selectedMessagesIds = new ArrayList<>(selectedMessages.size());
        Collections.sort(selectedMessages);
        boolean needToUpdate = false;
        for (ZangiMessage msg : selectedMessages) {
            selectedMessagesIds.add(msg.getMsgId());
            if (msg.isFileMessage()) {
                boolean permissionGranted = PermissionUtils.requestPermission(activity, 1007, true, (permissions, granted) -> {
                });
                if (!permissionGranted) return;
                String forwardNativePath = null;
                if (msg.getMessageType() == MessageType.file && msg.isIncoming()) {
                    forwardNativePath = StoragePaths.instance.getReceivedDir()
                            + msg.getZangiFileInfo().getFileName() + "." + msg.getZangiFileInfo().getFileType();
                }
                if (forwardNativePath == null) {
                    forwardNativePath = msg.getFilePath();
                }
                File forwardFileToCheck = new File(forwardNativePath);
                boolean isExist = forwardFileToCheck.exists();
                if (!isExist) {
                    needToUpdate = true;
                }
            }
        }
        if (needToUpdate) {
            AlertDialogHelper.showAlert(context, R.string.deleted_item_forward, true);
            getSelectionManager().clear();
            notifyDataSetChanged();
        } else {
            startForward(selectedMessagesIds);
        }
    }

    /**
     * Shows the pinned bar. With exactly one selected message it sets that message as pinned and
     * finds its row, so tapping the bar scrolls there. It then hands the message to selectMessage
     * and clears the selection. It returns false only for server-backed conversations or a
     * disabled listener.
     */
    public boolean selectSingleMessageIfPossible() {
        if (ZangiConversationManager.INSTANCE.getCurrentConversation() != null && ZangiConversationManager.INSTANCE.getCurrentConversation().isFromServer()) return false;
        if (!conversationListener.isEnabled()) return false;
        screen.getPinnedView().setVisibility(View.VISIBLE);
        screen.changeRefreshLayoutTopMargin();
        int position = -1;
        if (getSelectionManager().getMessages().size() == 1) {
            conversationListener.setPinnedMessage(getSelectionManager().getMessages().get(0));
            for (int i = 0; i < messages.size(); i++) {
                // The match uses object identity; when no row is the same object, position stays
                // -1 and no new click listener is set.
                if (messages.get(i) == getSelectionManager().getMessages().get(0)) {
                    position = i;
                    break;
                }
            }
        }

        if (screen.getPinnedView().getVisibility() == View.VISIBLE && position != -1) {
                int finalPosition = position;
                screen.getPinnedView().setOnClickListener(v -> scrollToPosition(finalPosition, v));
        }

        selectSingleMessage();

        return true;
    }

    private void scrollToPosition(int position, View v) {
        this.screen.getRecyclerView().scrollToPosition(position);
    }

    private void selectSingleMessage() {
        List<ZangiMessage> messagesList = getSelectionManager().getMessages();

        if (messagesList.size() != 1) {
            return;
        }

        ZangiMessage zangiMessage = messagesList.get(0);
        conversationListener.selectMessage(zangiMessage);

        clearSelectionAndRefresh();
    }

    /**
     * Only the first message in the selection list is pinned, however many are selected, and then
     * the selection is cleared.
     */
    public void pinSelectedMessage() {
        if(getSelectionManager().getMessages().isEmpty()) return;
        boolean pin = true;
        ZangiMessage zangiMessage = getSelectionManager().getMessages().get(0);
        conversationListener.pinMessage(pin, zangiMessage);
        clearSelectionAndRefresh();
    }

    /**
     * Expects a non-empty selection, since get(0) on an empty list throws.
     */
    public void openFirstMessageInfo() {
        ZangiMessage zangiMessage = getSelectionManager().getMessages().get(0);
        openMessageInfo(zangiMessage);
    }

    /**
     * When isEligibleForGroupNotice says yes, the user chooses between delete for me and
     * everywhere. Otherwise every selected row is removed locally at once and voice listeners are
     * refreshed.
     */
    public void deleteSelected() {
        if (getSelectionManager().isEligibleForGroupNotice()) {
            showDeleteDialog(getSelectionManager().getMessages(), false);
        }
        else {
            for (ZangiMessage message : getSelectionManager().getMessages()) {
                removeMessage(message);
            }

            if (!ZangiConversationManager.INSTANCE.isImageBrowserOpen()) {
                getSelectionManager().clear();
            }

            conversationListener.onVoiceMessagesUpdated();
        }
    }

    @Override
    public void forwardMessage(ZangiMessage selectedMessage) {
        // Forwarding a single message is ignored while a selection is active.
        if (isSelectionMode()) return;
        List<ZangiMessage> selectedMessages = new ArrayList<>();
        selectedMessages.add(selectedMessage);
        forwardSelected(selectedMessages);
    }

    /**
     * The choice dialog appears only for the user's own message, inside the time window
     * isTimeValid accepts and outside personal conversations. Any other message is removed locally
     * at once, telling the image browser first if asked.
     */
    public void deleteMessage(ZangiMessage selectedMessage, boolean fromImageBrowser) {
        List<ZangiMessage> mList = new ArrayList<>();
        mList.add(selectedMessage);
        final String currentUserNumber = AppUtils.getIdentityDisplayName();
        if (selectedMessage.getFrom() != null && selectedMessage.getFrom().equals(currentUserNumber) && getSelectionManager().isTimeValid(selectedMessage) && !ZangiConversationManager.INSTANCE.getCurrentConversation().isPersonal()) {
            showDeleteDialog(mList, fromImageBrowser);
        }
        else {
            if (fromImageBrowser) {
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));
            }
            removeMessage(selectedMessage);
        }
    }

    /**
     * Created lazily with the current conversation's group flag, or false when there is none, and
     * that flag is then kept for the adapter's lifetime. Its listener publishes the selection
     * count, the info-button state and the copy-button state; the copy button shows the inverse of
     * the media flag.
     */
    public MessageSelection getSelectionManager() {
        if (selectionManager == null) {
            if (ZangiConversationManager.INSTANCE.getCurrentConversation() != null) {
                selectionManager = new MessageSelection(ZangiConversationManager.INSTANCE.getCurrentConversation().isGroup());
            }
            else {
                selectionManager = new MessageSelection(false);
            }
            selectionManager.setListener(new MessageSelection.SelectionListener() {
                @Override
                public void onCountChanged(int count) {
                    ZangiConversationManager.INSTANCE.setSelectionCount(count);
                    boolean defaultItemSelected = false;
                    if (canShowInfoFor(selectionManager.getMessages(), selectionManager.isMultiSelect())) {
                        defaultItemSelected = true;
                        ZangiConversationManager.INSTANCE.setInfoButtonVisible(defaultItemSelected);
                    }
                    else {
                        defaultItemSelected = false;
                        ZangiConversationManager.INSTANCE.setInfoButtonVisible(defaultItemSelected);
                    }
                }

                @Override
                public void onMediaAvailabilityChanged(boolean visible) {
                    ZangiConversationManager.INSTANCE.setCopyButtonVisible(!visible);
                }
            });
        }
        return selectionManager;
    }

    /**
     * Does not create the manager when it is missing.
     */
    private boolean isSelectionMode() {
        return selectionManager != null && !getSelectionManager().getMessages().isEmpty();
    }

    /**
     * Skips duplicates found by binarySearch, which relies on the list being sorted by compareTo.
     * A channel message landing more than two rows above the end is inserted, the list jumps to
     * position 0 and the method returns. Otherwise it posts an incoming notice, manages the
     * off-screen queue and the divider, saves, sets the date flag, plays sounds, notifies inserts
     * and scrolls.
     */
    public void addMessage(final ZangiMessage cmsg) {
        synchronized(messages) {
            if (messages != null) {
                if (Collections.binarySearch(messages, cmsg) >= 0) {
                    return;
                }
            }
            int insertedIndex = insertSorted(messages, cmsg, (cmsg.getMessageType() == MessageType.group_create) || cmsg.isChannel());

            // For example, with 10 rows a channel message at index 5 (5 < 8) takes the early
            // return; one at index 8 or 9 goes on.
            if (cmsg.isChannel() && messages.size() > 2) {
                if (insertedIndex < messages.size() -2) {
                    notifyItemInserted(insertedIndex);
                    screen.getRecyclerView().scrollToPosition(0);
                    return;
                }

            }
        }

        if (cmsg.isIncoming()) {
            Intent intent = new Intent();
            intent.putExtra("number", cmsg.getFrom());
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationType.ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION, intent);
        }

        int last = 0;
        int firstViewIndex = 0;
        if (this.screen != null) {
            last = this.screen.getLinearLayoutManager().findLastVisibleItemPosition();
            firstViewIndex = this.screen.getLinearLayoutManager().findFirstVisibleItemPosition();
        }

        // -1 is RecyclerView.NO_POSITION, meaning no row is laid out yet.
        if ((firstViewIndex == 0 || firstViewIndex == -1) && this.conversationListener != null && ZangiConversationManager.INSTANCE.getCurrentConversation() != null) {
            this.conversationListener.hideEmptyState();
        }

        final int msg_index = messages.indexOf(cmsg);
        int markerIndex = -1;

        // Off-screen test: with the last visible row at 20, a new row at 22 is queued and one at
        // 21 is not.
        if (cmsg.isIncoming() && !messages.isEmpty() && msg_index - last > 1) {
            if (conversationListener != null) {
                conversationListener.showScrollToBottom(scrollToBottomClick);
            }
            insertSorted(pendingMessages, cmsg, true);
            if (!unreadMarkerAdded) {
                synchronized (messages) {
                    // The divider goes before the queued block. For example, 30 rows with 2
                    // pending puts it at index 28.
                    markerIndex = messages.size() - pendingMessages.size();
                    messages.add(markerIndex, unreadMarker);
                }
                unreadMarkerAdded = true;
            }
            if (msg_index >= last) {
                scrollTargetMessage = pendingMessages.get(pendingMessages.size() - 1);
            } else {
                scrollTargetMessage = pendingMessages.get(0);
            }
        }

        saveInBackground(cmsg);

        // Checks the last position, comparing the previous row's label with cmsg's; group_create
        // rows always show a date.
        if (needsDateHeader(messages.size() - 1, formatTime(cmsg))) {
            cmsg.setShowDate(true);
        }
        else {
            if (cmsg.getMessageType() == MessageType.group_create) {
                cmsg.setShowDate(true);
            }
            else {
                cmsg.setShowDate(false);
            }
        }

        if (isChatSoundEnabled()) {
            if (cmsg.isIncoming()) {
                NotificationHelper.getInstance().getSoundService().playIncomingSound(R.raw.receive_message);
                NotificationHelper.getInstance().getSoundService().vibrateIncoming();
            } else if (cmsg.getMessageType() == MessageType.voice || cmsg.getMessageType() == MessageType.file) {
                NotificationHelper.getInstance().getSoundService().playOutgoingSound(R.raw.send_voice_message);
                NotificationHelper.getInstance().getSoundService().vibrateOutgoing();
            }
        }
        // The new row is announced before the divider. The row now second from the end is then
        // redrawn, because isLastInGroup for it depends on the row after it.
        notifyItemInserted(msg_index);
        if (markerIndex >= 0) {
            notifyItemInserted(markerIndex);
        }
        notifyItemAt(getItemCount() - 2);
        scrollToNewMessage(cmsg);
    }

    /**
     * Reads the stored preference once, defaulting to true, and keeps the answer for this
     * adapter's lifetime.
     */
    private Boolean isChatSoundEnabled() {
        if (chatSoundState == -1) {
            chatSoundState = BaseZangiFragment.getStorageService().getBoolean("com.zalrebex.elloapp.CHAT_SOUND", true) ? 1 : 0;
        }
        return chatSoundState == 1;
    }

    /**
     * Scans from the end for the last row that cmsg compares greater than or equal to and inserts
     * right after it, so equal keys keep arrival order; an empty list just gets the message. When
     * cmsg ranks below every row and isGroupNotification is true, it goes to index 0. Example:
     * keys 1, 3, 5 and a new 4 stop at 3 and insert at index 2. It locks the adapter, not the
     * list.
     */
    private synchronized int insertSorted(List<ZangiMessage> msgList, final ZangiMessage cmsg, boolean isGroupNotification) {
        boolean added = isGroupNotification;
        int index = 0;
        if (!msgList.isEmpty()) {
            for (int i = msgList.size() - 1; i >= 0; i--) {
                if (cmsg.compareTo(msgList.get(i)) >= 0) {
                    msgList.add(i + 1, cmsg);
                    index = i + 1;
                    added = false;
                    break;
                }
            }
        } else {
            msgList.add(cmsg);
            added = false;
        }
        if (added) {
            msgList.add(0, cmsg);
            index = 0;
        }

        return index;
    }

    /**
     * Outgoing messages always scroll to the end. Incoming ones, or a null message, scroll only
     * when the last visible row was the one just before the new last row, meaning the user was at
     * the bottom.
     */
    private void scrollToNewMessage(ZangiMessage cmsg) {
        if (cmsg == null || cmsg.isIncoming()) {
            if (screen.getLinearLayoutManager().findLastVisibleItemPosition() == getItemCount() - 2) {
                screen.getRecyclerView().scrollToPosition(getItemCount() - 1);
            }
        } else {
            screen.getRecyclerView().scrollToPosition(getItemCount() - 1);
        }
    }

    /**
     * Recomputes showDate for every row through needsDateHeader.
     */
    private void refreshDateHeaders(List<ZangiMessage> list) {
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            String dayLabel = formatTime(list.get(i));
            if (needsDateHeader(i, dayLabel)) {
                list.get(i).setShowDate(true);
            } else {
                list.get(i).setShowDate(false);
            }
        }
    }

    /**
     * Older pages go to the front, and headers are recomputed for the whole list because the old
     * first row may lose its header. Text preparation and file info for the new rows run in the
     * background. It needs a current conversation.
     */
    public void prependMessages(List<ZangiMessage> newMessages) {
        if (newMessages == null || newMessages.size() == 0) return;
        if (ZangiConversationManager.INSTANCE.getCurrentConversation() == null) return;
        synchronized (messages) {
            messages.addAll(0, newMessages);
        }
        saveMessagesAsync(newMessages);
        loadFileInfo(newMessages);
        refreshDateHeaders(messages);
        notifyItemRangeInserted(0, newMessages.size());
    }

    @Override
    public void onMessageNeedsInfo(ZangiMessage cmsg) {
        conversationListener.onMessageInfoRequested(cmsg);
    }

    /**
     * Drops the queue, scrolls smoothly to the end and hides the button; the divider stays until
     * it is removed elsewhere.
     */
    private View.OnClickListener scrollToBottomClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (messages) {
                pendingMessages.clear();
                if (screen != null) {
                    screen.getRecyclerView().smoothScrollToPosition(messages.size());
                }
                v.setVisibility(View.GONE);
            }
        }
    };

    private boolean onItemLongClick(final ConversationItemView cnView,final View v) {
        return startSelection(cnView.getPosition(),cnView);
    }

    /**
     * Message and position come from the view, which onBindViewHolder set, not from the holder's
     * adapter position.
     */
    private void onMediaClick(final ConversationItemView cnView,final ContentHolder mHolder, final View v) {
        handleBubbleClick(cnView.getMessage(),mHolder,cnView.getPosition());
    }

    /**
     * Same order as onMessageClick, with extra guards: it ignores server-backed conversations, a
     * disabled listener and a null message.
     */
    private void handleBubbleClick(ZangiMessage mesage, ContentHolder holder,int position) {
        if (ZangiConversationManager.INSTANCE.getCurrentConversation() != null && ZangiConversationManager.INSTANCE.getCurrentConversation().isFromServer()) return;
        if (!conversationListener.isEnabled()) return;
        if (mesage == null) return;

        if (mesage.getMessageType() == MessageType.sticker && mesage.isIncoming()) {
            handleStickerClick(mesage, holder.itemView, position);
        } else if (isSelectionMode()) {
            toggleSelection(position, holder.itemView);
        } else {
            if (conversationListener.isInputPanelOpen()) {
                conversationListener.closeInputPanel();
            } else {
                openMessage(mesage.getMsg(), context, mesage);
            }
        }
    }

    /**
     * index is read before the lock. If the removed row showed a date, the next row takes it over.
     * The row is removed by msgId (first match), its on-screen child is hidden and detached, and
     * the row now at that index is re-bound. Storage then drops the grouped ids and the message,
     * updates or deletes the conversation, and the divider, badges and empty state are brought up
     * to date.
     */
    public void removeMessage(ZangiMessage message) {
        int index = messages.indexOf(message);
        synchronized (messages) {
            if (messages.size() >= 2 && index < messages.size() - 1 && message.isShowDate()) {
                messages.get(index + 1).setShowDate(true);
            }
            Iterator<ZangiMessage> ii = messages.iterator();
            while (ii.hasNext()) {
                ZangiMessage mess = ii.next();
                if (message.getMsgId().equals(mess.getMsgId())) {
                    ii.remove();
                    break;
                }
            }
            notifyDataSetChanged();
        }

        View curView = null;
        if (this.screen != null) {
            int firstViewIdex = this.screen.getLinearLayoutManager().findFirstVisibleItemPosition();
            curView = this.screen.getRecyclerView().getChildAt(index - firstViewIdex);
        }
        if (curView != null) {
            curView.setVisibility(View.GONE);
            if (this.screen != null) {
                this.screen.getRecyclerView().removeViewInLayout(curView);
            }
        }

        // The row that moved into the removed slot is re-bound so its header and grouping show.
        if (index < messages.size() && index > -1) {
            updateMessageInPlace(messages.get(index));
        }
        Conversation conv = NotificationHelper.getInstance().getStorageService().getConversationByChat(message.getChat());
        if (message.getMessagesIdsList() != null && !message.getMessagesIdsList().isEmpty()) {
            BaseZangiFragment.getStorageService().deleteMessagesByIds(message, message.getMessagesIdsList());
        }

        BaseZangiFragment.getStorageService().deleteMessageByMsgId(message.getMsgId());
        // A stored last-message id of 0 deletes the conversation. For groups this also closes the
        // activity, unless the removed message's id is the sensitiveContent type name.
        if (conv != null && conv.getLastMessageId() != null) {
            if (conv.getLastMessageId() == 0) {
                NotificationHelper.getInstance().getStorageService().deleteConversation(conv);
                if (conv.isGroup()) {
                    if (!MessageType.sensitiveContent.name().equals(message.getMsgId()))  {
                        activity.finish();
                    }
                }
            }
        }

        // The newest remaining stored message becomes the conversation's last message, with the
        // update date set one millisecond before its time.
        ZangiMessage t = conv != null ? ZangiEngine.getInstance().getStorageService().getLastMessage(conv.getConversationJid()) : null;
        if (t != null) {
            conv.setLastUpdateDate(t.getTime() - 1);
            ZangiEngine.getInstance().getStorageService().updateConversationLastMessage(conv, t, null);
        }

        // The divider is dropped when it sits at the last visible row.
        if (this.screen != null) {
            int last = this.screen.getLinearLayoutManager().findLastVisibleItemPosition();
            final int msg_index = messages.indexOf(unreadMarker);
            if (msg_index == last) {
                removeUnreadMarker();
            }
        }

        if (conv != null) {
            BadgeManager.instance.refresh();
        }
        if (conversationListener != null) {
            if (messages.size() == 0) {
                if (ZangiConversationManager.INSTANCE.getCurrentConversation() != null) {
                    conversationListener.showEmptyState(ZangiConversationManager.INSTANCE.getCurrentConversation().isPersonal());
                    conversationListener.onConversationEmptied();
                } else {
                    conversationListener.hideEmptyState();
                }
            } else {
                conversationListener.hideEmptyState();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.elloapp.c_jid", message.getChat());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent);
    }

    public void onTypeChanged(ConversationType type) {
    }

    /**
     * With forRefresh true the new list replaces the old one and is passed to the helper;
     * otherwise the rows are appended. The divider then goes unreadCount rows from the end. For
     * example, 50 rows and 5 unread put it at index 45. With 0 unread the index equals the size,
     * and with unread equal to the size it is 0; neither passes the check, so no divider is added.
     */
    public void setMessages(List<ZangiMessage> newMessages, boolean forRefresh) {
        if (newMessages == null) newMessages = new ArrayList<>();
        synchronized (messages) {
            final int popupCount = unreadCount;

            if (forRefresh) {
                messages = newMessages;
                helper.setMessages(messages);
            } else {
                messages.addAll(newMessages);
            }
            if (conversationListener != null) {
                if (messages.size() == 0) {
                    if (ZangiConversationManager.INSTANCE.getCurrentConversation() != null) {
                        conversationListener.showEmptyState(ZangiConversationManager.INSTANCE.getCurrentConversation().isPersonal());
                    } else {
                        conversationListener.hideEmptyState();
                    }
                } else {
                    conversationListener.hideEmptyState();
                }
            }
            final int index = messages.size() - popupCount;
            if (index > 0 && index < messages.size()) {
                messages.add(index, unreadMarker);
                if (messages.size() >= popupCount) {
                    unreadMarkerAdded = true;
                    unreadCount = 0;
                } else {
                    unreadMarkerAdded = true;
                    unreadCount = 0;
                }
            }
        }

        // File info loads in the background, any selection is cleared, and every row is redrawn.
        loadFileInfo(newMessages);

        if (selectionManager != null) {
            getSelectionManager().clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Deletes local files by type. Image and video rows lose the thumbnail, the received jpg named
     * by msgId for incoming ones, and the bitmap cache entry. Text rows lose the file at imageUrl.
     * Voice rows lose the voice-folder file plus the received m4a when incoming, or the recorded
     * path when outgoing. The messaging service then deletes the messages everywhere; this method
     * does not remove the rows from the list.
     */
    public void deleteMessages(List<ZangiMessage> msgList, boolean fromImageBrowser) {
        if (fromImageBrowser) {
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));
        }

        for (ZangiMessage msg : msgList) {
            switch (msg.getMessageType()) {
                case image:
                case video: {
                    String filepath = msg.getThumbPath();
                    File file = new File(filepath);
                    if (file.exists()) {
                        file.delete();
                    }

                    if (msg.isIncoming()) {
                        String nativePath = StoragePaths.instance.getReceivedDir() + msg.getMsgId() + ".jpg";
                        File fileNative = new File(nativePath);
                        if (fileNative.exists()) {
                            fileNative.delete();
                        }
                    }

                    BitmapCache.instance.remove(msg.getMsgId());
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationType.FILE_DELETED, msg);
                    break;
                }
                case text: {
                    if (!TextUtils.isEmpty(msg.getImageUrl())) {
                        String filepath = msg.getImageUrl();
                        File file = new File(filepath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    break;
                }
                case voice: {
                    final String filepath =
                            StoragePaths.instance.getVoiceDir() + msg.getMsgId() + msg.getFileName();
                    File file = new File(filepath);
                    if (file.exists()) {
                        file.delete();
                    }
                    String voiceCachePath = StoragePaths.instance.getReceivedDir() + msg.getMsgId() + ".m4a";

                    if (msg.isIncoming()) {
                        File recordVoiceMessageFile = new File(voiceCachePath);
                        if (recordVoiceMessageFile.exists()) {
                            recordVoiceMessageFile.delete();
                        }
                    } else {
                        File semiRecoredVoiceFile = new File(msg.getFilePath());
                        if (semiRecoredVoiceFile.exists()) {
                            semiRecoredVoiceFile.delete();
                        }
                    }

                    break;
                }
                default:
                    break;
            }
        }
        NotificationHelper.getInstance().getMessagingService().deleteMessagesEverywhere(msgList);
        if (!ZangiConversationManager.INSTANCE.isImageBrowserOpen()) {
            getSelectionManager().clear();
        }
    }

    @Override
    public void mediaImageClick(int position, ConversationItemView view, ZangiMessage cmsg, View mMImageView, String path) {
        if (!conversationListener.isEnabled()) return;
        if (view.isInSelectedMode()) {
            toggleSelection(position, view);
        } else {
            conversationListener.onMediaClick(mMImageView, cmsg, path);
        }
    }

    public void setConversation(String jid, ConversationType type) {
        this.chatJid = jid;
        onTypeChanged(type);
        notifyDataSetChanged();
    }

    public String getChatJid() {
        return chatJid;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setMenuListener(ChatInputListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * An unknown id returns the last index, not -1. For example, with 10 rows a missing id gives
     * 9; an empty list gives -1.
     */
    public int findPositionById(long selectedId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == selectedId) return i;
        }
        return messages.size() - 1;
    }

    public void clearUnreadMarkerIfShown() {
        if (unreadMarkerAdded) {
            removeUnreadMarker();
        }
    }

    /**
     * Removes the divider when it sits right above `position` and before the row with messageId.
     * For example, the divider at 7, the message at 8 and position 8 removes it.
     */
    public void checkUnreadMarker(long messageId, int position) {
        if (findPositionById(unreadMarker.getId()) < findPositionById(messageId) && position != -1
                && findPositionById(unreadMarker.getId()) == position - 1) {
            removeUnreadMarker();
        }
    }

    /**
     * Scans from the end for the row matching rel (by numeric id, when positive) or msgId. The
     * first match ends the loop whether or not its view is on screen. On screen, the VideoItem
     * shows progress or state, and a failed compression marks it failed and removes the message.
     */
    public void onVideoConvertProgress(String msgId, MessagingService.CompressState state, int progress, long rel) {
        synchronized (messages) {
            if (this.screen == null) {
                return;
            }
            ZangiMessage cmsg = null;
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (rel > 0 && messages.get(i).getId() == rel) {
                    cmsg = getMessage(i);
                }

                if (messages.get(i).getMsgId().equals(msgId)) {
                    cmsg = getMessage(i);
                }

                // Rows that do not match keep the scan going; the break below runs only after a
                // match.
                if (cmsg == null) continue;
                Logger.info(LOG_TAG, "video CONVERT   msgId = " + msgId + "  State = " + state.toString() + "  Progress = " + String.valueOf(progress));
                int firstViewIndex = this.screen.getLinearLayoutManager().findFirstVisibleItemPosition();
                View curView = this.screen.getRecyclerView().getChildAt(i - firstViewIndex);
                if (curView != null) {
                    try {
                        VideoItem videoItem = ((ConversationItemView) curView).getVideoItem();
                        if (videoItem != null) {
                            switch (state) {
                                case COMPRESSING: {
                                    videoItem.setMediaProgress(progress, msgId);
                                    videoItem.setCompressingState(msgId);
                                    break;
                                }
                                case COMPRESSED: {
                                    videoItem.setCompressingState(msgId);
                                    break;
                                }
                                case COMPRESS_FAILED: {
                                    videoItem.setCompressingState(msgId);
                                    videoItem.failedMediaOnlyView(msgId);
                                    removeMessage(messages.get(i));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        Logger.info(LOG_TAG, e.getMessage());
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onAvatarTaped(ZangiMessage message) {
        // Avatar taps on channel messages are ignored.
        if (message.isChannel()) return;
        conversationListener.onAvatarClick(message);
    }

    @Override
    public void onHighlightChanged(boolean visible) {
        if (conversationListener != null) {
            conversationListener.setEnabled(visible);
        }
    }

    @Override
    public void onReplyViewClick(ReplyedView replyedView) {
        if (conversationListener != null) {
            if (replyedView != null) {
                Long rel = replyedView.getRel();
                // -1 means the reply view has no target row.
                if (rel == -1) return;
                conversationListener.onReplyClick(rel);
            }
        }
    }

    /**
     * Returns the live list that this adapter edits, not a snapshot.
     */
    public List<ZangiMessage> getMessages() {
        return messages;
    }

    @Override
    public void onLocationResolved() {
        notifyDataSetChanged();
    }

    @Override
    public void playYoutubeVideo(ZangiMessage cmsg) {
        conversationListener.playYoutubeVideo(cmsg);
    }

    /**
     * Drops the message's cached spanned HTML, then forwards it as a single message, which is
     * ignored during a selection.
     */
    public void prepareForward(ZangiMessage message) {
        message.setmSpannedHtml(null);
        forwardMessage(message);
    }

    public void openInfo(ZangiMessage message) {
        openMessageInfo(message);
    }

    /**
     * Implemented by the hosting screen. Click and selection paths call it directly, so it must be
     * set before user input reaches the adapter.
     */
    public interface ConversationCallbacks {
        void setPinnedMessage(ZangiMessage message);

        void setEnabled(Boolean enabled);

        void onMessageInfoRequested(ZangiMessage message);

        void closeInputPanel();

        void onReplyClick(long mReplyTo);

        boolean isEnabled();

        void hideEmptyState();

        void onUnreadMarkerRemoved();

        void showEmptyState(boolean show);

        void onVoiceMessagesUpdated();

        void showScrollToBottom(View.OnClickListener click);

        TextView getScrollToBottomView();

        void playYoutubeVideo(ZangiMessage message);

        void selectMessage(ZangiMessage message);

        void onAvatarClick(ZangiMessage message);

        boolean isUserScrolling();

        void pinMessage(boolean pin, ZangiMessage selectedMessage);

        void prepareOpen();

        boolean isSelectionActive();

        void onConversationEmptied();

        void onMediaClick(View view, ZangiMessage message, String s);

        void onMessageChanged(ZangiMessage message);

        boolean isInputPanelOpen();
    }

}
