/*
 * Builds, posts, updates and cancels the app's Android notifications for chat messages, batches of
 * offline messages, incoming and ongoing calls, missed calls, new contacts and server notices. It
 * is a singleton that also extends the engine base class. A chat message goes from
 * postMessageNotification through postNotification into buildNotification, which resolves a title
 * and avatar from profiles, contacts and fallbacks, then picks a style by SDK level; above M it
 * also posts group summary 111111. The in-memory maps groupNotifications and offlineNotifications,
 * keyed by chat jid, and a SharedPreferences set of jids with shown notifications are shared by
 * every build, edit, delete and cancel method, so the order of calls decides what later rebuilds
 * show. Each chat notification uses jid.hashCode() as its id, and before M several chats are
 * merged into one notification with id 122233.
 */
package com.zalrebex.zangi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.actions.NavigationAction;
import com.zalrebex.zangi.core.api.BadgeManager;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.managers.AvatarSizeType;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageConversationType;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.signal.BaseCallSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.sync.ContactLookup;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.managers.ContactsManagerHelper;
import com.zalrebex.zangi.managers.DrawableCache;
import com.zalrebex.zangi.managers.PreferenceHelper;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.managers2.ScreenNavigator;
import com.zalrebex.zangi.managers2.VoiceMessageController;
import com.zalrebex.zangi.navigation.ScreenNavigatorImpl;
import com.zalrebex.zangi.navigation.VoiceMessagePlayer;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.CallActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;
import com.zalrebex.zangi.screens.utils.LetterTileDrawer;
import com.zalrebex.zangi.utils.ChatMessageUtils;
import com.zalrebex.zangi.utils.UiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Sole instance comes from SingletonHolder and is registered as the engine's static instance by
 * getInstance. The notification maps, showPreview, senderName and personCache below are instance
 * state written by the build methods and read by later builds, edits and cancels.
 */
public class NotificationHelper extends ZangiEngine {
    private static final String TAG = "NotificationHelper";

    /**
     * Created on first use in getStorage and kept for the life of the instance.
     */
    private ScreenNavigator storage;
    /**
     * Volatile so that the double-checked locking in getAudioRecorder publishes a fully built
     * recorder to other threads.
     */
    private volatile VoiceMessageController recorder;
    /**
     * Reset to true at the start of every chat build in buildNotification and
     * buildOfflineNotification, and set false when the per-chat or global preference hides message
     * text. Later steps of the same build read it to decide whether an inbox, big-text or
     * messaging style is attached at all.
     */
    private boolean showPreview = true;

    /**
     * Per group-chat jid, the MsgNotification entries in the order they were posted.
     * addNotificationMessages turns each list into MessagingStyle lines, onMessageDeleted and
     * onMessageEdited rebuild from it, and removeChatNotifications drops a jid's list.
     */
    private Map<String, List<MsgNotification>> groupNotifications = new HashMap<>();
    /**
     * Per-jid entries that belong to the combined notification used before M. While it is
     * non-empty, chat builds merge every chat into one app-titled notification, getGroupSuffix
     * adds group names to sender lines, and postNotification posts under id 122233 instead of the
     * jid hash.
     */
    private Map<String, List<MsgNotification>> offlineNotifications = new HashMap<>();
    /**
     * Person objects keyed by the sender's from.hashCode(), built once by buildSenderPerson on P
     * and above. No shown code removes entries, so a sender keeps the name and icon that were
     * first resolved for as long as the instance lives.
     */
    private LongSparseArray<Person> personCache = new LongSparseArray<>();

    /**
     * Set by the group branch of buildNotification to the resolved name of the conversation's last
     * message sender, overwritten on each group build.
     */
    private String senderName = "";

    /**
     * Parent of the app files directory. It is assigned by the instance initializer at the end of
     * the class, which runs before the constructor body, so it is ready when the constructor
     * passes it to ZangiWrapper.init.
     */
    private final String appDataPath;

    /**
     * Holder class idiom: INSTANCE is created when SingletonHolder is first touched, which is the
     * first getInstance call that finds no engine instance.
     */
    private static class SingletonHolder {
        private static final NotificationHelper INSTANCE = new NotificationHelper();
    }

    /**
     * Returns a localized label for media types and the raw text for all other types; used only
     * for MessagingStyle lines. For example a thumb_image message whose isGif is true gives the
     * gif_message string. A file message without file info gives an empty string, and a file whose
     * extension type is AUDIO gives the audio label instead of the generic file label.
     */
    private @NonNull String getMessageText(@NonNull ZangiMessage msg) {
        Context context = MainApplication.Companion.getContext();
        switch (msg.getMessageType()) {
            case voice:
                return context.getString(R.string.voice_message);
            case video:
            case thumb_video:
                return context.getString(R.string.video_message);
            case image:
            case thumb_image:
                return msg.isGif() ? context.getString(R.string.gif_message) : context.getString(R.string.image_message);
            case sticker:
                return context.getString(R.string.sticker_message);
            case location:
                return context.getString(R.string.location_message);
            case contact:
                return context.getString(R.string.contact_message);
            // Braces scope fileInfo and type to this case so they do not clash with other cases.
            case file: {
                ZangiFileInfo fileInfo = msg.getZangiFileInfo();
                if (fileInfo == null) return "";
                FileExtensionType type = FileUtils.getFileExtensionType(fileInfo.getFileType());
                switch (type) {
                    case AUDIO:
                        return context.getString(R.string.audio_message);
                }
                return context.getString(R.string.file_message);
            }
            default:
                return msg.getMsg();
        }
    }

    /**
     * When the engine has no static instance yet, the holder's instance is stored and registered
     * through setInstance. The return value is the engine's static instance cast to this class, so
     * whatever registered the engine instance decides what is returned.
     */
    public static NotificationHelper getInstance() {
        if (ZangiEngine.instance == null) {
            ZangiEngine.setInstance(ZangiEngine.instance = SingletonHolder.INSTANCE);
        }
        return (NotificationHelper) ZangiEngine.instance;
    }

    /**
     * Re-attaches the chat listener and the signaling event manager singletons to the services of
     * the shared instance.
     */
    public static void refreshNotifications() {
        getInstance().getServiceManager().setChatListener(ZangiConversationManager.INSTANCE);
        getInstance().getSignalingService().setSignalingManager(SignalingEventManager.INSTANCE);
    }

    /**
     * Persists the jids that currently have a chat notification. clear() runs before the put in
     * the same commit, so the stored set is replaced, not merged; apply() writes to disk in the
     * background.
     */
    private void saveActiveNotifications(@NonNull Set<String> activeJids) {
        Context context = MainApplication.Companion.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("ACTIVE_NOTIFICATIONS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.putStringSet("ACTIVE_NOTIFICATIONS_SET", activeJids).apply();
    }

    /**
     * Adds one inbox line per text, in list order; setStyle replaces any style set earlier on the
     * builder.
     */
    private void applyInboxLines(@NonNull List<String> texts, @NonNull NotificationCompat.Builder builder) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (int i = 0; i < texts.size(); i++) {
            inboxStyle.addLine(texts.get(i));
        }
        builder.setStyle(inboxStyle);
    }

    /**
     * Adds every message from both maps, meaning each entry's offline list plus its real message,
     * into result. Callers pass a TreeSet, so messages that compare equal collapse into one and
     * the set's sort order decides line order.
     */
    private void collectPendingMessages(@NonNull Set<ZangiMessage> result) {
        Set<Map.Entry<String, List<MsgNotification>>> groupSet = groupNotifications.entrySet();
        Set<Map.Entry<String, List<MsgNotification>>> offlineSet = offlineNotifications.entrySet();
        for (Map.Entry<String, List<MsgNotification>> entry : groupSet) {
            List<MsgNotification> list = entry.getValue();
            for (MsgNotification temp : list) {
                if (temp.getOfflineMessageList() != null) {
                    result.addAll(temp.getOfflineMessageList());
                }
                if (temp.getRealMessage() != null) result.add(temp.getRealMessage());
            }
        }

        for (Map.Entry<String, List<MsgNotification>> entry : offlineSet) {
            List<MsgNotification> list = entry.getValue();
            for (MsgNotification temp : list) {
                if (temp.getOfflineMessageList() != null) {
                    result.addAll(temp.getOfflineMessageList());
                }
                if (temp.getRealMessage() != null) result.add(temp.getRealMessage());
            }
        }
    }

    // Only the last seven messages are shown in the style.
    private void addMessagesToStyle(@NonNull NotificationCompat.MessagingStyle style,
                                    @NonNull List<ZangiMessage> messages,
                                    @Nullable Bitmap avatar) {
        // Example: with 10 messages startIndex is 10 - 7 = 3, so indices 3 to 9 are added; with 5
        // messages startIndex is 0 and all are added.
        final int take = 7;
        int startIndex = (messages.size() > take) ? (messages.size() - take) : 0;
        // From P on, lines carry a Person with name and icon. From M to below P they carry only
        // the sender name. Below M the sender name also gets the group suffix so lines from
        // different chats in the combined notification can be told apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (int i = startIndex; i < messages.size(); i++) {
                ZangiMessage msg = messages.get(i);
                String name = getSenderName(msg);
                // The Person is looked up by the sender's from hash and built only on a miss. The
                // avatar argument only reaches the icon for channel messages, as buildSenderPerson
                // shows.
                Person p = personCache.get(msg.getFrom().hashCode());
                if (p == null) {
                    Person.Builder pb = buildSenderPerson(name, msg, avatar);
                    p = pb.build();
                    personCache.put(msg.getFrom().hashCode(), p);
                }
                style.addMessage(new NotificationCompat.MessagingStyle.Message(getMessageText(msg), msg.getTime(), p));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = startIndex; i < messages.size(); i++) {
                ZangiMessage msg = messages.get(i);
                style.addMessage(new NotificationCompat.MessagingStyle.Message(
                        getMessageText(msg), msg.getTime(), getSenderName(msg)));
            }
        } else {
            // Below M the suffix is non-empty only for group messages while offlineNotifications
            // holds entries, for example "Ann @ Team".
            for (int i = startIndex; i < messages.size(); i++) {
                ZangiMessage msg = messages.get(i);
                style.addMessage(new NotificationCompat.MessagingStyle.Message(
                        getMessageText(msg), msg.getTime(), getSenderName(msg) + getGroupSuffix(msg)));
            }
        }
    }

    /**
     * Merges each entry's real message and its offline list into one TreeSet so duplicates across
     * entries appear once. The set's sort order becomes the list order that addMessagesToStyle
     * trims to the last seven.
     */
    private void addNotificationMessages(@NonNull NotificationCompat.MessagingStyle builder,
                                         @NonNull List<MsgNotification> list,
                                         @Nullable Bitmap avatar) {
        Set<ZangiMessage> second = new TreeSet<>();
        for (MsgNotification msgNotification : list) {
            second.add(msgNotification.getRealMessage());
            if (msgNotification.getOfflineMessageList() != null) {
                second.addAll(msgNotification.getOfflineMessageList());
            }
        }
        List<ZangiMessage> arrayList = new ArrayList<>(second);
        addMessagesToStyle(builder, arrayList, avatar);
    }

    /**
     * Builds through buildNotification and returns quietly when that yields null. For a chat
     * notification it switches to the per-chat id and leaves it unposted if the chat is muted. It
     * updates the app badge, and before M it redirects to the combined id while offline entries
     * exist. When allowed, it posts and then requests a short partial wake lock.
     */
    private void postNotification(int id, int iconId, @Nullable String ticker, @Nullable Object object) {
        Notification notification = buildNotification(id, iconId, ticker, object, "");
        if (notification == null) return;
        boolean allowNotify = true;
        int realId = id;
        // 19833893 is the chat case of buildNotification, so object must be a MsgNotification
        // here; its jid hash becomes the id that cancelChatNotification later cancels.
        if (id == 19833893) {
            MsgNotification msgNotification = (MsgNotification) object;
            realId = msgNotification.getJid().hashCode();
            // A muted chat still went through buildNotification, so its entry in the maps and the
            // active-jid set is already recorded; only the posting is skipped.
            if (ZangiEngine.getServices().getServiceManager().getChatListener().isMuted(msgNotification.getJid())) {
                allowNotify = false;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // On versions above M, buildNotification posts summary 111111 before this
                    // check. It is cancelled here, unless other chats are still shown in the
                    // group, so a muted chat does not leave an empty group summary behind.
                    NotificationManager notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();
                    StatusBarNotification[] shown = notificationManager.getActiveNotifications();
                    boolean othersShown = false;
                    if (shown != null) {
                        for (StatusBarNotification temp : shown) {
                            if (temp.getId() != 111111 && temp.getId() != realId
                                    && "SMS_NOTIFICATION_GROUP_KEY".equals(temp.getNotification().getGroup())) {
                                othersShown = true;
                            }
                        }
                    }
                    if (!othersShown) {
                        notificationManager.cancel(111111);
                    }
                }
            }
        }
        // Depending on a device check, the badge is updated from the built notification itself or
        // by refreshing the unread count.
        if (DeviceManager.INSTANCE.isXiaomi()) {
            BadgeManager.updateWithNotification(notification);
        } else {
            BadgeManager.refreshUnreadCount();
        }
        // Before M, while offline entries exist, every chat notification is posted as the combined
        // one, replacing what postOfflineMessages posted under 122233.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (offlineNotifications.size() > 0)) {
            realId = 122233;
        }
        if (allowNotify) {
            SystemServiceManager.INSTANCE.getNotificationManager().notify(realId, notification);
            SystemServiceManager.INSTANCE.acquirePartialWakeLock(100L);
        }
    }

    /**
     * Adds jid to the stored active set, or starts a new one-element set when nothing was stored
     * yet, then writes the whole set back.
     */
    private void addActiveNotification(@NonNull String jid) {
        Set<String> activeNotifications = getActiveNotificationIds();
        if (activeNotifications != null) {
            activeNotifications.add(jid);
            saveActiveNotifications(activeNotifications);
        } else {
            Set<String> temp = new HashSet<>();
            temp.add(jid);
            saveActiveNotifications(temp);
        }
    }

    /**
     * Like postNotification but without the mute check, badge update or 122233 redirect.
     * postContactNotification uses it, and because buildNotification returns null when contact
     * notifications are turned off, nothing is posted then.
     */
    private void postSimpleNotification(int id, int iconId, @Nullable String ticker, @Nullable Object object, @Nullable String extention) {
        Notification notification = buildNotification(id, iconId, ticker, object, extention);
        if (notification == null) return;
        int realId = id;
        if (id == 19833893) {
            MsgNotification tmp = (MsgNotification) object;
            realId = tmp.getJid().hashCode();
        }

        SystemServiceManager.INSTANCE.getNotificationManager().notify(realId, notification);
        SystemServiceManager.INSTANCE.acquirePartialWakeLock(100L);
    }

    /**
     * Broadcast to CallActionReceiver carrying the action name as a true boolean extra, plus
     * ticker text and icon id. Answer uses request code 0 and decline uses 1. The two intents
     * differ only in extras, which do not make PendingIntents distinct, so with one request code
     * FLAG_UPDATE_CURRENT would make both buttons send the same extras.
     */
    private PendingIntent createCallActionIntent(@NonNull Context context,
                                                 @NonNull String tickerText,
                                                 int drawableId,
                                                 @NonNull String action) {
        Intent intent = new Intent(context, CallActionReceiver.class);
        intent.putExtra(action, true);
        intent.putExtra("ticker_text", tickerText);
        intent.putExtra("drawable_id", drawableId);
        return PendingIntent.getBroadcast(context, action.equals("action_decline") ? 1 : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the system default notification sound only when the message-sound-type preference is
     * on and the system has a default; otherwise it returns a sound bundled in the app package as
     * an android.resource URI.
     */
    private Uri getDefaultSoundUri() {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        boolean isEnabledDefaultSound = PreferenceUtils.getBoolean("com.zalrebex.elloapp.MESSAGE_SOUND_TYPE", false);
        if (isEnabledDefaultSound && alarmSound != null) {
            return alarmSound;
        }
        return Uri.parse("android.resource://com.zalrebex.elloapp/2131689489");
    }

    /**
     * Same choice as getDefaultSoundUri, but group chats read the group preference and one-to-one
     * chats the message preference. Either way a missing system default falls back to the bundled
     * sound.
     */
    private Uri getNotificationSoundUri(@NonNull MsgNotification msgNotification) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        boolean isEnabledDefaultSound = PreferenceUtils.getBoolean("com.zalrebex.elloapp.MESSAGE_SOUND_TYPE", false);
        boolean isEnabledDefaultGroupSound = PreferenceUtils.getBoolean("com.zalrebex.elloapp.GROUP_SOUND_TYPE", false);
        if (msgNotification.isGroup()) {
            if (isEnabledDefaultGroupSound && alarmSound != null) {
                return alarmSound;
            }
        } else {
            if (isEnabledDefaultSound && alarmSound != null) {
                return alarmSound;
            }
        }
        return Uri.parse("android.resource://com.zalrebex.elloapp/2131689489");
    }

    /**
     * Returns null for null input. Otherwise it scales to a 40dp square, paints an opaque circle,
     * then draws the bitmap with SRC_IN so only pixels inside the circle survive and the corners
     * stay transparent. For example, if dpToPxInt(40) gives 80, the circle has center (40, 40) and
     * radius 40.
     */
    private Bitmap makeCircularBitmap(@Nullable Bitmap input) {
        if (null == input)
            return null;
        int size = UiHelper.dpToPxInt(40);
        input = Bitmap.createScaledBitmap(input, size, size, true);
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(input.getWidth() / 2, input.getHeight() / 2,
                input.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);
        return output;
    }

    /**
     * Summary posted after an offline batch above M, tying the per-chat notifications in
     * SMS_NOTIFICATION_GROUP_KEY together. GROUP_ALERT_SUMMARY makes the summary, not the
     * children, play sound and vibrate.
     */
    private Notification createGroupSummary(MsgNotification msgNotification,
                                            @NonNull String chanelId) {
        Context context = MainApplication.Companion.getContext();
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(context, chanelId);
        bldr.setContentTitle("");
        bldr.setContentText("");
        bldr.setColor(getAppContext().getResources().getColor(R.color.app_main_color));
        bldr.setSmallIcon(R.drawable.join_icon_notification);
        bldr.setGroup("SMS_NOTIFICATION_GROUP_KEY");
        bldr.setAutoCancel(true);
        bldr.setGroupSummary(true);

        bldr.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        bldr.setPriority(NotificationCompat.PRIORITY_HIGH);
        bldr.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        // setDefaults replaces the earlier value, so from here only the vibrate default applies to
        // the summary.
        bldr.setDefaults(Notification.DEFAULT_VIBRATE);

        // Sound is attached only when neither the app's silent mode nor its do-not-disturb setting
        // is on; the same test guards sound in every builder in this class.
        if (!getAppSettings().isSilentMode() && !getAppSettings().isDndEnabled()) {
            bldr.setSound(getNotificationSoundUri(msgNotification));
        }
        Notification summary = bldr.build();
        // Priority is also written on the built object, which older platforms read instead of the
        // builder setting.
        summary.priority = Notification.PRIORITY_HIGH;
        return summary;
    }

    /**
     * Builds the Person for one MessagingStyle line. The name comes from the profile of the parsed
     * sender number, or of the chat id when parsing fails, and a contact found by ContactLookup
     * overrides it. The icon is the first of profile image, contact image, contact avatar, letter
     * tile and initials that exists. Channels show channelName and use av as icon instead.
     */
    private Person.Builder buildSenderPerson(String name, ZangiMessage message, Bitmap av) {
        String jid = AppUtils.parsePhoneNumberWithoutPlus(message.getFrom(), AppUtils.getIdentityZipCode(), true);
        Contact contact = null;
        String channelName = "";
        String profileName;
        Bitmap avatar;
        if (jid != null) {
            Profile profile = getInstance().getProfileManager().findProfile(jid);
            if (profile == null) {
                avatar = null;
                profileName = "";
            } else {
                if (profile.getFirstName() != null && profile.getLastName() != null) {
                    // Names are joined with no separator, so first "Ann" and last "Lee" give
                    // "AnnLee".
                    profileName = profile.getFirstName() + profile.getLastName();
                } else if (profile.getFirstName() != null && profile.getLastName() == null) {
                    profileName = profile.getFirstName();
                } else if (profile.getFirstName() == null && profile.getLastName() != null) {
                    profileName = profile.getLastName();
                } else {
                    profileName = "";
                }

                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    avatar = makeCircularBitmap(BitmapFactory.decodeFile(getProfileManager().getAvatarPath(jid), new BitmapFactory.Options()));
                } else {
                    avatar = null;
                }
            }
        } else {
            // When the sender cannot be parsed into a number, the chat id is used to find the
            // profile.
            String jidTmp = message.getChat();
            if (jidTmp == null) {
                avatar = null;
                profileName = "";
            } else {
                Profile profile = getInstance().getProfileManager().findProfile(jidTmp);
                if (profile == null) {
                    avatar = null;
                    profileName = "";
                } else {
                    profileName = (profile.getFirstName() != null ? profile.getFirstName() : "")
                            + (profile.getLastName() != null ? profile.getLastName() : "");

                    if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                        avatar = makeCircularBitmap(BitmapFactory.decodeFile(getProfileManager().getAvatarPath(jidTmp), new BitmapFactory.Options()));
                    } else {
                        avatar = null;
                    }
                }
            }
        }
        // Profile images already come out of makeCircularBitmap at 40dp; this keeps the size the
        // same for every path that set avatar above.
        if (avatar != null) {
            int size = UiHelper.dpToPxInt(40);
            avatar = Bitmap.createScaledBitmap(avatar, size, size, true);
        }

        // Looks up the contact by digits without '+' and by the raw sender. Only a contact found
        // this way replaces profileName; a contact found by the any-number fallback only feeds the
        // avatar steps.
        if (getContactStorage() != null) {
            contact = ContactLookup.INSTANCE.findContact(message.getFrom().replace("+", ""), message.getFrom());
        }
        if (contact == null) {
            contact = ContactsManagerHelper.INSTANCE.findContactByAnyNumber(AppUtils.parsePhoneNumberWithoutPlus(message.getFrom(), AppUtils.getIdentityZipCode(), true));
        } else {
            profileName = contact.getName();
        }

        // Contact avatar chain, run only when no profile image was found: the image file named by
        // ppUriSuffix, then the contact's stored avatar, made circular; if neither exists, a
        // letter tile from the contact's names scaled to 40dp.
        if (avatar == null && (contact != null && !contact.getIdentifire().equals(""))) {
            if (contact.getPpUriSuffix() != null) {
                avatar = BitmapFactory.decodeFile(getProfileManager().getAvatarPath(contact.getPpUriSuffix()), new BitmapFactory.Options());
            }

            if (avatar == null) {
                avatar = getContactAvatar(contact.getIdentifire());
            }

            if (avatar != null) {
                avatar = makeCircularBitmap(avatar);
            } else {
                int size = UiHelper.dpToPxInt(40);
                avatar = Bitmap.createScaledBitmap(createDefaultAvatar(contact.getFirstName(), contact.getLastName(), contact.getIdentifire()), size, size, true);
            }
        }

        // Initials are drawn only when name is not just the raw sender or the sender email, so no
        // tile is made from a phone number or address.
        if (avatar == null && !message.getFrom().equals(name) && (message.getEmail() == null || !message.getEmail().equals(name))) {
            AvatarImageView.AvatarHelper avatarHelper = AvatarImageView.AvatarHelper;
            avatar = avatarHelper.createDefaultInitialsAvatar(MainApplication.Companion.getContext(), name);
            if (avatar != null) {
                avatar = avatarHelper.toCircle(avatar);
            }
        }

        // The profile or contact name wins when non-empty, else the name the caller passed in.
        String personName = profileName != null && !profileName.isEmpty() ? profileName : name;
        // channelName is "" on every path above, so channel lines get an empty sender name.
        String shownName = !message.isChannel() ? personName : channelName;

        Person.Builder personBuilder = new Person.Builder();
        personBuilder.setName(shownName);
        // Non-channel lines use the avatar resolved here; channel lines use the avatar passed in
        // by the caller, which is the notification's large icon.
        if (avatar != null && !message.isChannel()) {
            personBuilder.setIcon(IconCompat.createWithBitmap(avatar));
        } else if (av != null && message.isChannel()) {
            personBuilder.setIcon(IconCompat.createWithBitmap(av));
        }
        return personBuilder;
    }

    /**
     * Custom incoming-call layout with caller name, caller avatar and answer and decline buttons.
     * The header text switches to the video string only when the current call session requested
     * video.
     */
    private RemoteViews buildCallRemoteViews(Context context,
                                             PendingIntent answerPendingIntent,
                                             PendingIntent declinePendingIntent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.in_call);
        remoteViews.setInt(R.id.container, "setBackgroundResource", R.color.color_white);
        String callerName = getCallerName();
        Bitmap at = getCallerAvatar(callerName);
        if (CallSession.getCurrentSession() != null && CallSession.getCurrentSession().isVideoRequested()) {
            remoteViews.setTextViewText(R.id.app_incoming_call, context.getString(R.string.string_video_call_incoming));
        }
        remoteViews.setTextViewText(R.id.tv_name, callerName);
        remoteViews.setImageViewBitmap(R.id.photo, at);
        remoteViews.setOnClickPendingIntent(R.id.answer_btn, answerPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.decline_btn, declinePendingIntent);
        return remoteViews;
    }

    /**
     * Ongoing, non-auto-cancel notification for a call in progress or ringing in the foreground;
     * tapping it opens the call screen through the given intent.
     */
    private NotificationCompat.Builder buildIncomingCallBuilder(Context context, String chanelId, PendingIntent intent, int iconId, String tickerText) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chanelId);
        builder.setContentIntent(intent);
        builder.setSmallIcon(iconId);
        builder.setAutoCancel(false);
        builder.setColor(context.getResources().getColor(R.color.app_main_color));
        builder.setContentTitle("Messenger");
        builder.setTicker(tickerText);
        builder.setContentText(tickerText);
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_SERVICE);
        }
        return builder;
    }

    /**
     * Heads-up call notification with the custom layout. setFullScreenIntent lets the system open
     * the call screen directly when the app is in the background or the device is locked.
     */
    private NotificationCompat.Builder buildCallNotificationBuilder(Context context, String chanelId, PendingIntent pendingIntent, int iconId, String tickerText, int type) {
        RemoteViews callRemoteViews = buildCallRemoteViews(context,
                createCallActionIntent(context, tickerText, iconId, "action_answer"),
                createCallActionIntent(context, tickerText, iconId, "action_decline"));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chanelId);
        builder.setSmallIcon(iconId);
        builder.setAutoCancel(false);
        builder.setColor(context.getResources().getColor(R.color.app_main_color));
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setFullScreenIntent(pendingIntent, true);
        builder.setCustomContentView(callRemoteViews);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        return builder;
    }

    /**
     * Notification that stands for several chats at once. It opens NavigationManagerActivity with
     * action 8, using request code 122233, the same number as the combined notification id. Sub
     * text is set only when non-empty.
     */
    private NotificationCompat.Builder buildGroupBuilder(String chanelId, NotificationCompat.MessagingStyle builder, String subText) {
        MainApplication.Companion companion = MainApplication.Companion;
        Intent intent = new Intent(companion.getContext(), NavigationManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppConstants.zangiActionKey, 8);
        PendingIntent mainIntent = PendingIntent.getActivity(companion.getContext(), 122233, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder bldr = new NotificationCompat.Builder(companion.getContext(), chanelId);
        bldr.setSmallIcon(R.drawable.join_icon_notification);
        bldr.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        bldr.setAutoCancel(true);
        bldr.setColor(companion.getContext().getResources().getColor(R.color.app_main_color));
        bldr.setContentIntent(mainIntent);
        bldr.setLights(Color.BLUE, 100, 3000);
        bldr.setPriority(NotificationCompat.PRIORITY_HIGH);
        bldr.setStyle(builder);

        if (subText != null && !subText.isEmpty()) {
            bldr.setSubText(subText);
        }
        return bldr;
    }

    /**
     * Returns null when the set has never been saved, which callers treat differently from an
     * empty set.
     */
    private @Nullable Set<String> getActiveNotificationIds() {
        SharedPreferences sharedPreferences = MainApplication.Companion.getContext().getSharedPreferences("ACTIVE_NOTIFICATIONS", Context.MODE_PRIVATE);
        return sharedPreferences.getStringSet("ACTIVE_NOTIFICATIONS_SET", null);
    }

    /**
     * Caller name priority: contact matching the remote or local address, then the session's
     * contact name, then the display name of the remote profile and then the local one. For a
     * group call it uses the group name, or "GROUP" without a record, and otherwise the local
     * address. Without a current session it returns "".
     */
    private String getCallerName() {
        String callerName = "";
        CallSession callSession = CallSession.getCurrentSession();
        if (callSession != null) {
            String remoteAddress = callSession.getRemoteAddress();
            String localAddress = callSession.getLocalAddress();
            Contact contact1 = null;
            ContactNumber number = ZangiEngine.getServices().getContactStorage().findContactNumber(remoteAddress, localAddress);
            if (number != null) {
                contact1 = number.getFirstContact();
            }

            if (contact1 == null) {
                if (callSession.getContactName() == null || callSession.getContactName().length() == 0) {
                    Profile profile = getInstance().getProfileManager().findProfile(remoteAddress);

                    if (profile == null) {
                        profile = getInstance().getProfileManager().findProfile(localAddress);
                    }

                    if (profile != null && profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                        callerName = profile.getDisplayName();
                    } else {

                        if (callSession.isGroupCall()) {
                            RecentCall callRecord = callSession.getCallRecord();
                            if (callRecord != null && callRecord.getGroup() != null) {
                                callerName = getGroupName(callRecord.getGroup());
                            } else {
                                callerName = "GROUP";
                            }
                        } else {
                            callerName = callSession.getLocalAddress();
                        }
                    }
                } else {
                    callerName = callSession.getContactName();
                }
            } else callerName = contact1.getName();
        }
        return callerName;
    }

    /**
     * Avatar priority: remote profile image, or local profile image when there is no remote
     * profile, then the matching contact's image, stored avatar or letter tile, then initials of
     * callerName, then the default contact drawable at 40dp. Returns null without a current
     * session.
     */
    private Bitmap getCallerAvatar(String callerName) {
        Bitmap result = null;
        BaseCallSession callSession = CallSession.getCurrentSession();
        if (callSession != null) {
            String remoteAddress = callSession.getRemoteAddress();
            String localAddress = callSession.getLocalAddress();
            Profile profile = getInstance().getProfileManager().findProfile(remoteAddress);
            if (null != profile) {
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    // The avatar file is looked up by the remote address without its '+', while
                    // the profile itself was found with the address as given.
                    String temp = remoteAddress;
                    if (remoteAddress.startsWith("+"))
                        temp = remoteAddress.replace("+", "");
                    Bitmap avatar = BitmapFactory.decodeFile(getProfileManager().getAvatarPath(temp), new BitmapFactory.Options());
                    result = makeCircularBitmap(avatar);
                }
            } else if (null != localAddress && !localAddress.isEmpty()) {
                Profile toProfile = getInstance().getProfileManager().findProfile(localAddress);
                if (null != toProfile && toProfile.getImg() != null && !toProfile.getImg().isEmpty()) {
                    Bitmap avatar = BitmapFactory.decodeFile(getProfileManager().getAvatarPath(localAddress), new BitmapFactory.Options());
                    result = makeCircularBitmap(avatar);
                }
            }

            if (result == null) {
                Contact contact1 = null;
                ContactNumber number = ZangiEngine.getServices().getContactStorage().findContactNumber(remoteAddress, localAddress);
                if (number != null) {
                    contact1 = number.getFirstContact();
                }

                if ((contact1 != null && !contact1.getIdentifire().equals(""))) {
                    Bitmap defAv;
                    if (contact1.getPpUriSuffix() != null) {
                        defAv = BitmapFactory.decodeFile(getProfileManager().getAvatarPath(contact1.getPpUriSuffix()), new BitmapFactory.Options());
                    } else {
                        defAv = null;
                    }

                    if (defAv == null) {
                        defAv = getContactAvatar(contact1.getIdentifire());
                    }

                    if (defAv != null) {
                        defAv = makeCircularBitmap(defAv);
                    } else {
                        defAv = createDefaultAvatar(contact1.getFirstName(), contact1.getLastName(), contact1.getIdentifire());
                        int size = UiHelper.dpToPxInt(40);
                        defAv = Bitmap.createScaledBitmap(defAv, size, size, true);

                    }
                    result = defAv;
                }
            }

            if (result == null) {
                AvatarImageView.AvatarHelper avatarHelper = AvatarImageView.AvatarHelper;
                Bitmap bitmap = avatarHelper.createDefaultInitialsAvatar(MainApplication.Companion.getContext(), callerName);
                if (bitmap == null) {
                    bitmap = null;
                } else {
                    bitmap = avatarHelper.toCircle(bitmap);
                }
                result = bitmap;
            }

            if (result == null) {
                DrawableCache drawableCache = DrawableCache.instance;
                result = drawableCache.loadBitmapFor(MainApplication.Companion.getContext(), R.drawable.ic_default_contact_avatar);
                if (result != null) {
                    int size = UiHelper.dpToPxInt(40);
                    result = Bitmap.createScaledBitmap(result, size, size, true);
                }
            }
        }
        return result;
    }

    /**
     * First non-empty of group name, filed name and conversation display name, else the literal
     * "GROUP".
     */
    private String getGroupName(ZangiGroup zangiGroup) {
        String result = "";
        if (zangiGroup.getName() != null && !zangiGroup.getName().isEmpty()) result = zangiGroup.getName();
        else if (zangiGroup.getFiledName() != null && !zangiGroup.getFiledName().isEmpty()) result = zangiGroup.getFiledName();
        else if (zangiGroup.getConversation() != null && zangiGroup.getConversation().getDisplayName() != null && !zangiGroup.getConversation().getDisplayName().isEmpty()) result = zangiGroup.getConversation().getDisplayName();
        else result = "GROUP";
        return result;
    }

    /**
     * Channel messages are named after their conversation. Otherwise the first and last names
     * carried by the message are used, joined without a space. Failing that, a display number is
     * derived, its contact name is tried, and then a profile name through the email or number
     * ContactNumber, ending with the email or display number itself.
     */
    private String getSenderName(ZangiMessage message) {
        if (message.isChannel()) {
            Conversation conversation = getContactStorage().getConversation(message.getChat());
            return conversation != null ? conversation.getConversationGroupName() : "";
        }
        String result = "";
        if (message.getFirstName() != null && !message.getFirstName().isEmpty()) {
            result = message.getFirstName();
        }

        if (message.getLastName() != null && !message.getLastName().isEmpty()) {
            result += message.getLastName();
        }

        if (!result.isEmpty()) {
            return result;
        }

        String displayNumber;
        // Senders whose id contains "0000000009" are shown under the fixed name "Messenger";
        // NOTIFICATION messages carry their label in firstName.
        if (message.getFrom().contains("0000000009")) {
            displayNumber = "Messenger";
        } else {
            if (message.getMsgInfo() != null && message.getMsgInfo().equals("NOTIFICATION")) {
                displayNumber = message.getFirstName();
            } else {
                displayNumber = AppUtils.toPhoneWithPlus(message.getFrom());
            }
        }

        Contact contact = ContactLookup.INSTANCE.findContact(displayNumber, message.getEmail());
        if (contact == null) {
            ContactNumber number = ZangiEngine.getServices().getContactStorage().findContactNumber(null, message.getEmail());
            if (number != null) {
                contact = number.getFirstContact();
            }
        }
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            return contact.getName();
        }
        String newSenderName;
        // Email identities are used only when email support is on; otherwise the number path runs
        // even for messages that have an email.
        if (!TextUtils.isEmpty(message.getEmail()) && AppConstants.isEmailEnabled) {
            ContactNumber number = message.getNumber();
            if (number == null) {
                number = ZangiEngine.getServices().getContactStorage().findContactNumber(null, message.getEmail());
            }
            newSenderName = getContactName(number);

            if (newSenderName == null || newSenderName.isEmpty()) {
                newSenderName = message.getEmail();
            }
        } else {
            ContactNumber number = message.getNumber();
            if (number == null) {
                number = ZangiEngine.getServices().getContactStorage().findContactNumber(displayNumber, null);
            }

            newSenderName = getContactName(number);

            if (newSenderName == null || newSenderName.isEmpty()) {
                newSenderName = displayNumber;
            }
        }
        return newSenderName;
    }

    /**
     * Joins the ContactNumber's profile first and last names with no separator, or returns the one
     * that exists; returns "" for a null number, no profile, or neither name.
     */
    private String getContactName(ContactNumber number) {
        String tmp = "";
        if (number == null) {
            return tmp;
        }
        Profile profile = number.getProfile();
        if (profile != null) {
            if (profile.getFirstName() != null && profile.getLastName() != null) {
                tmp = profile.getFirstName() + profile.getLastName();
            } else if (profile.getFirstName() != null && profile.getLastName() == null) {
                tmp = profile.getFirstName();
            } else if (profile.getFirstName() == null && profile.getLastName() != null) {
                tmp = profile.getLastName();
            }
        }
        return tmp;
    }

    /**
     * Returns " @ <group>" for group messages only while offline entries exist, when the combined
     * notification mixes chats and each line must show its group. The name comes from the
     * message's group, then the conversation, then the literal "Group".
     */
    private String getGroupSuffix(ZangiMessage message) {
        String messageGroup = "";
        if (message.isGroup()) {
            if (offlineNotifications.size() == 0) {
                messageGroup = "";
            } else {
                ZangiGroup zangiGroup = message.getZGroup();
                if (zangiGroup != null) {
                    messageGroup = " @ " + zangiGroup.getName();
                } else {
                    Conversation conversation = getContactStorage().getConversation(message.getChat());
                    if (conversation != null) {
                        messageGroup = " @ " + conversation.getConversationGroupName();
                    } else {
                        messageGroup = " @ Group";
                    }
                }
            }
        }
        return messageGroup;
    }

    /**
     * Turns a message into the MsgNotification used by the chat builders. One-to-one messages use
     * the sender as jid; group messages use the conversation jid and name, or empty strings when
     * the conversation is missing. Media messages get a localized action text in place of their
     * raw text.
     */
    private MsgNotification toMsgNotification(ZangiMessage message) {
        String displayNumber;
        if (message.getFrom().contains("0000000009")) {
            displayNumber = "Messenger";
        } else if (message.getMsgInfo() != null && message.getMsgInfo().equals("NOTIFICATION")) {
            displayNumber = message.getFirstName();
        } else {
            displayNumber = AppUtils.toPhoneWithPlus(message.getFrom());
        }
        MsgNotification msgNotification = new MsgNotification();
        msgNotification.setTimesTamp(message.getTime());
        msgNotification.setRealMessage(message);
        if (message.getConversationType() != MessageConversationType.GROUP_CHAT && !message.isGroup()) {
            msgNotification.setGroup(false);
            msgNotification.setJid(message.getFrom());
            // Non-numeric senders are shown as they are
            if (StringUtils.parseLong(displayNumber, -1L) == -1L) {
                msgNotification.setDisplayName(displayNumber);
            } else {
                // Numeric senders get the resolved sender name, or the conversation name when that
                // is blank.
                String name = getSenderName(message);
                if (UiHelper.isBlank(name)) {
                    Conversation conversation = getContactStorage().getConversation(message.getChat());
                    if (conversation != null && !TextUtils.isEmpty(conversation.getName())) {
                        msgNotification.setDisplayName(conversation.getName());
                    }
                } else {
                    msgNotification.setDisplayName(name);
                }
                msgNotification.setDisplayEmail(message.getEmail());
            }
            msgNotification.setDisplayNumber(displayNumber);
        } else {
            Conversation conversation = getContactStorage().getConversation(message.getChat());
            msgNotification.setGroup(true);
            if (conversation != null) {
                msgNotification.setDisplayName(conversation.getName());
                msgNotification.setJid(conversation.getConversationJid());
                msgNotification.setDisplayNumber(conversation.getDisplayNumber());
            } else {
                msgNotification.setDisplayName("");
                msgNotification.setJid("");
                msgNotification.setDisplayNumber("");
            }
        }
        // These two setters run for every branch, so the email and display number set above are
        // replaced by the sender's; for groups the conversation's display number does not survive.
        msgNotification.setDisplayEmail(message.getEmail());
        msgNotification.setDisplayNumber(displayNumber);
        msgNotification.setMessage(message.getMsg());
        Context context = MainApplication.Companion.getContext();
        switch (message.getMessageType()) {
            case image:
            case thumb_image:
                if (message.isGif()) {
                    msgNotification.setMessage(context.getString(R.string.send_gif_message));
                    break;
                }
                msgNotification.setMessage(context.getString(R.string.send_image_message));
                break;
            case sticker:
                msgNotification.setMessage(context.getString(R.string.send_sticker));
                break;
            case voice:
                msgNotification.setMessage(context.getString(R.string.send_audio_message));
                break;
            case video:
            case thumb_video:
                msgNotification.setMessage(context.getString(R.string.send_video_message));
                break;
            case location:
                msgNotification.setMessage(context.getString(R.string.send_location_message));
                break;
            case contact:
                msgNotification.setMessage(context.getString(R.string.contact_message));
                break;
            case file:
                msgNotification.setMessage(context.getString(R.string.send_file_message));
                break;
            default:
                break;
        }
        return msgNotification;
    }

    /**
     * Builds, but does not post, the notification for the given id; postNotification and
     * postSimpleNotification post it. A plain Notification is the starting value and is returned
     * as it is for ids with no case. Channel ids come from the NOTIFICATION preferences, and the
     * chat case also records state in the maps, the active set and SystemServiceManager.
     */
    private Notification buildNotification(int id, int iconId, @Nullable String ticker, @Nullable Object object, @Nullable String extention) {
        Notification notification = new Notification(iconId, "", System.currentTimeMillis());
        MainApplication.Companion companion = MainApplication.Companion;
        Context context = companion.getContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SharedPreferences sharedPreferences = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        String chanelId = sharedPreferences.getString("SMS_NOTIFICATION_CHANEL_ID", "");
        String groupChanelId = sharedPreferences.getString("GROUP_NOTIFICATION_CHANEL_ID", "");
        sharedPreferences.getString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", "");
        String inCallChanelId = sharedPreferences.getString("IN_CALL_NOTIFICATION_FOR_GROUND", "");
        String inCallBackgroundChanelId = sharedPreferences.getString("IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND", "");
        String missedCallChanelId = sharedPreferences.getString("MISSED_CALL_CHANEL_ID", "");
        // These checks keep every channel id non-null before it reaches a builder.
        if (chanelId == null) {
            chanelId = "";
        }
        if (inCallChanelId == null) {
            inCallChanelId = "";
        }
        if (inCallBackgroundChanelId == null) {
            inCallBackgroundChanelId = "";
        }
        if (groupChanelId == null) {
            groupChanelId = "";
        }
        if (missedCallChanelId == null) {
            missedCallChanelId = "";
        }
        switch (id) {
            // Plain text notification used by postGenericNotification; ticker and content text are
            // both the given message, and it is not auto-cancelled.
            case 1: {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chanelId);
                builder.setTicker(ticker);
                builder.setColor(context.getResources().getColor(R.color.app_main_color));
                builder.setAutoCancel(false);
                builder.setSmallIcon(iconId);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setContentText(ticker);
                builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                builder.setLights(Color.BLUE, 100, 3000);
                if (!getAppSettings().isSilentMode() && !getAppSettings().isDndEnabled()) {
                    builder.setSound(getDefaultSoundUri());
                }
                notification = builder.build();
                break;
            }
            // Call notifications: 19833892 comes from buildCallNotification and 19833898 from
            // buildVideoCallNotification, and cancelCallNotifications removes both ids. Tapping
            // opens CallingFragmentActivity with the show-call-screen action, and that intent is
            // also stored in the activity's static field.
            case 19833892:
            case 19833898: {
                Context appContext = getAppContext();
                Intent callIntent = new Intent(appContext, CallingFragmentActivity.class);
                String tickerText = String.format("%s ", ticker);
                callIntent.putExtra("action", NavigationAction.ACTION_SHOW_AVSCREEN.ordinal());
                callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                CallingFragmentActivity.intent = callIntent;
                // The notification id is the request code, so the two call ids keep separate
                // PendingIntents.
                PendingIntent callPendingIntent = PendingIntent.getActivity(appContext, id, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                int sdk = Build.VERSION.SDK_INT;
                // Channels do not exist before O, so a fixed non-empty name is used; that also
                // means the non-empty check further down always passes there. null can only come
                // out of this case on O and P when the stored in-call channel id is empty.
                if (sdk < Build.VERSION_CODES.O) {
                    inCallChanelId = "APP_IN_CALL_NOTIFICATION";
                    inCallBackgroundChanelId = "APP_IN_CALL_NOTIFICATION";
                }
                // From Q on, only a ringing call (19833892) while the app is in the background
                // gets the full-screen notification; video calls and foreground calls get the
                // ongoing one.
                if (sdk >= Build.VERSION_CODES.Q) {
                    // Incoming call while the app is in background gets a full-screen notification
                    if (RegistrationService.INSTANCE.isInBackground() && 19833892 == id) {
                        notification = buildCallNotificationBuilder(appContext, inCallBackgroundChanelId, callPendingIntent, iconId, tickerText, id).build();
                        break;
                    }
                    notification = buildIncomingCallBuilder(appContext, inCallChanelId, callPendingIntent, iconId, tickerText).build();
                    break;
                }
                if (!TextUtils.isEmpty(inCallChanelId)) {
                    notification = buildIncomingCallBuilder(appContext, inCallChanelId, callPendingIntent, iconId, tickerText).build();
                    break;
                }
                notification = null;
                break;
            }
            // Chat message notification; object must be a MsgNotification. Everything from here to
            // the break also updates shared state, and a muted chat still passes through it
            // because postNotification checks mute only afterwards.
            case 19833893: {
                MsgNotification msgNotification = (MsgNotification) object;
                // The notification is remembered by SystemServiceManager and its jid added to the
                // active set before anything can fail or be muted.
                SystemServiceManager.INSTANCE.setSMsgNotification(msgNotification);
                addActiveNotification(msgNotification.getJid());
                Intent openChatIntent = new Intent(context, NavigationManagerActivity.class);
                Intent callIntent = new Intent(context, CallActivity.class);
                Intent replyIntent = new Intent(context, ReplyMessageBroadcastReceiver.class);
                Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + context);
                // The jid hash is both the notification id postNotification uses and the request
                // code of this chat's PendingIntents, so intents of different chats do not replace
                // each other.
                int notificationId = msgNotification.getJid().hashCode();
                openChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra(AppConstants.callingAction, msgNotification.getDisplayNumber());
                callIntent.putExtra(AppConstants.callingActionDisplayNameKey, msgNotification.getDisplayName());
                callIntent.putExtra(AppConstants.callingActionDisplayEmailKey, msgNotification.getDisplayEmail());
                callIntent.putExtra(AppConstants.hideMsgNotificationAction, true);
                openChatIntent.putExtra(AppConstants.zangiActionKey, 4);
                openChatIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);
                replyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                replyIntent.putExtra(AppConstants.hideMsgNotificationAction, true);
                replyIntent.putExtra(AppConstants.zangiActionKey, 4);
                replyIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);
                PreferenceHelper preferenceHelper = new PreferenceHelper();
                // A per-chat preference "NOTIFICATION" + jid overrides the global show-preview
                // preference, which counts as off when unset. Hidden previews show a generic text
                // and set showPreview false. Shown text has each literal "#[freeminutes]*"
                // replaced, for example "Try #[freeminutes]* now" becomes "Try get free minutes
                // now".
                Boolean b = preferenceHelper.getBooleanOrNull("NOTIFICATION" + msgNotification.getJid());
                Logger.info(TAG, "NT -> start display");
                showPreview = true;
                String display;
                if (b != null) {
                    Logger.info(TAG, "NT -> display 1");
                    if (!b) {
                        Logger.info(TAG, "NT -> display 2");
                        display = context.getString(R.string.send_you_message_text);
                        showPreview = false;
                    } else {
                        Logger.info(TAG, "NT -> display 3");
                        display = msgNotification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                    }
                } else if (!preferenceHelper.getBooleanOrFalse("com.zalrebex.elloapp.SHOW_PREVIEW")) {
                    Logger.info(TAG, "NT -> display 4");
                    display = context.getString(R.string.send_you_message_text);
                    showPreview = false;
                } else {
                    Logger.info(TAG, "NT -> display 5");
                    display = msgNotification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                }
                if (display != null) {
                    Logger.info(TAG, "NT -> display = " + display);
                } else {
                    Logger.info(TAG, "NT -> display = null");
                }
                List<ZangiMessage> messages;
                List<String> messageTexts;
                int unreadCount;
                // Without contact storage there is no history: unread count 0 and no texts or
                // messages for the styles below.
                if (getContactStorage() != null) {
                    unreadCount = getContactStorage().getUnreadCount(msgNotification.getJid());
                    messageTexts = getContactStorage().getUnreadMessageTexts(msgNotification.getJid());
                    messages = getContactStorage().getMessages(msgNotification.getJid());
                    // The list from storage is reversed in place before it reaches
                    // addMessagesToStyle, which keeps the last seven of the reversed order.
                    Collections.reverse(messages);
                } else {
                    messages = null;
                    messageTexts = null;
                    unreadCount = 0;
                }
                int sdk = Build.VERSION.SDK_INT;
                PendingIntent mainIntent;
                // From M the open-chat intent is immutable; below M it is created with
                // FLAG_UPDATE_CURRENT so its extras replace any earlier ones.
                if (sdk >= Build.VERSION_CODES.M) {
                    mainIntent = PendingIntent.getActivity(context, notificationId, openChatIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    mainIntent = PendingIntent.getActivity(context, notificationId, openChatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // Same request code as the open-chat intent but a different target activity, so
                // the two stay distinct PendingIntents.
                PendingIntent callPendingIntent = PendingIntent.getActivity(context, notificationId, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                String replyLabel = context.getString(R.string.reply);
                RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("com.zalrebex.elloapp.REPLY_MESSAGE_TEXT");
                remoteInputBuilder.setLabel(replyLabel);
                RemoteInput remoteInput = remoteInputBuilder.build();
                // Above M the reply action broadcasts to ReplyMessageBroadcastReceiver, which
                // reads the RemoteInput text; at M and below the same action only opens the chat.
                PendingIntent replyPendingIntent = sdk > Build.VERSION_CODES.M
                        ? PendingIntent.getBroadcast(context, notificationId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                        : PendingIntent.getActivity(context, notificationId, openChatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Title priority: display name, then email when email support is on, then display
                // number.
                String title;
                if (!StringUtils.isEmpty(msgNotification.getDisplayName())) {
                    title = msgNotification.getDisplayName();
                } else if (!StringUtils.isEmpty(msgNotification.getDisplayEmail()) && AppConstants.isEmailEnabled) {
                    title = msgNotification.getDisplayEmail();
                } else {
                    title = msgNotification.getDisplayNumber();
                }
                // Large icon chain: the app icon for the "0000000009" sender, otherwise the
                // profile image found by parsed number, or by jid when parsing fails or the jid
                // contains "pid", with channels using their loaded avatar. After that come the
                // contact image, stored avatar or letter tile, then initials of the title, then
                // the default contact drawable.
                Bitmap icon;
                if (msgNotification.getDisplayNumber().contains("0000000009")) {
                    int size = UiHelper.dpToPxInt(40);
                    icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon), size, size, true);
                } else {
                    icon = null;
                }
                if (icon == null) {
                    String displayNumber = AppUtils.parsePhoneNumberWithoutPlus(msgNotification.getDisplayNumber(), AppUtils.getIdentityZipCode(), true);
                    if (displayNumber != null && !msgNotification.getJid().contains("pid")) {
                        Profile profile = getInstance().getProfileManager().findProfile(displayNumber);
                        if (profile != null) {
                            if (title != null && !title.isEmpty()) {
                                // For one-to-one chats whose title is only the number or the
                                // email, the profile display name replaces it. For example title
                                // "+15550001" equal to the display number becomes the profile's
                                // name; a title already set to a real name is kept.
                                if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()
                                        && !title.equals(profile.getDisplayName()) && !msgNotification.isGroup()
                                        && (msgNotification.getDisplayNumber() != null
                                        && msgNotification.getDisplayNumber().equals(msgNotification.getDisplayName())
                                        || msgNotification.getDisplayEmail() != null
                                        && msgNotification.getDisplayEmail().equals(msgNotification.getDisplayName()))) {
                                    title = ProfileService.profileDisplayName(profile, title);
                                }
                            } else {
                                title = ProfileService.profileDisplayName(profile, title);
                            }
                            if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                                icon = makeCircularBitmap(BitmapFactory.decodeFile(getProfileManager().getAvatarPath(displayNumber), new BitmapFactory.Options()));
                            }
                        }
                    } else {
                        String uniqId = msgNotification.getJid();
                        if (uniqId != null) {
                            Conversation conversation = getInstance().getContactStorage().getConversation(msgNotification.getJid());
                            if (conversation != null && conversation.isChannel()) {
                                // A channel avatar is loaded first, but a profile with an image
                                // for the same id replaces it just below.
                                icon = AvatarImageView.AvatarHelper.loadAvatarBitmap(getAppContext(), uniqId, null, true, AvatarSizeType.SMALL,
                                        true, true, null);
                            }
                            Profile profile = getInstance().getProfileManager().findProfile(uniqId);
                            if (profile != null) {
                                if (title == null || title.isEmpty()) {
                                    title = ProfileService.profileDisplayName(profile, title);
                                }
                                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                                    icon = makeCircularBitmap(BitmapFactory.decodeFile(getProfileManager().getAvatarPath(uniqId), new BitmapFactory.Options()));
                                }
                            }
                        }
                    }
                    if (icon != null) {
                        int size = UiHelper.dpToPxInt(40);
                        icon = Bitmap.createScaledBitmap(icon, size, size, true);
                    }
                }
                Contact contact;
                if (getContactStorage() != null) {
                    contact = ContactLookup.INSTANCE.findContact(msgNotification.getDisplayNumber().replace("+", ""), msgNotification.getDisplayEmail());
                } else {
                    contact = null;
                }
                if (contact == null) {
                    contact = ContactsManagerHelper.INSTANCE.findContactByAnyNumber(AppUtils.parsePhoneNumberWithoutPlus(msgNotification.getDisplayNumber(), AppUtils.getIdentityZipCode(), true));
                }
                // Runs only when no icon was found so far and the contact has a non-empty
                // identifier.
                if (icon == null && contact != null && !contact.getIdentifire().equals("")) {
                    if (contact.getPpUriSuffix() != null) {
                        icon = BitmapFactory.decodeFile(getProfileManager().getAvatarPath(contact.getPpUriSuffix()), new BitmapFactory.Options());
                    }
                    if (icon == null) {
                        icon = getContactAvatar(contact.getIdentifire());
                    }
                    if (icon != null) {
                        icon = makeCircularBitmap(icon);
                    } else {
                        int size = UiHelper.dpToPxInt(40);
                        icon = Bitmap.createScaledBitmap(createDefaultAvatar(contact.getFirstName(), contact.getLastName(), contact.getIdentifire()), size, size, true);
                    }
                }
                // The email is normalised to "" so the equals check below cannot meet null.
                if (msgNotification.getDisplayEmail() == null) {
                    msgNotification.setDisplayEmail("");
                }
                // Initials are skipped when the title is just the number or email, so no tile of
                // digits is drawn.
                if (icon == null && !msgNotification.getDisplayNumber().equals(title) && !msgNotification.getDisplayEmail().equals(title)) {
                    AvatarImageView.AvatarHelper avatarHelper = AvatarImageView.AvatarHelper;
                    icon = avatarHelper.createDefaultInitialsAvatar(companion.getContext(), title);
                    if (icon != null) {
                        icon = avatarHelper.toCircle(icon);
                    }
                }
                if (icon == null) {
                    icon = DrawableCache.instance.loadBitmapFor(context, R.drawable.ic_default_contact_avatar);
                    if (icon != null) {
                        int size = UiHelper.dpToPxInt(40);
                        icon = Bitmap.createScaledBitmap(icon, size, size, true);
                    }
                }
                // For groups the action text from ChatMessageUtils is used and marked as not
                // preview text, because it includes the sender's name, which is stripped further
                // down. For other chats, or when that text is null, the preview decision from
                // above applies.
                Boolean isPreviewText = Boolean.TRUE;
                String second;
                if (msgNotification.isGroup()
                        && (second = ChatMessageUtils.getMessageText(context, msgNotification.getRealMessage())) != null) {
                    Logger.info(TAG, "NT -> display second 1");
                    isPreviewText = Boolean.FALSE;
                } else {
                    second = display;
                }
                if (second != null) {
                    Logger.info(TAG, "NT -> display second = " + second);
                } else {
                    Logger.info(TAG, "NT -> display second = null");
                }
                // Inline reply action: marked as a reply, sends without opening the app, and
                // allows system-suggested replies.
                NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, replyLabel, replyPendingIntent);
                actionBuilder.addRemoteInput(remoteInput);
                actionBuilder.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY);
                actionBuilder.setShowsUserInterface(false);
                actionBuilder.setAllowGeneratedReplies(true);
                NotificationCompat.Action action = actionBuilder.build();
                NotificationCompat.Builder builder;
                String builderChanelId;
                Context builderContext;
                // The "0000000009" sender gets a plain notification titled "Messenger" with the
                // unread texts as inbox lines and no reply action.
                if (msgNotification.getDisplayNumber().contains("0000000009")) {
                    builder = new NotificationCompat.Builder(context, builderChanelId = chanelId);
                    builder.setSmallIcon(iconId);
                    builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                    builder.setColor(context.getResources().getColor(R.color.app_main_color));
                    builder.setTicker("Messenger: " + second);
                    builder.setAutoCancel(true);
                    builder.setContentIntent(mainIntent);
                    builder.setContentTitle("Messenger");
                    builder.setContentText(second);
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builder.setLights(Color.BLUE, 100, 3000);
                    builder.setNumber(unreadCount);
                    builder.setLargeIcon(icon);
                    if (messageTexts != null) {
                        applyInboxLines(messageTexts, builder);
                    }
                    builderContext = context;
                } else if (msgNotification.isGroup()) {
                    Conversation conversation = getContactStorage().getConversation(msgNotification.getJid());
                    List<MsgNotification> arrgroup = groupNotifications.get(msgNotification.getJid());
                    if (arrgroup != null) {
                        arrgroup.add(msgNotification);
                    } else {
                        arrgroup = new ArrayList<>();
                        arrgroup.add(msgNotification);
                        groupNotifications.put(msgNotification.getJid(), arrgroup);
                    }
                    if (sdk < Build.VERSION_CODES.M) {
                        List<MsgNotification> offlineList = offlineNotifications.get(msgNotification.getJid());
                        if (offlineList != null) {
                            // addAll appends the offline entries to the stored list itself, so
                            // they stay in groupNotifications after this build.
                            arrgroup.addAll(offlineList);
                        }
                    }
                    // The conversation's last message decides senderName: contact name first, then
                    // profile name, then "+" plus the number or the email.
                    ZangiMessage lastmsg = conversation.getZangiMessages();
                    String lastMsgFrom;
                    if (TextUtils.isEmpty(lastmsg.getEmail())) {
                        lastMsgFrom = "+" + lastmsg.getFrom();
                    } else {
                        lastMsgFrom = lastmsg.getEmail();
                    }
                    ContactNumber number = ZangiEngine.getServices().getContactStorage().findContactNumber(lastmsg.getFrom(), lastmsg.getEmail());
                    Contact firstContact;
                    if (number != null) {
                        firstContact = number.getFirstContact();
                    } else {
                        firstContact = null;
                    }
                    if (firstContact == null) {
                        Profile profile = getProfileManager().findProfile(lastmsg.getFrom());
                        if (profile == null) {
                            senderName = lastMsgFrom;
                        } else {
                            // For first "Ann" and last "Lee" this gives "Ann" + " " + " Lee"; when
                            // only a last name exists it is used with its leading space, and an
                            // all-blank result falls back to lastMsgFrom.
                            senderName = profile.getFirstName() == null ? "" : profile.getFirstName();
                            String lastName;
                            if (profile.getLastName() == null) {
                                lastName = "";
                            } else {
                                lastName = " " + profile.getLastName();
                            }
                            if (TextUtils.isEmpty(senderName.trim())) {
                                senderName = lastName;
                            } else {
                                senderName = senderName + " " + lastName;
                            }
                            if (TextUtils.isEmpty(senderName.trim())) {
                                senderName = lastMsgFrom;
                            }
                        }
                    } else {
                        senderName = firstContact.getName();
                    }
                    // Group action texts already contain the sender name; strip it
                    if (!isPreviewText && !second.isEmpty() && msgNotification.getRealMessage() != null) {
                        // Every occurrence of the sender's name is removed, and the stripped text
                        // is written into the stored message, so later rebuilds from
                        // groupNotifications show it too.
                        second = second.replace(getSenderName(msgNotification.getRealMessage()), "");
                        msgNotification.getRealMessage().setMsg(second);
                    }
                    // Without offline entries each group gets its own notification, titled for
                    // example "Team (3)" when 3 messages are unread. setOnlyAlertOnce keeps
                    // updates to the same id from sounding again.
                    if (offlineNotifications.size() == 0) {
                        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                        if (unreadCount > 1) {
                            style.setConversationTitle(title + " (" + unreadCount + ")");
                        } else {
                            style.setConversationTitle(title);
                        }
                        // The group-conversation flag is set only below P.
                        style.setGroupConversation(sdk < Build.VERSION_CODES.P);
                        addNotificationMessages(style, arrgroup, icon);
                        builder = new NotificationCompat.Builder(builderContext = context, groupChanelId);
                        builder.setSmallIcon(iconId);
                        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                        builder.setTicker(title + ": " + second);
                        builder.setAutoCancel(true);
                        builder.setColor(builderContext.getResources().getColor(R.color.app_main_color));
                        builder.setContentIntent(mainIntent);
                        builder.setContentTitle(title);
                        builder.setLights(Color.BLUE, 100, 3000);
                        builder.addAction(action);
                        builder.setNumber(unreadCount);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setGroup("SMS_NOTIFICATION_GROUP_KEY");
                        builder.setStyle(style);
                        builder.setOnlyAlertOnce(true);
                    } else {
                        builderContext = context;
                        List<MsgNotification> listArray = new ArrayList<>();
                        for (Map.Entry<String, List<MsgNotification>> entry : offlineNotifications.entrySet()) {
                            List<MsgNotification> list = entry.getValue();
                            if (list != null) {
                                listArray.addAll(list);
                            }
                        }
                        if (offlineNotifications.get(msgNotification.getJid()) != null) {
                            offlineNotifications.get(msgNotification.getJid()).add(msgNotification);
                        } else {
                            List<MsgNotification> list = new ArrayList<>();
                            list.add(msgNotification);
                            offlineNotifications.put(msgNotification.getJid(), list);
                        }
                        listArray.add(msgNotification);
                        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                        style.setConversationTitle(MainApplication.Companion.getContext().getString(R.string.app_name));
                        style.setGroupConversation(true);
                        addNotificationMessages(style, listArray, icon);
                        builder = buildGroupBuilder(chanelId, style, null);
                    }
                    // Actions are cleared for the "0000000009" jid so no reply is offered.
                    if (msgNotification.getJid().contains("0000000009")) {
                        builder.mActions.clear();
                    }
                    builderChanelId = chanelId;
                } else {
                    builderChanelId = chanelId;
                    builderContext = context;
                    String contentTitle;
                    // Example: title "Ann" with 3 unread gives "Ann (3 " + new_message string +
                    // ")"; with one unread the title is kept.
                    if (unreadCount > 1) {
                        contentTitle = title + " (" + unreadCount + " " + builderContext.getString(R.string.new_message) + ")";
                    } else {
                        contentTitle = title;
                    }
                    // Below M a single chat gets a summary-flagged notification with an inbox of
                    // unread texts when there are more than one, else big text. With offline
                    // entries the chat joins the combined notification as in the group branch.
                    if (sdk < Build.VERSION_CODES.M) {
                        if (offlineNotifications.size() == 0) {
                            builder = new NotificationCompat.Builder(builderContext, builderChanelId);
                            builder.setSmallIcon(iconId);
                            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                            builder.setTicker(title + ": " + second);
                            builder.setAutoCancel(true);
                            builder.setColor(builderContext.getResources().getColor(R.color.app_main_color));
                            builder.setContentIntent(mainIntent);
                            builder.setContentTitle(title);
                            builder.setContentText(second);
                            builder.setLights(Color.BLUE, 100, 3000);
                            builder.setNumber(unreadCount);
                            builder.addAction(action);
                            builder.setGroupSummary(true);
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            builder.setLargeIcon(icon);
                            if (showPreview) {
                                if (messageTexts != null && messageTexts.size() > 1) {
                                    applyInboxLines(messageTexts, builder);
                                } else {
                                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                                    bigStyle.bigText(second);
                                    builder.setStyle(bigStyle);
                                }
                            }
                        } else {
                            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                            style.setConversationTitle(companion.getContext().getString(R.string.app_name));
                            style.setGroupConversation(true);
                            List<MsgNotification> listArray = new ArrayList<>();
                            for (Map.Entry<String, List<MsgNotification>> entry : offlineNotifications.entrySet()) {
                                List<MsgNotification> list = entry.getValue();
                                if (list != null) {
                                    listArray.addAll(list);
                                }
                            }

                            if (offlineNotifications.get(msgNotification.getJid()) != null) {
                                offlineNotifications.get(msgNotification.getJid()).add(msgNotification);
                            } else {
                                List<MsgNotification> list = new ArrayList<>();
                                list.add(msgNotification);
                                offlineNotifications.put(msgNotification.getJid(), list);
                            }

                            listArray.add(msgNotification);
                            addNotificationMessages(style, listArray, icon);
                            builder = buildGroupBuilder(builderChanelId, style, null);
                        }
                    } else {
                        // From M the chat gets its own grouped notification with reply and call
                        // actions; its style is chosen below.
                        builder = new NotificationCompat.Builder(builderContext, builderChanelId);
                        builder.setSmallIcon(iconId);
                        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                        builder.setTicker(title + ": " + second);
                        builder.setAutoCancel(true);
                        builder.setColor(builderContext.getResources().getColor(R.color.app_main_color));
                        builder.setContentIntent(mainIntent);
                        builder.setContentTitle(contentTitle);
                        builder.setContentText(second);
                        builder.setLights(Color.BLUE, 100, 3000);
                        builder.setNumber(unreadCount);
                        builder.addAction(action);
                        builder.addAction(R.drawable.notifications_call_button, builderContext.getString(R.string.titel_call), callPendingIntent);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setGroup("SMS_NOTIFICATION_GROUP_KEY");
                        builder.setLargeIcon(icon);
                    }
                    int sdkInt = Build.VERSION.SDK_INT;
                    // Styles are attached only above M and only when previews are shown: from P a
                    // MessagingStyle of the history, else an inbox when there is more than one
                    // unread text, else big text. At exactly M no style is set here.
                    if (sdkInt > Build.VERSION_CODES.M) {
                        if (msgNotification.getJid().contains("0000000009")) {
                            builder.mActions.clear();
                        }
                        if (showPreview) {
                            if (sdkInt >= Build.VERSION_CODES.P) {
                                NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                                if (messages != null) {
                                    addMessagesToStyle(style, messages, icon);
                                }
                                builder.setStyle(style);
                            } else if (messageTexts != null && messageTexts.size() > 1) {
                                applyInboxLines(messageTexts, builder);
                            } else {
                                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                                bigStyle.bigText(second);
                                builder.setStyle(bigStyle);
                            }
                        }
                    }
                }
                if (!getAppSettings().isSilentMode() && !getAppSettings().isDndEnabled()) {
                    builder.setSound(getNotificationSoundUri(msgNotification));
                }
                // setDefaults replaces the earlier value, so turning vibration off here leaves
                // only the lights default.
                if (msgNotification.isGroup()) {
                    if (!PreferenceUtils.getBoolean("com.zalrebex.elloapp.GROUP_VIBRATE", true)) {
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                } else if (!PreferenceUtils.getBoolean("com.zalrebex.elloapp.MESSAGE_VIBRATE", true)) {
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                }
                notification = builder.build();
                // Turning sound off writes an empty Uri on the built notification, after the
                // builder sound has been set.
                if (msgNotification.isGroup()) {
                    if (!PreferenceUtils.getBoolean("com.zalrebex.elloapp.GROUP_SOUND", true)) {
                        notification.sound = Uri.parse("");
                    }
                } else if (!PreferenceUtils.getBoolean("com.zalrebex.elloapp.MESSAGE_SOUND", true)) {
                    notification.sound = Uri.parse("");
                }
                // Quick chat lowers the priority to default; otherwise it is high. Both are
                // written on the built object.
                try {
                    if (PreferenceUtils.getBoolean(AppConstants.quickChatEnableKey, false)) {
                        notification.priority = Notification.PRIORITY_DEFAULT;
                    } else {
                        notification.priority = Notification.PRIORITY_HIGH;
                    }
                } catch (Exception e) {
                    String errorMessage = "error message = " + e.getMessage();
                }

                // Group summary notification for Android versions above M
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // The summary opens HomeActivity on tab 0 when an activity is current, else
                    // MainActivity.
                    Intent homeIntent;
                    if (getCurrentActivity() != null) {
                        homeIntent = new Intent(builderContext, HomeActivity.class);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        homeIntent.putExtra("com.zalrebex.elloapp.TAB_POSITION_WITH_NOTIFICATION", 0);
                    } else {
                        homeIntent = new Intent(builderContext, MainActivity.class);
                    }
                    PendingIntent homeIntentPending = PendingIntent.getActivity(builderContext, notificationId, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(builderContext, builderChanelId);
                    summaryBuilder.setContentTitle("");
                    summaryBuilder.setContentText("");
                    summaryBuilder.setColor(getAppContext().getResources().getColor(R.color.app_main_color));
                    summaryBuilder.setSmallIcon(R.drawable.join_icon_notification);
                    summaryBuilder.setContentIntent(homeIntentPending);
                    summaryBuilder.setGroup("SMS_NOTIFICATION_GROUP_KEY");
                    summaryBuilder.setAutoCancel(true);
                    summaryBuilder.setGroupSummary(true);
                    summaryBuilder.setLargeIcon(icon);
                    summaryBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
                    Notification summaryNotification = summaryBuilder.build();
                    // The summary is posted here, before postNotification checks mute; that is why
                    // postNotification may cancel it again. GROUP_ALERT_CHILDREN keeps the summary
                    // itself silent.
                    SystemServiceManager.INSTANCE.getNotificationManager().notify(111111, summaryNotification);
                    SystemServiceManager.INSTANCE.acquirePartialWakeLock(100L);
                }
                break;
            }
            // Notification that opens MainActivity with the contact-share action; the id is the
            // request code.
            case 19833895: {
                intent.putExtra("action", NavigationAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal());
                notification.defaults |= Notification.DEFAULT_SOUND;
                PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chanelId);
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(iconId);
                builder.setColor(context.getResources().getColor(R.color.app_main_color));
                builder.setAutoCancel(true);
                builder.setContentTitle("Messenger");
                builder.setTicker(ticker);
                notification = builder.build();
                break;
            }
            case 19833897: {
                // Returns null when the contact-notification setting is off, which makes
                // postSimpleNotification skip posting.
                if (!getContactStorage().getBooleanSetting(AppConstants.contactNotificationKey, AppConstants.contactNotificationDefault)) {
                    return null;
                }
                Intent contactIntent = new Intent(context, NavigationManagerActivity.class);
                Contact contact = (Contact) object;
                contactIntent.putExtra(AppConstants.zangiActionKey, 3);
                if (contact != null) {
                    contactIntent.putExtra("com.zalrebex.elloapp.selectedcontactextid", contact.getIdentifire());
                }
                PendingIntent contentIntent = PendingIntent.getActivity(context, id, contactIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chanelId);
                builder.setTicker(ticker);
                builder.setColor(context.getResources().getColor(R.color.app_main_color));
                builder.setContentTitle("Messenger");
                builder.setAutoCancel(true);
                builder.setSmallIcon(iconId);
                builder.setContentIntent(contentIntent);
                builder.setContentText(ticker);
                builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                builder.setLights(Color.BLUE, 100, 3000);
                if (!getAppSettings().isSilentMode() && !getAppSettings().isDndEnabled()) {
                    builder.setSound(getDefaultSoundUri());
                }
                ContactsManagerHelper contactsManagerHelper = ContactsManagerHelper.INSTANCE;
                // Makes the contact the current one, not in edit mode, and saves its name under the
                // number passed as extention.
                contactsManagerHelper.setCurrentContact(contact);
                contactsManagerHelper.setIdentifier(contact.getIdentifire());
                contactsManagerHelper.setEditMode(false);
                getServiceManager().saveContactName(extention, contact.getName());
                notification = builder.build();
                break;
            }
            // Missed-call notification; object must be a RecentItem. A null item breaks out and
            // returns the plain starting notification.
            case 19833899: {
                Intent newCallIntent = new Intent(context, NavigationManagerActivity.class);
                RecentItem recentItem = (RecentItem) object;
                if (recentItem == null) {
                    break;
                }
                if (getConfigurationService().getBoolean(AppConstants.missedCallSoundKey, true)) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                String callName = recentItem.getPhoneNumber();
                if (recentItem.getPhoneNumber() != null && recentItem.getPhoneNumber().isEmpty()) {
                    callName = recentItem.getDisplayName();
                } else if (recentItem.getDisplayName() != null && recentItem.getDisplayName().isEmpty()) {
                    callName = recentItem.getJid();
                }
                if (callName == null || callName.equals("")) {
                    recentItem.getJid();
                }

                // The contact is looked up by the jid without '+', then through contact storage by
                // the jid as given.
                Contact contact = ContactLookup.INSTANCE.findContact(recentItem.getJid().replace("+", ""), null);
                if (contact == null) {
                    ContactNumber number = ZangiEngine.getServices().getContactStorage().findContactNumber(recentItem.getJid(), null);
                    if (number != null) {
                        contact = number.getFirstContact();
                    }
                }

                String temp;
                String displayName;

                // For a single missed call the content text is the contact name, else the profile
                // display name. Failing that it is the recent item's display name, or "+" plus its
                // number when that number belongs to a stored contact but has no display name, and
                // finally the jid.
                if (recentItem.getType().equals("Missed call")) {
                    if (contact != null) {
                        temp = contact.getName();
                    } else {
                        temp = "";
                    }
                    if (temp == null || temp.equals("")) {
                        Profile profile = getProfileManager().findProfile(recentItem.getJid());
                        if (profile != null) {
                            temp = profile.getDisplayName();
                        } else if (recentItem.getPhoneNumber() != null) {
                            if (getContactStorage().findContact(recentItem.getPhoneNumber()) == null &&
                                    getContactStorage().getContactNumber(recentItem.getPhoneNumber()) == null) {
                                temp = recentItem.getDisplayName();
                            } else if (TextUtils.isEmpty(recentItem.getDisplayName())) {
                                temp = "+" + recentItem.getPhoneNumber();
                            } else {
                                temp = recentItem.getDisplayName();
                            }
                        } else if (recentItem.getDisplayName() != null && !recentItem.getDisplayName().equals("")) {
                            temp = recentItem.getDisplayName();
                        }

                        if (temp == null || temp.equals(""))
                            temp = recentItem.getJid();
                    }

                    displayName = context.getString(R.string.missed_call_title);
                } else if (recentItem.getType().equals("Missed Conference call")) {
                    displayName = context.getString(R.string.missed_conference_calls_title);
                    temp = "";
                } else if (recentItem.getType().substring(0, recentItem.getType().indexOf("(")).equals("Missed calls")) {
                    if (contact != null) {
                        temp = contact.getName();
                    } else {
                        temp = "";
                    }
                    if (temp == null || temp.equals("")) {
                        Profile profile = getProfileManager().findProfile(recentItem.getJid());
                        if (profile != null) {
                            temp = profile.getDisplayName();
                        } else if (recentItem.getPhoneNumber() != null) {
                            if (getContactStorage().findContact(recentItem.getPhoneNumber()) == null &&
                                    getContactStorage().getContactNumber(recentItem.getPhoneNumber()) == null) {
                                temp = recentItem.getDisplayName();
                            } else {
                                temp = "+" + recentItem.getPhoneNumber();
                            }
                        } else if (recentItem.getDisplayName() != null && !recentItem.getDisplayName().equals("")) {
                            temp = recentItem.getDisplayName();
                        }
                        if (temp == null || temp.equals(""))
                            temp = recentItem.getJid();
                    }

                    if (temp != null) {
                        // The count is cut from between the parentheses. For example, "Missed
                        // calls(3)" gives "3" + " " + the missed_calls_title string.
                        displayName = recentItem.getType().substring(recentItem.getType().indexOf("(") + 1, recentItem.getType().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    } else {
                        displayName = recentItem.getType().substring(recentItem.getType().indexOf("(") + 1, recentItem.getType().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    }
                } else {
                    displayName = recentItem.getType().substring(recentItem.getType().indexOf("(") + 1, recentItem.getType().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    temp = "";
                }

                // Tapping opens NavigationManagerActivity with action 7 and the caller's jid.
                newCallIntent.putExtra(AppConstants.zangiActionKey, 7);
                newCallIntent.putExtra(AppConstants.missedCallDisplayNumberKey, recentItem.getJid());
                newCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent mainMcSmsIntent = PendingIntent.getActivity(context, id, newCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder bldr;

                // With a name to show, a MsgNotification is built so the message action can open
                // the chat, and chatJid is the number without its leading '+', for example
                // "+15550001" becomes "15550001".
                if (temp != null && temp.length() > 0) {
                    MsgNotification msgNotification = new MsgNotification();
                    if (TextUtils.isEmpty(recentItem.getDisplayName())) {
                        msgNotification.setDisplayName(recentItem.getJid());
                    } else {
                        msgNotification.setDisplayName(recentItem.getDisplayName());
                    }
                    msgNotification.setDisplayNumber(recentItem.getJid());

                    String chatJid;
                    if (contact != null) {
                        chatJid = recentItem.getPhoneNumber();
                        if (TextUtils.isEmpty(chatJid)) {
                            if (recentItem.getJid().startsWith("+")) {
                                chatJid = recentItem.getJid().substring(1, recentItem.getJid().length());
                            } else {
                                chatJid = recentItem.getJid();
                            }
                        }

                        msgNotification.setDisplayName(contact.getName());
                        msgNotification.setDisplayNumber("+" + recentItem.getJid().replace("+", ""));
                        msgNotification.setDisplayEmail(recentItem.getDisplayName());
                    } else if (recentItem.getPhoneNumber() != null) {
                        if (getContactStorage().findContact(recentItem.getPhoneNumber()) == null && getContactStorage().getContactNumber(recentItem.getPhoneNumber()) == null) {
                            if (TextUtils.isEmpty(recentItem.getDisplayName())) {
                                if (recentItem.getJid().substring(0, 1).equals("+")) {
                                    chatJid = recentItem.getJid().substring(1, recentItem.getJid().length());
                                } else {
                                    chatJid = recentItem.getJid();
                                }
                            } else if (recentItem.getDisplayName().substring(0, 1).equals("+")) {
                                chatJid = recentItem.getDisplayName().substring(1, recentItem.getDisplayName().length());
                            } else {
                                chatJid = recentItem.getJid();
                            }
                        } else {
                            chatJid = recentItem.getPhoneNumber();
                            if (chatJid.isEmpty()) {
                                if (recentItem.getJid().startsWith("+")) {
                                    chatJid = recentItem.getJid().substring(1, recentItem.getJid().length());
                                } else {
                                    chatJid = recentItem.getJid();
                                }
                            }
                            msgNotification.setDisplayNumber("+" + recentItem.getPhoneNumber());
                            if (TextUtils.isEmpty(recentItem.getDisplayName())) {
                                msgNotification.setDisplayName("+" + recentItem.getPhoneNumber());
                            } else {
                                msgNotification.setDisplayName(recentItem.getDisplayName());
                            }
                        }
                    } else if (TextUtils.isEmpty(recentItem.getDisplayName())) {
                        chatJid = recentItem.getJid().substring(0, 1).equals("+") ? recentItem.getJid().substring(1, recentItem.getJid().length()) : recentItem.getJid();
                    } else if (recentItem.getDisplayName().substring(0, 1).equals("+")) {
                        chatJid = recentItem.getJid().startsWith("+") ? recentItem.getJid().substring(1, recentItem.getJid().length()) : recentItem.getJid();
                    } else {
                        chatJid = recentItem.getJid();
                    }

                    msgNotification.setJid(chatJid);

                    Intent tempIntent = new Intent(context, NavigationManagerActivity.class);
                    Intent callIntent = new Intent(context, CallActivity.class);

                    // The message action uses the chat jid hash as request code while the call
                    // action uses the notification id, so both PendingIntents stay distinct.
                    int identifier = chatJid.hashCode();
                    tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.putExtra(AppConstants.callingAction, msgNotification.getJid());
                    callIntent.putExtra(AppConstants.callingActionDisplayNameKey, msgNotification.getDisplayName());
                    callIntent.putExtra(AppConstants.callingActionDisplayEmailKey, recentItem.getDisplayName());
                    tempIntent.putExtra(AppConstants.callingActionDisplayNameKey, msgNotification.getDisplayName());
                    tempIntent.putExtra(AppConstants.callingActionDisplayEmailKey, recentItem.getDisplayName());
                    tempIntent.putExtra(AppConstants.zangiActionKey, 4);
                    tempIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);
                    tempIntent.putExtra(AppConstants.hideCallNotificationAction, true);
                    callIntent.putExtra(AppConstants.hideMsgNotificationFromMissedAction, true);

                    PendingIntent mainSmsIntent = PendingIntent.getActivity(context, identifier, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent callPendingIntent = PendingIntent.getActivity(context, id, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    bldr = new NotificationCompat.Builder(context, missedCallChanelId);
                    bldr.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                    bldr.setTicker(displayName);
                    bldr.setSmallIcon(iconId);
                    bldr.setAutoCancel(true);
                    bldr.setColor(context.getResources().getColor(R.color.app_main_color));
                    bldr.setContentTitle(displayName);
                    bldr.setContentIntent(mainMcSmsIntent);
                    bldr.setContentText(temp);
                    bldr.setLights(Color.BLUE, 100, 3000);

                    // Hidden recent items get neither the call action nor the message action.
                    if (!recentItem.isHidden()) {
                        bldr.addAction(R.drawable.notifications_call_button, context.getString(R.string.titel_call), callPendingIntent);
                    }
                    if (!recentItem.isHidden()) {
                        bldr.addAction(R.drawable.notifications_message_button, context.getString(R.string.text_message), mainSmsIntent);
                    }
                } else {
                    // Without a name only the title is shown, with empty content text and no
                    // actions.
                    bldr = new NotificationCompat.Builder(context, missedCallChanelId);
                    bldr.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                    bldr.setTicker(displayName);
                    bldr.setSmallIcon(iconId);
                    bldr.setAutoCancel(true);
                    bldr.setContentTitle(displayName);
                    bldr.setColor(context.getResources().getColor(R.color.app_main_color));
                    bldr.setContentIntent(mainMcSmsIntent);
                    bldr.setContentText("");
                    bldr.setLights(Color.BLUE, 100, 3000);
                }
                if (!getAppSettings().isSilentMode() && !getAppSettings().isDndEnabled()) {
                    bldr.setSound(getDefaultSoundUri());
                }
                notification = bldr.build();
                break;
            }
            default:
                break;
        }
        return notification;
    }

    /**
     * Builds, without posting, a chat notification from an explicit message list on the offline
     * channel; callers post it under the jid hash. It repeats the preview, title and icon steps of
     * the chat case in buildNotification. When showInfo is false for a group, the entry is also
     * recorded in groupNotifications so later builds include it.
     */
    private Notification buildOfflineNotification(@NonNull MsgNotification msgNotification,
                                                  List<ZangiMessage> offlineMessageList,
                                                  boolean showInfo) {
        int notificationId = msgNotification.getJid().hashCode();
        MainApplication.Companion companion = MainApplication.Companion;
        Context context = companion.getContext();
        SharedPreferences notificationSharedPreferences = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        String chanelId = notificationSharedPreferences.getString("OFFLINE_SMS_NOTIFICATION_CHANEL_ID", "");
        notificationSharedPreferences.getString("GROUP_NOTIFICATION_CHANEL_ID", "");
        Intent intent = new Intent(context, NavigationManagerActivity.class);
        Intent intent1 = new Intent(context, CallActivity.class);
        Intent intent2 = new Intent(context, ReplyMessageBroadcastReceiver.class);
        Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent1.putExtra(AppConstants.callingAction, msgNotification.getDisplayNumber());
        intent1.putExtra(AppConstants.callingActionDisplayNameKey, msgNotification.getDisplayName());
        intent1.putExtra(AppConstants.callingActionDisplayEmailKey, msgNotification.getDisplayEmail());
        intent1.putExtra(AppConstants.hideMsgNotificationAction, true);
        intent.putExtra(AppConstants.zangiActionKey, 4);
        intent.putExtra(AppConstants.unreadMsgAction, msgNotification);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.putExtra(AppConstants.hideMsgNotificationAction, true);
        intent2.putExtra(AppConstants.zangiActionKey, 4);
        intent2.putExtra(AppConstants.unreadMsgAction, msgNotification);
        PreferenceHelper preferenceHelper = new PreferenceHelper();
        Boolean b = preferenceHelper.getBooleanOrNull("NOTIFICATION" + msgNotification.getJid());
        showPreview = true;
        String display;
        if (b != null) {
            if (!b) {
                display = context.getString(R.string.send_you_message_text);
                showPreview = false;
            } else {
                display = msgNotification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
            }
        } else if (!preferenceHelper.getBooleanOrFalse("com.zalrebex.elloapp.SHOW_PREVIEW")) {
            Logger.info(TAG, "NT -> display 4");
            display = context.getString(R.string.send_you_message_text);
            showPreview = false;
        } else {
            Logger.info(TAG, "NT -> display 5");
            display = msgNotification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
        }
        // The list size is only the starting count; with contact storage the stored unread count
        // replaces it.
        int unreadCount = offlineMessageList.size();

        if (getContactStorage() != null) {
            unreadCount = getContactStorage().getUnreadCount(msgNotification.getJid());
        }

        int sdk = Build.VERSION.SDK_INT;
        PendingIntent mainIntent;
        if (sdk >= Build.VERSION_CODES.M) {
            mainIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
        } else
            mainIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent.getActivity(context, notificationId, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

        String replyLabel = context.getString(R.string.reply);
        RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("com.zalrebex.elloapp.REPLY_MESSAGE_TEXT");
        remoteInputBuilder.setLabel(replyLabel);
        RemoteInput remoteInput = remoteInputBuilder.build();

        PendingIntent replyPendingIntent;
        if (sdk > Build.VERSION_CODES.M)
            replyPendingIntent = PendingIntent.getBroadcast(context, notificationId, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        else
            replyPendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title;
        if (!StringUtils.isEmpty(msgNotification.getDisplayName())) {
            title = msgNotification.getDisplayName();
        } else {
            if (!StringUtils.isEmpty(msgNotification.getDisplayEmail())) {
                title = msgNotification.getDisplayEmail();
            } else {
                title = msgNotification.getDisplayNumber();
            }
        }

        // Senders containing "0000000009" get the app icon and skip the profile lookups.
        boolean isSupportNumber = msgNotification.getDisplayNumber().contains("0000000009");
        Contact contact = null;
        Bitmap icon;
        if (isSupportNumber) {
            int size = UiHelper.dpToPxInt(40);
            icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon), size, size, true);
        } else {
            icon = null;
        }

        if (icon == null) {
            String displayNumber = AppUtils.parsePhoneNumberWithoutPlus(msgNotification.getDisplayNumber(), AppUtils.getIdentityZipCode(), true);
            if (displayNumber != null) {
                Profile profile = getInstance().getProfileManager().findProfile(displayNumber);
                if (profile != null) {
                    if (title != null && !title.isEmpty()) {
                        if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                            if (!title.equals(profile.getDisplayName()) && !msgNotification.isGroup()) {
                                if (msgNotification.getDisplayNumber() != null && msgNotification.getDisplayNumber().equals(msgNotification.getDisplayName()) || (msgNotification.getDisplayEmail() != null && msgNotification.getDisplayEmail().equals(msgNotification.getDisplayName()))) {
                                    title = ProfileService.profileDisplayName(profile, title);
                                }
                            }
                        }
                    } else title = ProfileService.profileDisplayName(profile, title);
                    if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                        icon = BitmapFactory.decodeFile(getProfileManager().getAvatarPath(displayNumber), new BitmapFactory.Options());
                        icon = makeCircularBitmap(icon);
                    }
                }
            } else {
                String uniqId = msgNotification.getJid();
                if (uniqId != null) {
                    Profile profile = getInstance().getProfileManager().findProfile(uniqId);
                    if (profile != null) {
                        if (title == null || title.isEmpty())
                            title = ProfileService.profileDisplayName(profile, title);
                        if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                            icon = BitmapFactory.decodeFile(getProfileManager().getAvatarPath(uniqId), new BitmapFactory.Options());
                            icon = makeCircularBitmap(icon);
                        }
                    }
                }
            }
            if (icon != null) {
                int size = UiHelper.dpToPxInt(40);
                icon = Bitmap.createScaledBitmap(icon, size, size, true);
            }
        }

        if (getContactStorage() != null) {
            contact = ContactLookup.INSTANCE.findContact(msgNotification.getDisplayNumber().replace("+", ""), msgNotification.getDisplayEmail());
        }
        if (contact == null) {
            contact = ContactsManagerHelper.INSTANCE.findContactByAnyNumber(AppUtils.parsePhoneNumberWithoutPlus(msgNotification.getDisplayNumber(), AppUtils.getIdentityZipCode(), true));
        }
        if (icon == null && (contact != null && !contact.getIdentifire().equals(""))) {
            if (contact.getPpUriSuffix() != null) {
                icon = BitmapFactory.decodeFile(getProfileManager().getAvatarPath(contact.getPpUriSuffix()), new BitmapFactory.Options());
            }

            if (icon == null) {
                icon = getContactAvatar(contact.getIdentifire());
            }

            if (icon != null) {
                icon = makeCircularBitmap(icon);
            } else {
                icon = createDefaultAvatar(contact.getFirstName(), contact.getLastName(), contact.getIdentifire());
                int size = UiHelper.dpToPxInt(40);
                icon = Bitmap.createScaledBitmap(icon, size, size, true);
            }
        }
        if (msgNotification.getDisplayEmail() == null) {
            msgNotification.setDisplayEmail("");
        }

        // Initials are skipped when the title is just the number or email, like in the chat case.
        if (icon == null && (!msgNotification.getDisplayNumber().equals(title) && !msgNotification.getDisplayEmail().equals(title))) {
            AvatarImageView.AvatarHelper avatarHelper = AvatarImageView.AvatarHelper;
            Bitmap bitmap = avatarHelper.createDefaultInitialsAvatar(companion.getContext(), title);
            if (bitmap == null) {
                bitmap = null;
            } else {
                bitmap = avatarHelper.toCircle(bitmap);
            }

            icon = bitmap;
        }

        if (icon == null) {
            DrawableCache drawableCache = DrawableCache.instance;
            icon = drawableCache.loadBitmapFor(context, R.drawable.ic_default_contact_avatar);
            if (icon != null) {
                int size = UiHelper.dpToPxInt(40);
                icon = Bitmap.createScaledBitmap(icon, size, size, true);
            }
        }

        String second;
        // Groups use the ChatMessageUtils text when it exists, otherwise the preview text chosen
        // above.
        if (msgNotification.isGroup() && (second = ChatMessageUtils.getMessageText(context, msgNotification.getRealMessage())) != null) {
            Logger.info(TAG, "NT -> display second 1");
        } else {
            second = display;
        }

        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, replyLabel, replyPendingIntent);
        actionBuilder.addRemoteInput(remoteInput);
        actionBuilder.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY);
        actionBuilder.setShowsUserInterface(false);
        actionBuilder.setAllowGeneratedReplies(true);
        NotificationCompat.Action action = actionBuilder.build();
        NotificationCompat.Builder builder;
        // Unlike the contains checks elsewhere, this branch needs the display number to equal
        // "0000000009" exactly.
        if (msgNotification.getDisplayNumber().equalsIgnoreCase("0000000009")) {
            builder = new NotificationCompat.Builder(context, chanelId);
            builder.setSmallIcon(R.drawable.join_icon_notification);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            builder.setColor(context.getResources().getColor(R.color.app_main_color));
            builder.setTicker("Messenger: " + second);
            builder.setAutoCancel(true);
            builder.setContentIntent(mainIntent);
            builder.setContentTitle("Messenger");
            builder.setContentText(second);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setLights(Color.BLUE, 100, 3000);
            builder.setNumber(unreadCount);
            builder.setLargeIcon(icon);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            if (offlineMessageList != null) {
                for (int i = 0; i < offlineMessageList.size(); i++) {
                    inboxStyle.addLine(offlineMessageList.get(i).getMsg());
                }
                builder.setStyle(inboxStyle);
            }
        } else if (msgNotification.isGroup()) {
            getContactStorage().getConversation(msgNotification.getJid());
            List<MsgNotification> arrgroup = groupNotifications.get(msgNotification.getJid());

            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
            style.setConversationTitle(title + " (" + unreadCount + ")");
            style.setGroupConversation(sdk < Build.VERSION_CODES.P);
            if (arrgroup != null && arrgroup.size() > 0) {
                addNotificationMessages(style, arrgroup, icon);
            }
            addMessagesToStyle(style, offlineMessageList, icon);

            // Recording the entry makes its offline list and its last message part of later group
            // rebuilds.
            if (!showInfo) {
                msgNotification.setOfflineMessageList(offlineMessageList);
                msgNotification.setMessage(offlineMessageList.get(offlineMessageList.size() - 1).getMsg());
                if (arrgroup != null) {
                    arrgroup.add(msgNotification);
                } else {
                    List<MsgNotification> msgNotifications = new ArrayList<>();
                    msgNotifications.add(msgNotification);
                    groupNotifications.put(msgNotification.getJid(), msgNotifications);
                }
            }
            builder = new NotificationCompat.Builder(context, chanelId);
            builder.setSmallIcon(R.drawable.join_icon_notification);
            builder.setAutoCancel(true);
            builder.setColor(context.getResources().getColor(R.color.app_main_color));
            builder.setContentIntent(mainIntent);
            builder.setContentTitle(title);
            builder.addAction(action);
            builder.setNumber(unreadCount);
            builder.setGroup("SMS_NOTIFICATION_GROUP_KEY");
            builder.setStyle(style);
            if (msgNotification.getJid().contains("0000000009")) {
                builder.mActions.clear();
            }
        } else {
            // One-to-one chats use buildBasicBuilder with a title such as "Ann (2 " + new_message
            // string + ")" when more than one message is unread.
            builder = buildBasicBuilder(R.drawable.join_icon_notification, second, title, chanelId, msgNotification, action, icon, mainIntent,
                    unreadCount,
                    unreadCount > 1 ? title + " (" + unreadCount + " " + context.getString(R.string.new_message) + ")"
                            : title);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            if (msgNotification.getJid().contains("0000000009")) {
                builder.mActions.clear();
            }
            if (showPreview) {
                // The list is sorted before lines are chosen. With more than one message P and
                // later get a MessagingStyle, while earlier versions get the last seven texts as
                // inbox lines; for example 9 messages start at index 2. One message gets big text.
                Collections.sort(offlineMessageList);
                if (offlineMessageList != null && offlineMessageList.size() > 1) {
                    if (sdk >= Build.VERSION_CODES.P) {
                        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                        addMessagesToStyle(style, offlineMessageList, icon);
                        builder.setStyle(style);
                    } else {
                        int startIndex;
                        if (offlineMessageList.size() > 7) {
                            startIndex = offlineMessageList.size() - 7;
                        } else {
                            startIndex = 0;
                        }
                        for (; startIndex < offlineMessageList.size(); startIndex++) {
                            inboxStyle.addLine(offlineMessageList.get(startIndex).getMsg());
                        }
                        builder.setStyle(inboxStyle);
                    }
                } else {
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    bigStyle.bigText(second);
                    builder.setStyle(bigStyle);
                }
            }
        }
        return builder.build();
    }

    /**
     * contentText1 becomes the title and contentText the body; the reply action and the chat group
     * key are always added.
     */
    private NotificationCompat.Builder buildBasicBuilder(int smallIconId, String contentText, String contactName, String chanelId, MsgNotification msgNotification, NotificationCompat.Action action, Bitmap icon, PendingIntent mainIntent, int unreadCount, String contentText1) {
        MainApplication.Companion companion = MainApplication.Companion;
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(companion.getContext(), chanelId);
        bldr.setSmallIcon(smallIconId);
        bldr.setAutoCancel(true);
        bldr.setColor(companion.getContext().getResources().getColor(R.color.app_main_color));
        bldr.setContentIntent(mainIntent);
        bldr.setContentTitle(contentText1);
        bldr.setContentText(contentText);
        bldr.setNumber(unreadCount);
        bldr.addAction(action);
        bldr.setGroup("SMS_NOTIFICATION_GROUP_KEY");
        bldr.setLargeIcon(icon);
        return bldr;
    }

    /**
     * Lazily creates the navigator on first call; no locking is used here.
     */
    public ScreenNavigator getStorage() {
        if (null == storage) {
            storage = new ScreenNavigatorImpl();
        }
        return storage;
    }

    /** The chat screen that is open now, or null. */
    public SmsConversationScreen getChatScreen() {
        WeakReference<SmsConversationScreen> ref = ZangiConversationManager.INSTANCE.getConversationScreen();
        return ref != null ? ref.get() : null;
    }

    /**
     * Removes both the ringing-call and the video-call notification ids.
     */
    public void cancelCallNotifications() {
        SystemServiceManager ssm = SystemServiceManager.INSTANCE;
        ssm.getNotificationManager().cancel(19833892);
        ssm.getNotificationManager().cancel(19833898);
    }

    public void cancelContactNotification() {
        SystemServiceManager.INSTANCE.getNotificationManager().cancel(19833897);
    }

    /**
     * Empties the stored active set and cancels id 19833893 only. Per-chat notifications posted
     * under jid hashes and the in-memory maps are left as they are.
     */
    public void cancelMessageNotifications() {
        NotificationManager notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();
        Set<String> activeNotifications = getActiveNotificationIds();
        if (activeNotifications != null) {
            activeNotifications.clear();
            saveActiveNotifications(activeNotifications);
        }
        if (null != notificationManager) {
            notificationManager.cancel(19833893);
        }
    }

    /**
     * Drops the chat's state, then from M cancels its notification. It then counts the grouped
     * notifications still shown whose id differs from this chat's.
     */
    public void cancelChatNotification(@Nullable String jid) {
        if (jid == null || "".equals(jid)) {
            return;
        }
        removeChatNotifications(jid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();
            if (notificationManager == null || notificationManager.getActiveNotifications() == null) {
                return;
            }
            notificationManager.cancel(jid.hashCode());
            try {
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                // The summary also carries the group key, so a count of 1 means only it remains;
                // for example summary plus one other chat gives 2 and the summary stays.
                int id = 0;
                for (int i = 0; i < activeNotifications.length; i++) {
                    StatusBarNotification temp = activeNotifications[i];
                    if (temp.getNotification().getGroup() != null && temp.getNotification().getGroup().equals("SMS_NOTIFICATION_GROUP_KEY")) {
                        if (temp.getId() != jid.hashCode()) {
                            id++;
                        }
                    }
                }
                // Only the group summary is left
                if (id == 1) {
                    notificationManager.cancel(111111);
                }
            } catch (Exception e) {
                Logger.info(TAG, e.getMessage());
            }
        }
    }

    public void cancelChatNotifications(@Nullable String jid) {
        if (jid == null || "".equals(jid)) {
            return;
        }
        // Above M the active-notification check in cancelChatNotification also removes a summary
        // left alone; at M and below the chat id is cancelled directly and its state dropped.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            cancelChatNotification(jid);
        } else {
            NotificationManager notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();
            if (null != notificationManager) {
                notificationManager.cancel(jid.hashCode());
            }
            removeChatNotifications(jid);
        }
    }

    public void cancelMissedCallNotifications() {
        NotificationManager notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();
        notificationManager.cancel(19833899);
    }

    /**
     * Passes the app data path and the given asset manager to the engine.
     */
    public void setAssetManager(AssetManager mngr) {
        ZangiEngine.initAssets(appDataPath, mngr);
    }

    /**
     * Letter tile for the given names and id, cut to a circle without scaling; callers scale it to
     * 40dp where needed.
     */
    public Bitmap createDefaultAvatar(String firstName, String lastName, String uiD) {
        LetterTileDrawer drawer = new LetterTileDrawer(getAppContext(), true);
        return UiHelper.toCircleBitmapNoScale(drawer.getLetterTile(firstName, lastName, uiD));
    }

    /**
     * Auto-reconnect and keep-alive are toggled only when the value actually changes; the base
     * class stores the new value either way.
     */
    @Override
    public synchronized void setActive(boolean active) {
        if (this.active != active) {
            getSignalingService().setAutoReconnect(active);
            getSignalingService().setKeepAlive(active);
        }
        super.setActive(active);
    }

    /**
     * Only forwards a network-change event to the signaling service.
     */
    public void shutdownServices() {
        SignalingService.INSTANCE.onNetworkChange();
    }

    /**
     * Returns the stored avatar at index 0 of the contact with this id, or null when no contact
     * matches.
     */
    public Bitmap getContactAvatar(String uid) {
        Contact contact = ZangiEngine.getServices().getContactStorage().findContactById(uid);
        if (contact != null) {
            return contact.getAvatar(0);
        }
        return null;
    }

    /**
     * Forgets a chat in both maps and in the stored active set; the shown notification itself is
     * not cancelled here.
     */
    public void removeChatNotifications(String jid) {
        groupNotifications.remove(jid);
        offlineNotifications.remove(jid);
        Set<String> tmpSet = getActiveNotificationIds();
        if (tmpSet != null) {
            tmpSet.remove(jid);
            saveActiveNotifications(tmpSet);
        }
    }

    /**
     * Empties only the offline map, so the next chat builds no longer merge into the combined
     * notification.
     */
    public void clearOfflineNotifications() {
        offlineNotifications.clear();
    }

    /**
     * The number is passed on as extention, under which the contact name is saved while building.
     */
    public void postContactNotification(int iconId, @Nullable String ticker, Contact object, @Nullable String number) {
        postSimpleNotification(19833897, iconId, ticker, object, number);
    }

    /**
     * Server notice on a fixed channel with the system default sound. It uses id 19833893, the
     * same id that cancelMessageNotifications cancels, and request code 19833893 for its open
     * intent.
     */
    public void postPostmanNotification(String title, String message) {
        Intent intent = new Intent(getAppContext(), NavigationManagerActivity.class);
        PendingIntent mainIntent = PendingIntent.getActivity(getAppContext(), 19833893, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(getAppContext(), "APP_NOTIFICATION_POSTMAN");
        bldr.setTicker(title);
        bldr.setColor(getAppContext().getResources().getColor(R.color.app_main_color));
        bldr.setContentTitle(title);
        bldr.setSmallIcon(R.drawable.join_icon_notification);
        bldr.setContentText(message);
        bldr.setAutoCancel(true);
        bldr.setContentIntent(mainIntent);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        bldr.setSound(alarmSound);
        bldr.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        bldr.setLights(Color.BLUE, 100, 3000);

        Notification notification = bldr.build();
        SystemServiceManager.INSTANCE.getNotificationManager().notify(19833893, notification);
        SystemServiceManager.INSTANCE.acquirePartialWakeLock(100L);
    }

    public void postMissedCallNotification(int iconId, Object object) {
        // Cancels the notification with tag "1" and id 0 before posting the missed call.
        SystemServiceManager.INSTANCE.getNotificationManager().cancel("1", 0);
        postNotification(19833899, iconId, null, object);
    }

    /**
     * Above M each chat in the map gets its own notification under its jid hash and one summary
     * 111111 is posted after them. At M and below a lone chat with nothing else pending gets its
     * own notification; otherwise every chat is recorded in offlineNotifications and everything is
     * merged into one notification under 122233.
     */
    public void postOfflineMessages(HashMap<MsgNotification, List<ZangiMessage>> map) {
        MainApplication.Companion companion = MainApplication.Companion;
        String chanelId = companion.getContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).getString("SMS_NOTIFICATION_CHANEL_ID", "");
        int sdk = Build.VERSION.SDK_INT;
        MsgNotification lastMsgNotification = null;
        if (sdk > Build.VERSION_CODES.M) {
            Set<Map.Entry<MsgNotification, List<ZangiMessage>>> offlineMessages = map.entrySet();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(companion.getContext());
            int index = 0;
            for (Map.Entry<MsgNotification, List<ZangiMessage>> offlineMessage : offlineMessages) {
                lastMsgNotification = offlineMessage.getKey();
                // Only the entry iterated last, in HashMap order, is built with showInfo true and
                // so is not recorded in groupNotifications; the others are.
                Notification notification = buildOfflineNotification(lastMsgNotification, offlineMessage.getValue(), index == offlineMessages.size() - 1);
                notificationManager.notify(lastMsgNotification.getJid().hashCode(), notification);
                index++;
            }
            if (index > 0) {
                // The summary takes its sound settings from the last entry's group flag.
                notificationManager.notify(111111, createGroupSummary(lastMsgNotification, chanelId));
            }
        } else {
            NotificationManagerCompat notificationManager1 = NotificationManagerCompat.from(companion.getContext());
            Set<ZangiMessage> allMessages = new TreeSet<>();
            Set<Map.Entry<MsgNotification, List<ZangiMessage>>> offlineMessages = map.entrySet();
            Set<String> activeNotifications = getActiveNotificationIds();
            // The single-chat path needs an active set that exists and is empty; when nothing has
            // been saved yet the set is null and the combined path is used.
            if (map.size() == 1 && offlineNotifications.size() == 0 && groupNotifications.size() == 0 && (activeNotifications != null && activeNotifications.size() == 0)) {
                for (Map.Entry<MsgNotification, List<ZangiMessage>> offlineMessage : offlineMessages) {
                    MsgNotification msgNotification = offlineMessage.getKey();
                    Notification notification = buildOfflineNotification(msgNotification, offlineMessage.getValue(), false);
                    notificationManager1.notify(msgNotification.getJid().hashCode(), notification);
                }
            } else {
                for (Map.Entry<MsgNotification, List<ZangiMessage>> offlineMessage : offlineMessages) {
                    MsgNotification msgNotification = offlineMessage.getKey();
                    List<ZangiMessage> list = offlineMessage.getValue();
                    allMessages.addAll(list);
                    msgNotification.setOfflineMessageList(list);
                    List<MsgNotification> msgNotifications = offlineNotifications.get(msgNotification.getJid());
                    if (msgNotifications != null) {
                        msgNotifications.add(msgNotification);
                        continue;
                    }
                    List<MsgNotification> arr = new ArrayList<>();
                    arr.add(msgNotification);
                    offlineNotifications.put(msgNotification.getJid(), arr);
                }

                // Each chat that already has its own notification is cancelled and its stored
                // messages are pulled into the combined one.
                if (activeNotifications != null && (activeNotifications.size() != 0)) {
                    for (String temp : activeNotifications) {
                        notificationManager1.cancel(temp.hashCode());
                        allMessages.addAll(getContactStorage().getMessages(temp));
                    }
                }

                collectPendingMessages(allMessages);
                ArrayList<ZangiMessage> arr = new ArrayList<>(allMessages);
                NotificationCompat.MessagingStyle mg = new NotificationCompat.MessagingStyle("Me");
                mg.setConversationTitle(MainApplication.Companion.getContext().getString(R.string.app_name));
                mg.setGroupConversation(true);
                addMessagesToStyle(mg, arr, null);
                notificationManager1.notify(122233, buildGroupBuilder(chanelId, mg, null).build());
            }
        }
    }

    public void cancelCallNotificationsIfIdle() {
        if (!CallSession.hasActiveCall()) {
            cancelCallNotifications();
        }
    }

    /**
     * Cancels the notification with tag "0" and id 0 before posting the chat message.
     */
    public void postMessageNotification(int iconId, Object object) {
        SystemServiceManager.INSTANCE.getNotificationManager().cancel("0", 0);
        postNotification(19833893, iconId, null, object);
    }

    /**
     * Runs only for chats that still have a notification. The deleted message is matched by its
     * rel field against message ids. A group with remaining entries is rebuilt from its first
     * entry. Otherwise the chat is rebuilt from stored messages without the deleted one and
     * without delete messages, and cancelled when none are left.
     */
    public void onMessageDeleted(ZangiMessage message) {
        Set<String> activeNotifications = getActiveNotificationIds();
        if (message.getChat() == null || (activeNotifications == null) ||
                !activeNotifications.contains(message.getChat())) {
            return;
        }

        List<MsgNotification> arr = groupNotifications.get(message.getChat());
        if (message.isGroup()) {
            List<MsgNotification> tempArr = new ArrayList<>();
            if (arr != null) {
                for (MsgNotification temp : arr) {
                    // Entries without a real message or message id are skipped rather than
                    // matched.
                    if (temp.getRealMessage() == null || temp.getRealMessage().getMsgId() == null) {
                        continue;
                    }
                    if (temp.getRealMessage().getMsgId().equals(message.getRel())) {
                        tempArr.add(temp);
                    }
                }
                for (int i = 0; i < tempArr.size(); i++) {
                    arr.remove(tempArr.get(i));
                }
            }
        }
        if (arr != null && arr.size() > 0) {
            MsgNotification tempMsgNotification = arr.get(0);
            MsgNotification msgNotification = toMsgNotification(tempMsgNotification.getRealMessage());
            Notification notification = buildOfflineNotification(msgNotification, new ArrayList<>(), true);
            SystemServiceManager.INSTANCE.getNotificationManager().notify(message.getChat().hashCode(), notification);
        } else {
            List<ZangiMessage> messages = getContactStorage().getMessages(message.getChat());
            boolean isfind = false;
            List<ZangiMessage> listArr = new ArrayList<>();
            // The else-if keeps the matched message out of listArr, so the rebuild no longer shows
            // it.
            for (ZangiMessage zangiMessage : messages) {
                if (zangiMessage.getMsgId().equals(message.getRel()))
                    isfind = true;
                else if (zangiMessage.getMessageType() != MessageType.delete)
                    listArr.add(zangiMessage);
            }

            if (isfind && listArr.size() > 0) {
                ZangiMessage realMessage = listArr.get(0);
                MsgNotification msgNotification = toMsgNotification(realMessage);
                Notification notification = buildOfflineNotification(msgNotification, listArr, true);
                SystemServiceManager.INSTANCE.getNotificationManager().notify(message.getChat().hashCode(), notification);
            } else if (listArr.size() == 0) {
                cancelChatNotifications(message.getChat());
            }
        }
    }

    /**
     * Like onMessageDeleted, but group entries whose message id equals rel get the edited message
     * in place. Stored-message rebuilds keep every non-delete message, including the edited one.
     * The rebuild is never cancelled, and with showInfo false a group entry is recorded again.
     */
    public void onMessageEdited(ZangiMessage message) {
        Set<String> activeNotifications = getActiveNotificationIds();

        if (message.getChat() == null || activeNotifications == null ||
                (activeNotifications.size() == 0) ||
                !activeNotifications.contains(message.getChat())) {
            return;
        }

        List<MsgNotification> arr = groupNotifications.get(message.getChat());
        if (message.isGroup() && arr != null) {

            for (MsgNotification temp : arr) {
                if (temp.getRealMessage() == null || temp.getRealMessage().getMsgId() == null) {
                    continue;
                }
                if (temp.getRealMessage().getMsgId().equals(message.getRel())) {
                    temp.setRealMessage(message);
                }
            }

        }
        if (arr != null && arr.size() > 0) {
            MsgNotification tempMsgNotification = arr.get(0);
            MsgNotification msgNotification = toMsgNotification(tempMsgNotification.getRealMessage());
            Notification notification = buildOfflineNotification(msgNotification, new ArrayList<>(), true);
            SystemServiceManager.INSTANCE.getNotificationManager().notify(message.getChat().hashCode(), notification);
        } else {
            List<ZangiMessage> messages = getContactStorage().getMessages(message.getChat());
            boolean isfind = false;
            List<ZangiMessage> listArr = new ArrayList<>();
            for (ZangiMessage zangiMessage : messages) {
                if (zangiMessage.getMsgId().equals(message.getRel()))
                    isfind = true;
                if (zangiMessage.getMessageType() != MessageType.delete)
                    listArr.add(zangiMessage);
            }

            if (isfind && listArr.size() > 0) {
                ZangiMessage realMessage = listArr.get(0);
                MsgNotification msgNotification = toMsgNotification(realMessage);
                Notification notification = buildOfflineNotification(msgNotification, listArr, false);
                SystemServiceManager.INSTANCE.getNotificationManager().notify(message.getChat().hashCode(), notification);
            }
        }
    }

    /**
     * Cancels the call and missed-call ids, then every notification of the app, then empties the
     * stored active set; the in-memory maps are not cleared.
     */
    public void cancelAllNotifications() {
        cancelCallNotifications();
        cancelMissedCallNotifications();
        NotificationManager notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        cancelMessageNotifications();
    }

    /**
     * Returns the ringing-call notification without posting it; the result can be null on O and P
     * when the in-call channel id is empty.
     */
    public Notification buildCallNotification(int iconId, @Nullable String ticker) {
        Notification mainNotification = buildNotification(19833892, iconId, ticker, null, "");
        return mainNotification;
    }

    /**
     * Builds, without posting, the notification for any id handled by buildNotification, with no
     * object and no extention.
     */
    public Notification buildNotificationWithIcon(int what, int iconId, @Nullable String ticker) {
        Notification mainNotification = buildNotification(what, iconId, ticker, null, "");
        return mainNotification;
    }

    /**
     * Same as buildCallNotification but with the video-call id, which never takes the full-screen
     * path.
     */
    public Notification buildVideoCallNotification(int iconId, @Nullable String ticker) {
        return buildNotification(19833898, iconId, ticker, null, "");
    }

    /**
     * Posts the plain text notification with the app's notification icon.
     */
    public void postGenericNotification(String message) {
        postNotification(1, R.drawable.join_icon_notification, message, null);
    }

    /**
     * Double-checked locking: the volatile field is read without the lock and again under the
     * class lock, so at most one VoiceMessagePlayer is created.
     */
    public VoiceMessageController getAudioRecorder() {
        VoiceMessageController res = recorder;
        if (null == res) {
            synchronized (NotificationHelper.class) {
                res = recorder;
                if (null == res) {
                    res = new VoiceMessagePlayer(MainApplication.Companion.getContext());
                    recorder = res;
                }
            }
        }
        return res;
    }

    /**
     * Without a recorder it reports STOP_RECORDING instead of creating one.
     */
    public VoiceMessagePlayer.RecorderState getRecordingState() {
        if (null != recorder) {
            return recorder.getRecordState();
        }
        return VoiceMessagePlayer.RecorderState.STOP_RECORDING;
    }

    /**
     * Private, so the holder is the only creator. It starts the engine wrapper with the data path
     * and a log file path only when file logging is on.
     */
    private NotificationHelper() {
        ZangiWrapper.init(appDataPath, AppConstants.isWriteLogToFile ? Logger.getLogFilePath() : null);
    }

    {
        // Parent directory of the app's files directory; this runs before the constructor body.
        appDataPath = MainApplication.Companion.getContext().getFilesDir().getParent();
    }
}
