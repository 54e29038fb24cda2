/*
 * Shows an incoming chat message in a compact overlay. From there the user can reply by text,
 * emoji or a held-to-record voice note, step through the chat's messages, call the sender or open
 * the full chat. onCreateView loads the message named in the launching intent and its chat's
 * messages, renders one through showMessage, and arms a 10 s timer that finishes the activity.
 * Most controls cancel that timer and call markCurrentMessageRead. The mic button's touch listener
 * drives recording through the shared call-screen state, the animations and the record timer,
 * while outgoing file messages register transfer callbacks that drive the progress widgets.
 * Broadcast receivers live only between onResume and onPause.
 */
package com.zalrebex.zangi.screens.sms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NavigationManagerActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.QuickChatSmileAdapter;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel;
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.api.BadgeManager;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.CenteredImageSpan;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatDatabase;
import com.zalrebex.zangi.core.services.impl.IncomingMessageHandler;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.extended.circularprogressbar.ProgressAnimationListener;
import com.zalrebex.zangi.items.NumberedLabel;
import com.zalrebex.zangi.navigation.VoiceMessagePlayer.RecorderState;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.screens.utils.ConversationAvatarLoader;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.screens.utils.SmileLoader;
import com.zalrebex.zangi.screens.utils.StickerLoader;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.screens.widget.AudioWaveView.OnProgressListener;
import com.zalrebex.zangi.screens.widget.VisualizerView;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.ChatMessageUtils;
import com.zalrebex.zangi.utils.JsonUtils;
import com.zalrebex.zangi.utils.SmileyProvider;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.zalrebex.zangi.utils.UiHelper;
import com.zalrebex.zangi.utils.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class QuickChatDialog extends BaseZangiFragment {

    public LinearLayout outgoingMessageLayout;
    public ImageView reloadMusicButton;
    public SeekBar filePlayerSeekBar;
    public View filePlaceHolder;
    public CircularProgressBar musicProgressBar;
    private ImageView cancelMusicButton;
    public ImageView playMusicButton;
    public ImageView outgoingFileStatusImage;
    public TextView fileExtension, docFileName, audioFileName;

    private BroadcastReceiver downloadReceiver;
    private ImageView messageMapImage, fileMessageImage, voicePlayButton, playButtonQuickMessage, fileMessageSticker, prevButton, nextButton, callButton;
    private ImageView contactAvatar;
    ImageView sendButton, sendVoiceButton;
    private ImageView recordMicIcon;
    EditText messageInput;
    ZangiMessage currentMessage;
    Conversation conversation;
    private TextView textMessage, recordTimerText, contactNameText, groupNameText, groupContactNameText, incomingVoiceDuration, messageDate;
    private RelativeLayout fileMessageLayout, quickChatGroupLayout, incomingMessageLayout;
    private GridView gridView;
    private QuickChatSmileAdapter smileAdapter;
    private SmileLoader smileLoader;
    private StickerLoader stickerLoader;
    private ImageLoader imageLoader;
    private RelativeLayout visualizerViewBackground;
    private View rootView, bottomRecordContainer, smileGridView;

    private BroadcastReceiver voiceUpdateReceiver;
    /**
     * Transfer callbacks keyed by message id. showMessage adds one for a file message still being
     * sent and removes the stored one when a file message is shown outside that state.
     */
    private Map<String, SendCallback> pendingFileCallbacks = new HashMap<String, SendCallback>();

    private static final String TAG = QuickChatDialog.class.getCanonicalName();
    /**
     * The chat's messages in display order. currentIndex points into this list and is set to its
     * last entry whenever the list is loaded or rebuilt.
     */
    private List<ZangiMessage> messages;
    private int currentIndex;
    private LinearLayout editTextLayout;
    private AudioWaveView playerSeekBar;
    public long pressStartTime = 0;

    LinearLayout voiceRecordingLayout;
    /**
     * True from the mic's ACTION_DOWN (when storage has room) until its ACTION_UP; a release
     * without such a press is ignored.
     */
    boolean recording = false;
    private VisualizerView visualizerView;
    private ObjectAnimator micPulseAnimator = null;

    /**
     * Auto-close timer: it finishes the activity 10 s after it is scheduled unless cancelled. It
     * becomes null after a cancelling interaction, and showMessage then stops switching to
     * messages from other senders.
     */
    private NamedTimer quickChatTimer;
    private CountDownTimer recordTimer = null;
    /**
     * Set when the mic is dragged left past cancelThreshold; on release the recording is then
     * deleted instead of sent.
     */
    private boolean swipeCancelled = false;

    private ContactAvatarLoader contactAvatarLoader = null;
    private ConversationAvatarLoader groupAvatarLoader = null;

    /**
     * Ids of every message known to this dialog. Because this is a set, a message passed twice to
     * showConversationMessage is listed once.
     */
    private Set<String> messageIds = new HashSet<>();

    public QuickChatDialog() {
        System.currentTimeMillis();
        this.onPhoneNumberSelected(TAG);
        setCurrentScreen(ScreenType.ZNAGI_MESSAGE_DIALOG);
        messages = new ArrayList<ZangiMessage>();
    }

    /**
     * Set by markCurrentMessageRead when it turns conversation notifications off. onDetach turns
     * them back on only while it is still set, and openNotificationChat clears it before handing
     * over to the full chat.
     */
    boolean needsRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.zangi_message_dialog, container, false);
        // File-message views are bound first; they include the visualizer views that
        // startRecordTimer and resetRecordTimer use.
        initFileMessageViews(rootView);
        // The message to show is looked up by the key passed in the launching activity's intent.
        String messageKey = getActivity().getIntent().getStringExtra("com.zalrebex.elloapp.QUICK_SMS_VALUE");
        quickChatGroupLayout = (RelativeLayout) rootView.findViewById(R.id.quick_chat_group_layout);
        groupNameText = (TextView) rootView.findViewById(R.id.group_name_text);
        groupContactNameText = (TextView) rootView.findViewById(R.id.group_contact_name_text);
        contactNameText = (TextView) rootView.findViewById(R.id.contact_name_text);
        UiUtils.setTextDirectionRtl(contactNameText);

        contactAvatar = (ImageView) rootView.findViewById(R.id.contact_avatar);
        ImageView closeDialog = (ImageView) rootView.findViewById(R.id.close_dialog);
        messageInput = (EditText) rootView.findViewById(R.id.message_input);
        recordTimerText = (TextView) rootView.findViewById(R.id.record_timer_text);
        sendButton = (ImageView) rootView.findViewById(R.id.send_button);
        callButton = (ImageView) rootView.findViewById(R.id.call_button_from_dialog);
        prevButton = (ImageView) rootView.findViewById(R.id.prev_button_id);
        nextButton = (ImageView) rootView.findViewById(R.id.next_button_id);
        gridView = (GridView) rootView.findViewById(R.id.grid_view);
        editTextLayout = (LinearLayout) rootView.findViewById(R.id.edit_text);

        playerSeekBar = rootView.findViewById(R.id.player_seek_bar);
        voiceRecordingLayout = (LinearLayout) rootView.findViewById(R.id.voice_recording_layout);
        textMessage = (TextView) rootView.findViewById(R.id.text_message);
        messageMapImage = (ImageView) rootView.findViewById(R.id.message_map_image);
        fileMessageLayout = (RelativeLayout) rootView.findViewById(R.id.file_message_layout);
        fileMessageImage = (ImageView) rootView.findViewById(R.id.file_message_image);
        incomingMessageLayout = (RelativeLayout) rootView.findViewById(R.id.incoming_message_layout);
        voicePlayButton = (ImageView) rootView.findViewById(R.id.voice_play_button);
        sendVoiceButton = (ImageView) rootView.findViewById(R.id.send_voice_button);

        incomingVoiceDuration = (TextView) rootView.findViewById(R.id.incoming_voice_duration);
        messageDate = (TextView) rootView.findViewById(R.id.message_date);
        playButtonQuickMessage = (ImageView) rootView.findViewById(R.id.play_button_quick_message);

        fileMessageSticker = (ImageView) rootView.findViewById(R.id.file_message_sticker);

        bottomRecordContainer = rootView.findViewById(R.id.bottom_record_container);
        smileGridView = rootView.findViewById(R.id.grid_view);

        ImageView fullScreenDialog = (ImageView) rootView.findViewById(R.id.full_screen_dialog);
        fullScreenDialog.setOnClickListener(openChatClickListener);
        closeDialog.setOnClickListener(closeClickListener);
        sendButton.setOnClickListener(sendClickListener);
        sendVoiceButton.setOnTouchListener(micTouchListener);
        recordMicIcon = (ImageView) rootView.findViewById(R.id.record_mic_icon);

        messageInput.setOnClickListener(messageInputClickListener);
        callButton.setOnClickListener(callClickListener);
        fileMessageLayout.setOnClickListener(openChatClickListener);
        messageMapImage.setOnClickListener(openChatClickListener);
        textMessage.setOnClickListener(openChatClickListener);
        fileMessageSticker.setOnClickListener(openChatClickListener);
        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);
        messageInput.setOnLongClickListener(messageLongClickListener);
        messageInput.addTextChangedListener(messageWatcher);

        //check current call state for hide call button
        if (CallingFragmentActivity.chatScreenButtonsState) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
        }
        SmileyProvider smileyProvider = new SmileyProvider();
        smileAdapter = new QuickChatSmileAdapter(getActivity(), smileyProvider);
        gridView.setAdapter(smileAdapter);
        gridView.setOnItemClickListener(smileClickListener);
        imageLoader = new ImageLoader(getActivity(), 30) {
            // Decodes location previews downsampled towards the thumbnail size, using a sample
            // size computed from the file's bounds. If reading the bounds fails, the file is
            // decoded with default options, at full size.
            @Override
            protected Bitmap decodeImage(Object data) {
                BitmapFactory.Options options;
                String filePath = (String) data;
                Uri imageUri = Uri.fromFile(new File(filePath));
                try {
                    options = FileUtils.getBitmapOptions(QuickChatDialog.this.getContext(), imageUri);
                    int sampleSize = FileUtils.calculateInSampleSize(options.outWidth, options.outHeight, FileUtils.THUMBNAIL_SIZE, FileUtils.THUMBNAIL_SIZE);
                    options.inSampleSize = sampleSize;
                } catch (IOException e) {
                    options = new BitmapFactory.Options();
                }
                return BitmapFactory.decodeFile(filePath, options);
            }
        };
        ImageLoader.initCache(getActivity().getSupportFragmentManager(), 0.05f);
        smileLoader = new SmileLoader(getActivity());
        stickerLoader = new StickerLoader(getActivity());
        contactAvatarLoader = new ContactAvatarLoader(getActivity(), R.drawable.ic_default_contact_avatar);
        groupAvatarLoader = new ConversationAvatarLoader(getActivity(), R.drawable.group_chat_default_avatar);

        currentMessage = getServiceHandler().getMessage(messageKey);

        // A null message (nothing stored under the key) finishes the activity at once, leaving the
        // view unfilled.
        if (currentMessage != null) {
            // A deleted message is never shown; the activity closes and the inflated but unfilled
            // view is returned.
            if (currentMessage.getMessageType() == MessageType.delete) {
                finishQuickChatActivity();
                return rootView;
            }

            conversation = getServiceHandler().getConversationById(currentMessage.getConvId());
            // Every message of the chat is loaded. Pointing currentIndex at the end makes the
            // newest the starting position, and the arrows are set from it.
            messages = getServiceHandler().getMessages(currentMessage.getChat());
            for (int i = 0; i < messages.size(); i++) {
                messageIds.add(messages.get(i).getMsgId());
            }
            currentIndex = messages.size() - 1;

            // Records which chat the quick view is showing; showConversationMessage updates the
            // same key for later messages.
            getConfigurationService().putString(AppConstants.currentJidFromQuickChatKey, currentMessage.getChat());
            // showMessage runs before quickChatTimer exists, so its sender check compares the
            // message with itself and passes.
            showMessage(currentMessage);
            // A sender whose id contains this fixed sequence gets a fixed name and the app icon,
            // with the input, emoji grid and call button hidden, so no reply can be sent.
            if (currentMessage.getFrom().contains("0000000009")) {
                contactNameText.setText("ElloApp");
                editTextLayout.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
                contactAvatar.setBackgroundResource(0);
                Bitmap appIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.zangi_icon);
                contactAvatar.setImageBitmap(appIcon);
            }

            quickChatTimer = new NamedTimer("QUICK CHAT FRAGMENT");
            // The dialog closes itself after 10 s unless an interaction cancels this timer first.
            quickChatTimer.schedule(createSendTimerTask(), 10000L);
        } else
            finishQuickChatActivity();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cancelQuickChatTimer();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        if (conversation != null) {
            conversation.isGroup();
        }

        if (needsRefresh) {
            ZangiConversationManager.INSTANCE.setNotificationEnabled(true);
        }
        ZangiEngine.getInstance().getFileTransferManager().release();
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Close deletes any recording file left on the call-screen state, marks the shown
            // message read and finishes.
            stopVoicePlayback();
            markCurrentMessageRead();
            finishQuickChatActivity();
        }
    };

    private View.OnClickListener openChatClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the full chat for the shown message; nothing is opened when conversation is
            // null.
            Activity a = getActivity();
            if (a != null) {
                // These flags let the window show over the lock screen, dismiss the keyguard and
                // turn the screen on while the chat is launched.
                Window window = a.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }

            String fromPhoneNumber = "";
            // A sender with the fixed sequence is passed on as its whole id; every other sender is
            // reduced to the number part of the jid.
            if (currentMessage.getFrom().contains("0000000009")) {
                fromPhoneNumber = currentMessage.getFrom();
            } else {
                fromPhoneNumber = AppUtils.getNumberFromJid(currentMessage.getFrom());
            }
            ChatDatabase dbService = ZangiEngine.getInstance().getChatDatabase();

            ContactNumber contactNumber = dbService.getContactNumber(fromPhoneNumber, null);
            Contact contact = null;
            if (contactNumber != null) {
                contact = contactNumber.getFirstContact();
            }

            MsgNotification msgNotification = new MsgNotification();
            msgNotification.setJid(currentMessage.getChat());
            String inputText = messageInput.getText().toString();
            if (conversation != null) {
                // Text typed but not sent in the quick reply is handed to the conversation manager
                // as search text.
                if (!TextUtils.isEmpty(inputText)) {
                    ZangiConversationManager.INSTANCE.setSearchText(inputText);
                }
                // Groups display the group name. One-to-one chats display the contact's name, or
                // the number itself when no contact matches.
                if (conversation.isGroup()) {
                    msgNotification.setDisplayName(conversation.getZangiGroup().getFiledName());
                    msgNotification.setDisplayNumber(fromPhoneNumber);
                    openNotificationChat(msgNotification);
                } else {
                    if (contact != null) {
                        msgNotification.setDisplayName(contact.getName());
                        msgNotification.setDisplayNumber(fromPhoneNumber);
                    } else {
                        msgNotification.setDisplayName(fromPhoneNumber);
                        msgNotification.setDisplayNumber(fromPhoneNumber);
                    }
                    openNotificationChat(msgNotification);
                }

            }
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (messageInput == null || messageInput.getText() == null) {
                return;
            }
            // Whitespace is trimmed, so blank input does nothing and the dialog stays open.
            String text = messageInput.getText().toString().trim();
            if (text.length() > 0) {
                // Starts registration when the client is not registered; the message is created
                // right after, without waiting for it.
                if (!ZangiEngine.getInstance().getRegistrationService().isRegistered()) {
                    ZangiEngine.getInstance().getRegistrationService().register();
                }
                // The reply goes to the shown message's chat with its group flag; then the message
                // is marked read and the activity closes.
                getMessageService().createLinkMessage(currentMessage.getChat(), text, UserAccount.INSTANCE.getIdentityEmail(), currentMessage.isGroup(), null, null, Boolean.FALSE);
                markCurrentMessageRead();
                finishQuickChatActivity();
            }
        }
    };

    private View.OnClickListener voicePlayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Playing a voice note cancels auto-close and marks the message read first.
            cancelQuickChatTimer();
            markCurrentMessageRead();

            // Incoming voice notes are looked up in the incoming directory as the message id plus
            // .m4a.
            File voiceMessageFile = new File(StoragePaths.instance.getIncomingDirCopy() + currentMessage.getMsgId() + ".m4a");

            // The duration label is handed to the shared call-screen state before playback starts.
            getCallScreenState().setTextView(incomingVoiceDuration, false);

            try {
                // playFile drives playerSeekBar, the wave view set up in bindVoiceWave; a file
                // error is only logged.
                getCallScreenState().playFile(voiceMessageFile.getAbsolutePath(), currentMessage.getMsgId(), playerSeekBar);
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    };

    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Playback stops and auto-close is cancelled before switching. Marking read before and
            // after the move marks both the message left behind and the one newly shown.
            getCallScreenState().stopPlayback();
            cancelQuickChatTimer();
            markCurrentMessageRead();
            // At index 0 the same message is shown again.
            if (currentIndex != 0) {
                currentIndex--;
            }
            // currentMessage is set before showMessage, so showMessage's sender check compares the
            // message with itself and passes even after auto-close was cancelled.
            currentMessage = messages.get(currentIndex);
            showMessage(messages.get(currentIndex));
            markCurrentMessageRead();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getCallScreenState().stopPlayback();
            cancelQuickChatTimer();
            markCurrentMessageRead();
            // The next button is visible only while currentIndex < messages.size() - 1 (set in
            // showMessage), and an invisible view receives no clicks, which keeps this increment
            // inside the list.
            currentIndex++;
            currentMessage = messages.get(currentIndex);
            showMessage(messages.get(currentIndex));
            markCurrentMessageRead();
        }
    };

    private View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on the input cancels auto-close, marks read and closes the recording
            // panel. Returning false lets the default long-press handling run as well.
            cancelQuickChatTimer();
            markCurrentMessageRead();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
            return false;
        }
    };

    private View.OnClickListener messageInputClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // A tap on the input does the same as a long press: auto-close stops, the message is
            // marked read and the recording panel closes.
            cancelQuickChatTimer();
            markCurrentMessageRead();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
        }
    };

    private View.OnClickListener callClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            markCurrentMessageRead();
            // The callee is "+" followed by the user part of the sender's jid, with the sender's
            // email.
            String number = "+" + AppUtils.getUsernameFromJid(currentMessage.getFrom());
            boolean callStatus = CallHelper.makeCall(getActivity(), number, currentMessage.getEmail());
            // Auto-close is cancelled only when the call could not be placed; the activity
            // finishes in both cases.
            if (!callStatus) {
                cancelQuickChatTimer();
            }
            finishQuickChatActivity();
        }
    };

    private AdapterView.OnItemClickListener smileClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            cancelQuickChatTimer();
            markCurrentMessageRead();
            EditText mEditText = messageInput;
            // Each grid item carries the emoji's text label and, in its count, the drawable
            // resource id.
            NumberedLabel smile = (NumberedLabel) smileAdapter.getItem(position);
            SpannableString str = new SpannableString(smile.getLabel());
            Drawable dr = getResources().getDrawable(smile.getCount());
            // The drawable is drawn at two thirds of its size, dividing first: a 50 px icon gives
            // (50/3)*2 = 32 px.
            dr.setBounds(0, 0, (dr.getIntrinsicWidth() / 3) * 2, (dr.getIntrinsicHeight() / 3) * 2);
            // The span covers the label text, so the input holds the label while it displays the
            // image.
            str.setSpan(new CenteredImageSpan(dr, smile.getLabel()), 0, smile.getLabel().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int start = mEditText.getSelectionStart();
            int end = mEditText.getSelectionEnd();
            // With no cursor the emoji is appended; otherwise it replaces the current selection,
            // whichever end comes first.
            if (start < 0) {
                mEditText.append(str);
            } else {
                mEditText.getText().replace(Math.min(start, end), Math.max(start, end), str, 0, str.length());
            }
        }
    };

    /**
     * The watcher reads and writes this dialog's package-visible fields: voiceRecordingLayout, the
     * two buttons, messageInput, currentMessage, conversation and typingTimer.
     */
    private TextWatcher messageWatcher = new MessageInputWatcher(this);

    private boolean fileExists(String v) {
        File file = new File(v);
        return file.exists();
    }

    /**
     * True while a recording gesture is active, from beginRecordingGesture until animateSlideBack;
     * slide handling runs only while it is set.
     */
    private boolean recordingStarted;
    /**
     * Gesture geometry set by beginRecordingGesture: touchOffsetX is half the mic button's width,
     * cancelThreshold is 150 dp in pixels and startTranslationX is the button's resting offset.
     * originalScale is the scale saved by animateScaleUp.
     */
    private float touchOffsetX;
    private float cancelThreshold;
    private boolean isScrolling;
    private float startTranslationX;
    private float originalScale;

    private View.OnTouchListener micTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Hold-to-record: a press starts recording, a drag to the left cancels it, and release
            // stops it and sends the note. Every event is consumed by returning true.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // When storage is full only a dialog is shown and recording stays false, so
                    // the matching release is ignored.
                    if (FileUtils.isStorageFull()) {
                        warnStorageFull();
                    } else {
                        recording = true;
                        // A recorder already in RECORDING state is left alone; otherwise recording
                        // starts through the permission check.
                        if (!getCallScreenState().getRecordState().equals(RecorderState.RECORDING)) {
                            startRecordingWithPermission(view);
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Only moves made while a recording gesture is active have any effect.
                    handleSlide(view, motionEvent);
                    break;

                case MotionEvent.ACTION_UP:
                    if (!recording) {
                        return true;
                    }
                    recording = false;

                    // If the gesture is still active the button slides back, which ends with the
                    // layout restored. Otherwise (the swipe already slid it back, or recording
                    // never began) the input layout is restored directly.
                    if (recordingStarted) {
                        animateSlideBack(view);
                    } else {
                        toggleRecordLayout(false);
                    }

                    System.currentTimeMillis();
                    // The recorder is stopped before its file's duration is read.
                    getCallScreenState().stopAndRun(null);
                    int seconds = UiHelper.toSeconds(getCallScreenState().getFileDuration(getCallScreenState().getRecordingPath()));

                    // A recording whose duration converts to under one second, or one that was
                    // swiped away, is deleted rather than sent.
                    if (seconds < 1 || swipeCancelled) {
                        stopVoicePlayback();
                    } else {
                        if (fileExists(getCallScreenState().getRecordingPath())) {
                            // The current time in ms becomes the id suffix: a time of 123456 gives
                            // msgId123456 in sendVoiceMessage.
                            long currentMsgTimeStamp = System.currentTimeMillis();
                            String msgTimestamp = currentMsgTimeStamp + "";
                            sendVoiceMessage(getCallScreenState().getRecordingPath(), seconds, msgTimestamp);
                            // The dialog closes only after a send; if the file is missing it stays
                            // open.
                            finishQuickChatActivity();
                        }
                    }
                    pressStartTime = 0L;
                    // The record timer is reset on every release, whether or not anything was
                    // sent.
                    resetRecordTimer();
                    break;
            }
            return true;
        }
    };

    /**
     * Moves the mic button with the finger while recording, only to the left, and cancels the
     * recording once the drag is far enough.
     */
    private void handleSlide(View view, MotionEvent motionEvent) {
        if (!recordingStarted) return;

        isScrolling = true;
        // Finger position relative to the button's centre plus its current offset. With a 100 px
        // button (touchOffsetX 50), translation 0 and the finger at x 20, the result is -30, so
        // the button follows 30 px to the left.
        float viewRelativeX = view.getTranslationX() - touchOffsetX + motionEvent.getX();

        //translated view only if it drag to the left
        if (viewRelativeX < startTranslationX && Math.abs(viewRelativeX) > 1) {
            // Values within 1 px of zero are skipped, as are positions right of the start.
            view.setTranslationX(viewRelativeX);
        }
        // At a distance of 150 dp or more from the start, the recording is marked cancelled and
        // the button slides back. recordingStarted then turns false, so later moves are ignored.
        float distance = Math.abs(startTranslationX - view.getTranslationX());
        if (distance >= cancelThreshold) {
            swipeCancelled = true;
            animateSlideBack(view);
            view.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN));
        }
    }

    /**
     * Captures the starting geometry and swaps the input for the record panel. Clearing
     * swipeCancelled here keeps an earlier cancel from affecting this recording.
     */
    private void beginRecordingGesture(View view) {
        recordingStarted = true;
        swipeCancelled = false;
        startTranslationX = view.getTranslationX();
        cancelThreshold = UiHelper.dpToPx(150);
        touchOffsetX = view.getMeasuredWidth() / 2;
        toggleRecordLayout(true);
        animateScaleUp(sendVoiceButton);
    }

    /**
     * Clearing recordingStarted first stops handleSlide. The button then returns to
     * startTranslationX over 100 ms, after which animateScaleDown restores the layout.
     */
    private void animateSlideBack(View view) {
        recordingStarted = false;
        isScrolling = true;
        if (isScrolling) {
            ObjectAnimator objectAnimator = UiUtils.translateXAnimator(view, view.getTranslationX(), startTranslationX, 100);
            objectAnimator.setInterpolator(new DecelerateInterpolator());
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animateScaleDown(view);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            objectAnimator.start();
        }
    }

    /**
     * Grows the mic button to 1.2x over 100 ms, with the parent no longer clipping so the larger
     * button can draw past its bounds. The record panel and timer start when the animation starts
     * and are undone if it is cancelled. The starting scale is saved in originalScale for
     * animateScaleDown.
     */
    private void animateScaleUp(View view) {
        ((ViewGroup) view.getParent()).setClipChildren(false);
        originalScale = view.getScaleX();
        ObjectAnimator scaleUpAnim = UiUtils.scaleAnimator(view, view.getScaleX(), 1.2f, 100);
        scaleUpAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                messageInput.setVisibility(View.GONE);
                bottomRecordContainer.setVisibility(View.VISIBLE);
                startRecordTimer();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                messageInput.setVisibility(View.VISIBLE);
                bottomRecordContainer.setVisibility(View.GONE);
                resetRecordTimer();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scaleUpAnim.start();
    }

    /**
     * Shrinks the button from 1.2x back to originalScale, then restores the input layout.
     */
    private void animateScaleDown(View v) {
        ObjectAnimator scaleDownAnim = UiUtils.scaleAnimator(v, 1.2f, originalScale, 100);
        scaleDownAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                toggleRecordLayout(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scaleDownAnim.start();
    }

    /**
     * true swaps the emoji grid and input for the record panel, starting the panel at alpha 0 so
     * it fades in. false hides the panel at once and fades the input and grid back in.
     */
    private void toggleRecordLayout(boolean isScaleUp) {
        if (isScaleUp) {
            bottomRecordContainer.setAlpha(0f);
            bottomRecordContainer.setVisibility(View.VISIBLE);
            fadeOut(smileGridView);
            fadeOut(messageInput);
            fadeIn(bottomRecordContainer);
        } else {
            bottomRecordContainer.setVisibility(View.GONE);
            messageInput.setVisibility(View.VISIBLE);
            fadeOut(bottomRecordContainer);
            fadeIn(messageInput);
            fadeIn(smileGridView);
        }
    }

    /**
     * Fades from the view's current alpha to 1 over 200 ms, so a half-faded view continues from
     * where it is; a null view is ignored.
     */
    private void fadeIn(View v) {
        if (v == null) {
            return;
        }
        ObjectAnimator fadeIn = UiUtils.fadeAnimator(v, v.getAlpha(), 1f, 200);
        fadeIn.start();
    }

    /**
     * Same as fadeIn, towards alpha 0.
     */
    private void fadeOut(View v) {
        if (v == null) {
            return;
        }
        ObjectAnimator fadeOut = UiUtils.fadeAnimator(v, v.getAlpha(), 0f, 200);
        fadeOut.start();
    }

    /**
     * Uses request code 1001. When the call returns true, recording starts at once; otherwise the
     * callback starts it later if it reports the permission granted.
     */
    private void startRecordingWithPermission(View v) {
        if (PermissionHelper.requestPermissions(getActivity(), 1001, true, (permissions, status) -> onRecordPermissionResult(v, permissions, status))) {
            startRecording(v);
        }
    }

    /**
     * Makes the record icon blink: alpha 1 to 0 over 500 ms, reversing forever. Any earlier pulse
     * is cancelled first, so one animator runs at a time.
     */
    private void startMicPulse() {
        if (recordMicIcon == null) return;
        if (micPulseAnimator != null) {
            stopMicPulse();
        }
        micPulseAnimator = UiUtils.fadeAnimator(recordMicIcon, 1f, 0f, 500);
        micPulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        micPulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        micPulseAnimator.start();
    }

    private void stopMicPulse() {
        if (micPulseAnimator == null) {
            return;
        }
        micPulseAnimator.cancel();
        micPulseAnimator = null;
    }

    /**
     * Order: the UI switches to recording, auto-close is cancelled and the message is marked read,
     * then the recorder starts if the shared state allows it.
     */
    private void startRecording(View v) {
        beginRecordingGesture(v);
        cancelQuickChatTimer();
        markCurrentMessageRead();
        getCallScreenState().startRecordingIfAllowed();
    }

    /**
     * Synchronized with resetRecordTimer, which it calls first, so one countdown runs at a time.
     */
    private synchronized void startRecordTimer() {
        resetRecordTimer();
        visualizerView.recreate();
        visualizerViewBackground.setVisibility(View.VISIBLE);
        // A 7,200,000 ms (2 h) countdown ticking every 50 ms serves as a stopwatch: elapsed =
        // 7,200,000 - remaining, so 7,195,000 ms left shows 5,000 ms. onFinish is empty, so the
        // display stops updating after two hours.
        recordTimer = new CountDownTimer(7200000L, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                long messageTime = 7200000 - millisUntilFinished;
                String text = TimeFormatter.formatDuration(messageTime);
                recordTimerText.post(new Runnable() {
                    @Override
                    public void run() {
                        // The label and visualizer update only while the shared state holds a
                        // recorder; the visualizer receives its maximum amplitude.
                        if (getCallScreenState().getRecorder() != null) {
                            int maxAmplitude = getCallScreenState().getRecorder().getMaxAmplitude();
                            visualizerView.update(maxAmplitude);
                            recordTimerText.setText(text);
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        }.start();
        // The pulse is started through the main-looper handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startMicPulse();
            }
        });
    }

    /**
     * Hides the visualizer and cancels the countdown. It also posts a reset of the label to a zero
     * duration, together with stopping the pulse.
     */
    private synchronized void resetRecordTimer() {
        visualizerViewBackground.setVisibility(View.GONE);
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTimerText != null) {
            recordTimerText.post(new Runnable() {
                @Override
                public void run() {
                    String initialText = TimeFormatter.formatDuration(0);
                    recordTimerText.setText(initialText);
                    stopMicPulse();
                }
            });
        }
    }

    /**
     * Cancels the auto-close timer and clears the field. showMessage reads the null value as a
     * sign that the user has interacted and then no longer re-arms the timer.
     */
    private void cancelQuickChatTimer() {
        if (quickChatTimer != null) {
            quickChatTimer.cancel();
            quickChatTimer = null;
        }

    }

    /**
     * Disabled views are dimmed to half alpha as well as disabled.
     */
    private void setViewEnabledState(View view, boolean isEnabled) {
        if (isEnabled) {
            view.setAlpha(1f);
            view.setEnabled(true);
        } else {
            view.setAlpha(0.5f);
            view.setEnabled(false);
        }
    }

    /**
     * Created by MessageInputWatcher on the first tracked text change and cancelled in onDetach.
     */
    NamedTimer typingTimer;

    /**
     * The file widgets live inside filePlaceHolder. They start with the progress bar visible, play
     * hidden and the download icon on the reload button.
     */
    private void initFileMessageViews(View rootView) {
        filePlaceHolder = rootView.findViewById(R.id.file_place_holder);
        visualizerView = rootView.findViewById(R.id.visualizer_view);
        visualizerViewBackground = rootView.findViewById(R.id.visualizer_view_background);
        outgoingMessageLayout = (LinearLayout) filePlaceHolder.findViewById(R.id.outgoing_message_layout);
        filePlayerSeekBar = (SeekBar) filePlaceHolder.findViewById(R.id.file_player_seek_bar);
        musicProgressBar = (CircularProgressBar) filePlaceHolder.findViewById(R.id.music_progress_bar);
        musicProgressBar.setVisibility(View.VISIBLE);
        cancelMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.cancel_music_button);
        FrameLayout musicButtonsFrame = (FrameLayout) filePlaceHolder.findViewById(R.id.music_buttons);
        playMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.play_music_button);
        outgoingFileStatusImage = (ImageView) filePlaceHolder.findViewById(R.id.outgoing_file_status_image);
        fileExtension = (TextView) filePlaceHolder.findViewById(R.id.file_extension);
        docFileName = (TextView) filePlaceHolder.findViewById(R.id.doc_file_name);
        audioFileName = (TextView) filePlaceHolder.findViewById(R.id.audio_file_name);
        UiUtils.setTextDirectionRtl(docFileName);
        UiUtils.setTextDirectionRtl(audioFileName);
        TextView messageDate = (TextView) filePlaceHolder.findViewById(R.id.message_date);
        reloadMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.reload_music_button);
        musicProgressBar.setVisibility(View.VISIBLE);
        playMusicButton.setVisibility(View.GONE);
        reloadMusicButton.setImageResource(R.drawable.download_music);
    }

    /**
     * Returns the file widgets to the not-downloaded look after a failed or cancelled transfer:
     * reload shown, progress stopped and hidden, cancel and play hidden.
     */
    private void resetFileMessageUi() {
        musicProgressBar.setVisibility(View.GONE);
        reloadMusicButton.setVisibility(View.VISIBLE);
        musicProgressBar.stopAnimation();
        cancelMusicButton.setVisibility(View.GONE);
        playMusicButton.setVisibility(View.GONE);
    }

    /**
     * Runs on the timer's own thread; finishQuickChatActivity moves the finish to the UI thread. A
     * new task is built for each schedule because a TimerTask can be scheduled only once.
     */
    private TimerTask createSendTimerTask() {
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                hideKeyboard2(messageInput);
                finishQuickChatActivity();
            }
        };
        return task;
    }

    /**
     * Main-looper handler, used by startRecordTimer to start the mic pulse on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the voice upload: 50 waveform bytes from the recording (also stored as JSON in
     * msgInfo), an id of "msgId" plus the given timestamp, the duration in seconds as text and the
     * file path. createMessageToDBAndSendFile then stores and sends it for the current chat.
     */
    private void sendVoiceMessage(String filePath, int duration, String msgId) {
        byte[] waveFormData = getCallScreenState().getWaveform(50);
        String msgInfo = JsonUtils.toJson(waveFormData);
        VoiceTransferModelParametrs parametrs = new VoiceTransferModelParametrs();
        parametrs.setAmplitudes(waveFormData);
        parametrs.setMsgInfo(msgInfo);
        parametrs.setMsgId("msgId" + msgId);
        parametrs.setDuration(duration + "");
        parametrs.setPath(filePath);
        VoiceTransferModel model = new VoiceTransferModel();
        model.setVoiceParametrs(parametrs);
        model.setConversationId(currentMessage.getChat());
        model.createMessageToDBAndSendFile();
    }

    /**
     * Renders one message: its content view, the sender header and the navigation arrows. For
     * outgoing file transfers it also wires a progress callback. It is also where auto-close is
     * re-armed.
     */
    private void showMessage(ZangiMessage message) {
        // Playback of the previous message is stopped before switching.
        if (getCallScreenState().getPlayState().equals(RecorderState.IN_PLAY)) {
            getCallScreenState().stopPlayback();
        }
        // Once the user has interacted (timer null), a message from a different sender is not
        // shown, while one from the same sender still is. For example, after a tap on the input, a
        // new group message from another member only joins the list.
        if (quickChatTimer == null && !message.getFrom().equals(currentMessage.getFrom())) {
            return;
        }
        // While the timer still runs, every shown message restarts the 10 s countdown.
        if (quickChatTimer != null) {
            cancelQuickChatTimer();
            quickChatTimer = new NamedTimer("QUICK CHAT FRAGMENT");
            quickChatTimer.schedule(createSendTimerTask(), 10000L);
        }
        currentMessage = message;
        // Every content view is hidden first, so only the ones the switch turns on remain visible.
        textMessage.setVisibility(View.GONE);
        fileMessageLayout.setVisibility(View.GONE);
        playButtonQuickMessage.setVisibility(View.GONE);
        messageMapImage.setVisibility(View.GONE);
        fileMessageSticker.setVisibility(View.GONE);
        incomingMessageLayout.setVisibility(View.GONE);
        filePlaceHolder.setVisibility(View.GONE);
        switch (message.getMessageType()) {
            case text: {
                textMessage.setVisibility(View.VISIBLE);
                String msg = message.getMsg();
                // Emoji codes are converted first, and the HTML is rendered with an image getter;
                // a null result shows an empty string.
                String subject = SmileGetterItem.Companion.parseEmojis(msg);
                textMessage.setText(subject == null ? StringUtils.emptyString()
                        : Html.fromHtml(subject, new SmileGetterItem(MainApplication.Companion.getContext().getResources(), false), null));
            }
            break;
            case thumb_image:
            case image: {
                fileMessageLayout.setVisibility(View.VISIBLE);
                // Images and videos share the thumbnail path; videos add the play overlay. A
                // missing thumbnail leaves the previous image in place.
                Bitmap thumbImg = loadThumbnail();
                if (thumbImg != null) {
                    thumbImg = FileUtils.cropThumbnail(thumbImg);
                    fileMessageImage.setImageBitmap(thumbImg);
                }

                break;
            }
            case thumb_video:
            case video: {
                fileMessageLayout.setVisibility(View.VISIBLE);
                playButtonQuickMessage.setVisibility(View.VISIBLE);
                Bitmap thumbImg = loadThumbnail();
                if (thumbImg != null) {
                    thumbImg = FileUtils.cropThumbnail(thumbImg);
                    fileMessageImage.setImageBitmap(thumbImg);
                }
            }
            break;
            case location: {
                messageMapImage.setVisibility(View.VISIBLE);
                // Location previews are read from the temp directory as the message id plus .png,
                // with a map placeholder until loaded.
                imageLoader.loadImage(StoragePaths.instance.getTempDirCopy() + message.getMsgId() + ".png", messageMapImage, R.drawable.map);
            }
            break;
            case file:
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.GONE);
                filePlaceHolder.setVisibility(View.VISIBLE);
                showFileMessage(message);
                break;
            case voice: {
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.VISIBLE);
                // The voice button shows pause while the shared player is playing, and is enabled
                // only when the recorder is READY.
                if (getCallScreenState().getPlayState().equals(RecorderState.IN_PLAY)) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }
                setViewEnabledState(voicePlayButton, getCallScreenState().getRecordState().equals(RecorderState.READY));
                // A failed transfer overrides this with an enabled resend icon; a finished upload
                // whose status is still pending keeps the button disabled.
                if (currentMessage.isMessageTransferStatusFaild()) {
                    setViewEnabledState(voicePlayButton, true);
                    voicePlayButton.setImageResource(R.drawable.vois_msg_resend);
                } else if (currentMessage.getTransferStatus() == MessageTransferStatus.transferDone && currentMessage.getStatus() == MessageStatus.pending) {
                    setViewEnabledState(voicePlayButton, false);
                } else {
                    setViewEnabledState(voicePlayButton, getCallScreenState().getRecordState().equals(RecorderState.READY));
                }
                // The duration label is filled from the message text, and the date only when the
                // time is non-zero.
                UiUtils.setVoiceDuration(currentMessage.getMsg(), incomingVoiceDuration);
                if (currentMessage != null) {
                    if (currentMessage.getTime() != 0) {
                        messageDate.setText(TimeFormatter.formatMessageTime(currentMessage.getTime(), MainApplication.Companion.getContext()));
                    }
                }
                // Each voice message gets the play listener, and a tap on the bubble opens the
                // full chat.
                voicePlayButton.setOnClickListener(voicePlayClickListener);
                incomingMessageLayout.setOnClickListener(openChatClickListener);

                if (currentMessage != null) {
                    bindVoiceWave(currentMessage, playerSeekBar, voicePlayButton);
                }

                break;
            }
            case sticker: {
                fileMessageSticker.setVisibility(View.VISIBLE);
                // The sticker's package id picks the loader. Ids of 2000 and up use StickerLoader,
                // and 1000 to 1999 the SmileyProvider with its height. An id of 0, also the result
                // when the lookup or parsing fails, looks up msgInfo in the sticker map. Ids from
                // 1 to 999 load nothing.
                int smileNumber = 0;
                try {
                    smileNumber = Integer.valueOf(ZangiEngine.getInstance().getStickerService().getStickerSet(message.getMsgInfo()).getPackageId());
                } catch (Exception e) {
                }
                if (smileNumber >= 2000) {
                    stickerLoader.loadImage(message, fileMessageSticker, R.drawable.sticker_loading);
                } else if (smileNumber >= 1000) {
                    fileMessageSticker.getLayoutParams().height = SmileyProvider.getStickerHeight(message.getMsgInfo());
                    SmileyProvider.loadSticker(message.getMsgInfo(), fileMessageSticker, 0);
                } else if (smileNumber == 0) {
                    String msgInfo = message.getMsgInfo();
                    if (SmileyProvider.getStickerMap().containsKey(msgInfo)) {
                        msgInfo = (String) SmileyProvider.getStickerMap().get(msgInfo);
                        fileMessageSticker.getLayoutParams().height = SmileyProvider.getStickerHeight(msgInfo);
                        SmileyProvider.loadSticker(msgInfo, fileMessageSticker, 0);
                    }
                }
                break;
            }

            case changename:
            case change_avatar:
            case leave:
            case kick:
            case join: {
                // After a kick or join, if the user is not a member of the group, the reply input
                // and emoji grid are hidden.
                if (message.getMessageType() == MessageType.kick || message.getMessageType() == MessageType.join) {
                    if (!getServiceHandler().getConversationByJid(message.getChat()).getZangiGroup().containsMember(getIdentityUsername())) {
                        gridView.setVisibility(View.GONE);
                        editTextLayout.setVisibility(View.GONE);
                    }
                }
                textMessage.setVisibility(View.VISIBLE);
                ChatMessageUtils.setGroupActionText(getContext(), textMessage, message);
                break;
            }
            case group_delete:
            case group_create: {
                // Without generated text the sender id, or else an empty string, is used; the
                // chosen text is also written back into the message.
                String groupInfo = ChatMessageUtils.getGroupActionText(getContext(), message);
                if (groupInfo == null || groupInfo.isEmpty()) {
                    groupInfo = message.getFrom() != null && !message.getFrom().isEmpty() ? message.getFrom() : "";
                }
                message.setMsg(groupInfo);
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(groupInfo);
                break;
            }
            default: {
                // Other types show their raw text only when it is non-null.
                String msg = message.getMsg();
                if (msg != null) {
                    textMessage.setVisibility(View.VISIBLE);
                    textMessage.setText(msg);
                }
                break;
            }
        }
        // The header is built from the number in the sender's jid, matched against the saved
        // contacts.
        String number = message.getFrom();
        number = AppUtils.getNumberFromJid(number);
        ChatDatabase dbService = ZangiEngine.getInstance().getChatDatabase();
        ContactNumber contactNumber = dbService.getContactNumber(number, null);
        Contact contact = null;

        if (contactNumber != null) {
            contact = contactNumber.getFirstContact();
        }

        // Arrows follow currentIndex: prev is hidden at 0 and next at the last index. INVISIBLE
        // keeps their space in the layout.
        if (currentIndex > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }
        if (currentIndex < messages.size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }

        // Without a conversation the header and transfer callbacks are skipped.
        if (conversation == null) {
            return;
        }

        // Groups show the group name, the group avatar and the author's name, and hide the call
        // button.
        if (conversation.isGroup()) {
            quickChatGroupLayout.setVisibility(View.VISIBLE);
            contactNameText.setVisibility(View.GONE);
            String groupName = conversation.getZangiGroup().getFiledName();
            groupAvatarLoader.loadImage(conversation.getZangiGroup().getFiledUid(), contactAvatar, R.drawable.group_chat_default_avatar);
            callButton.setVisibility(View.INVISIBLE);
            groupNameText.setText(groupName);
            String author = ChatMessageUtils.getSenderName(message.getFrom(), message.getEmail());
            groupContactNameText.setText(author);

        } else {

            String contactName;
            // Without a saved contact, the name comes from the user-name cache for the formatted
            // number, combined through ProfileService.getDisplayName.
            if (contact == null) {
                String phoneNumber = AppUtils.formatNumber(number, AppUtils.getCountryCode(), false);
                String userName = NotificationHelper.getInstance().getUserNameCache().getName(phoneNumber);
                contactName = ProfileService.getDisplayName(userName, phoneNumber);
            } else {
                contactName = contact.getName();
            }
            contactAvatarLoader.loadImage(number, contactAvatar, R.drawable.ic_default_contact_avatar);
            quickChatGroupLayout.setVisibility(View.GONE);
            contactNameText.setVisibility(View.VISIBLE);
            contactNameText.setText(contactName);
        }
        // A file message still being sent with a transfer id above 0 gets a callback, stored by
        // message id and handed to the transfer manager. Any other file message drops the callback
        // stored for it.
        if (message.isFileMessage()) {
            if (message.getFileTransferId() > 0 && message.isInSendingProcess()) {
                putFileCallback(message.getMsgId(), new SendCallback() {

                    @Override
                    public void onCompleted(int fileTransferId, String msgID) {
                        // Each event is posted to the UI through the navigator; when there is
                        // none, the event is dropped.
                        if (BaseZangiFragment.getNavigator() != null) {
                            BaseZangiFragment.getNavigator().runOnUi(() -> markDelivered(message, fileTransferId));
                        }
                    }

                    @Override
                    public void onStarted(int fileTransferId) {
                    }

                    @Override
                    public void onProgress(int fileTransferId, long progress) {
                        if (BaseZangiFragment.getNavigator() != null) {
                            BaseZangiFragment.getNavigator().runOnUi(() -> updateProgressUi(message, progress));
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onFailed(int fileTransferId) {
                        if (BaseZangiFragment.getNavigator() != null) {
                            BaseZangiFragment.getNavigator().runOnUi(() -> resetUi());
                        }
                    }

                    private void resetUi() {
                        resetFileMessageUi();
                    }

                    // Shows the finished state. If the dialog is still on this transfer, every
                    // listed message with that transfer id is marked delivered, and the last match
                    // is shown again.
                    private void markDelivered(ZangiMessage message, int fileTransferId) {
                        showFileDownloadedState(message);
                        if (currentMessage.getFileTransferId() == fileTransferId) {
                            ZangiMessage msg = null;
                            for (int i = 0; i < messages.size(); i++) {
                                if (messages.get(i).getFileTransferId() == fileTransferId) {
                                    msg = messages.get(i);
                                    msg.setStatus(MessageStatus.delivery);
                                }
                            }
                            if (msg != null) {
                                showMessage(msg);
                            }
                        }
                    }

                    private void updateProgressUi(final ZangiMessage message, long progress) {
                        updateFileProgress(message, progress);
                    }
                });
                ZangiEngine.getInstance().getFileTransferManager().setMessageCallback(message, getFileCallback(message.getMsgId()));
            } else {
                removeFileCallback(message.getMsgId());
            }
        }

        rootView.invalidate();
    }

    /**
     * Shows the progress ring and cancel button for file messages. Progress at or below 5 is drawn
     * as 5 so the ring stays visible: 2 shows as 5, 40 as 40.
     */
    private void updateFileProgress(ZangiMessage message, long progress) {
        if (message.getMessageType() == MessageType.file) {
            musicProgressBar.setVisibility(View.VISIBLE);
            reloadMusicButton.setVisibility(View.GONE);

            cancelMusicButton.setVisibility(View.VISIBLE);
            playMusicButton.setVisibility(View.GONE);
            if (progress > 5) {
                musicProgressBar.setProgress(progress);
            } else {
                musicProgressBar.setProgress(5f);
            }
        }
    }

    /**
     * Acts only when the progress bar has no listeners, so repeated completions do not stack
     * listeners. It fills the bar to 100; when that animation ends, the listener removes itself,
     * hides the bar and the cancel button, and shows play for audio files.
     */
    private void showFileDownloadedState(final ZangiMessage message) {
        if (message.getMessageType() == MessageType.file) {
            reloadMusicButton.setVisibility(View.GONE);
            if (musicProgressBar.getListeners().size() == 0) {
                musicProgressBar.setProgress(100f);
                musicProgressBar.addListener(new ProgressAnimationListener() {
                    @Override
                    public void onAnimationFinished(float progress) {
                        super.onAnimationFinished(progress);
                        musicProgressBar.removeListener(this);
                        musicProgressBar.setVisibility(View.GONE);
                        cancelMusicButton.setVisibility(View.GONE);
                        if (message.getMessageType() == MessageType.file) {
                            FileExtensionType type = FileUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
                            if (type.equals(FileExtensionType.AUDIO)) {
                                if (playMusicButton != null) {
                                    playMusicButton.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (playMusicButton != null) {
                                playMusicButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    private void showFileMessage(final ZangiMessage message) {

        // Skipped when the fragment is not attached, since the views and activity may be gone.
        if (!isAdded()) {
            return;
        }

        FileExtensionType fileExtensionType = FileUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
        // The file type picks the layout. Audio shows the file name and play button; unsupported
        // or unknown documents show the message text and the extension label; other types show
        // only the file name.
        switch (fileExtensionType) {
            case AUDIO:

                // A playback status other than -1 for this message resets the seek bar to the
                // start.
                if (getCallScreenState().getPlaybackStatus(message.getMsgId()) != -1) {
                    filePlayerSeekBar.setProgress(0);
                }

                if (message.getZangiFileInfo() != null) {
                    docFileName.setText(message.getZangiFileInfo().getFileName());
                }

                fileExtension.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.VISIBLE);
                break;
            case UNSUPPORTED_DOCUMENT:
            case UNKNOWN:
                if (message.getMsg() != null) {
                    docFileName.setText(message.getMsg());
                }
                fileExtension.setVisibility(View.VISIBLE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
            default:
                if (message.getZangiFileInfo() != null) {
                    docFileName.setText(message.getZangiFileInfo().getFileName());
                }
                fileExtension.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
        }

        // The size label reuses audioFileName.
        audioFileName.setText(FileUtils.formatFileSize(message.getFileSize(), false));

        outgoingFileStatusImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the file from the incoming directory by its file name, with its type.
                FileUtils.openFile(StoragePaths.instance.getIncomingDirCopy() + message.getZangiFileInfo().getFileName(), message.getZangiFileInfo().getFileType(), getActivity());
            }
        });

        outgoingMessageLayout.setOnClickListener(openChatClickListener);

        // A failed transfer disables play and open. Otherwise play is enabled only when the
        // recorder is READY, and shows pause if this message is the one playing.
        if (message.isMessageTransferStatusFaild()) {
            setViewEnabledState(playMusicButton, false);
            setViewEnabledState(outgoingFileStatusImage, false);
        } else {
            setViewEnabledState(outgoingFileStatusImage, true);
            reloadMusicButton.setVisibility(View.GONE);
            setViewEnabledState(playMusicButton, getCallScreenState().getRecordState().equals(RecorderState.READY));
            if (getCallScreenState().getPlayingMsgId().equals(message.getMsgId()) && getCallScreenState().getPlayState().equals(RecorderState.IN_PLAY)) {
                playMusicButton.setImageResource(R.drawable.music_pause);
            } else {
                playMusicButton.setImageResource(R.drawable.music_play);
            }
        }
        if (playMusicButton != null) {
            playMusicButton.setOnClickListener(view -> playOrPauseMusic(message, view));
        }
        cancelMusicButton.setOnClickListener(view -> cancelFileTransfer(view));
        filePlayerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens when the user lets go of the bar, not while dragging.
                getCallScreenState().seekPlayback(message.getFilePath(), message.getMsgId(), seekBar, seekBar.getProgress());
            }
        });
        UiUtils.setFileTypeIcon(MainApplication.Companion.getContext(), outgoingFileStatusImage, fileExtensionType);
    }

    /**
     * Offers close and a storage-settings button; the latter opens the internal storage settings
     * screen for a result.
     */
    private void showStorageFullDialog() {
        DialogInterface.OnClickListener cl = (dialog, which) -> openStorageSettings(dialog, which);
        AlertDialogHelper.showAlertDialog(getContext(), R.string.titel_zangi, R.string.full_memory_text, R.string.close, R.string.storage_settings_text, null, cl, true);
    }

    private void openStorageSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
        startActivityForResult(intent, 0);
    }

    /**
     * Called from the touch listener; the dialog is shown on the UI thread.
     */
    private void warnStorageFull() {
        (getActivity()).runOnUiThread(() -> showStorageFullDialog());
    }

    /**
     * Can be called from timer threads: finishing is posted to the UI thread. The activity is
     * checked again there because the fragment may have been detached in between.
     */
    private void finishQuickChatActivity() {
        Logger.info(TAG, "finishActivity");
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.finish();
            }
        });
    }

    /**
     * Called from onResume; onPause unregisters both receivers, so they exist only while the
     * fragment is resumed.
     */
    private void registerReceivers() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A completed download for the shown message re-renders it; other ids and empty
                // ids are ignored.
                boolean downloadComplete = intent.getBooleanExtra("download_complite", false);
                if (downloadComplete) {
                    String msg_id = intent.getStringExtra("msg_id");
                    if (msg_id != null && msg_id.length() > 0) {
                        if (currentMessage.getMsgId().equals(msg_id)) {
                            showMessage(currentMessage);
                        }
                    }
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));

        voiceUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "voiceMsgUpdateResiver");
                // A missing play-state extra counts as playing.
                Boolean isPlaying = intent.getBooleanExtra("com.zalrebex.elloapp.VOICE_MSG_PLAY_STATE", true);
                if (isPlaying) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }
            }
        };
        getActivity().registerReceiver(voiceUpdateReceiver, new IntentFilter("com.zalrebex.elloapp.VOICE_MSG_UPDATE"));
    }

    /**
     * The audio file is read from the incoming directory as name + "." + type. After playFile,
     * isPaused decides the icon and whether the name or the seek bar is shown; a file error is
     * only logged.
     */
    private void playOrPauseMusic(ZangiMessage message, View v) {
        try {
            String path = StoragePaths.instance.getIncomingDirCopy() + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
            getCallScreenState().playFile(path, message.getMsgId(), filePlayerSeekBar);
            if (!getCallScreenState().isPaused()) {
                playMusicButton.setImageResource(R.drawable.music_pause);
                docFileName.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.VISIBLE);
            } else {
                playMusicButton.setImageResource(R.drawable.music_play);
                docFileName.setVisibility(View.VISIBLE);
                filePlayerSeekBar.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Only when the transfer service confirms the cancellation is the message marked failed, saved
     * and the widgets reset.
     */
    private void cancelFileTransfer(View v) {
        if (NotificationHelper.getInstance().getTransferService().cancelTransfer(currentMessage)) {
            currentMessage.setTransferStatus(MessageTransferStatus.transferFailed);
            NotificationHelper.getInstance().getStorageService().updateMessage(currentMessage);
            resetFileMessageUi();
        }
    }

    /**
     * Without bytes stored under the message id, the message's own thumbnail is used; otherwise
     * those bytes are decoded as an image and cropped.
     */
    private Bitmap loadThumbnail() {
        byte[] encriptionID = ZangiEngine.getInstance().getFileTransferManager().getEncryptionKey(currentMessage.getMsgId());
        if (encriptionID == null) {
            return currentMessage.getThumbnail(MainApplication.Companion.getContext());
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(encriptionID, 0, encriptionID.length);
        return FileUtils.cropThumbnail(bitmap);
    }

    /**
     * Clears needsRefresh so onDetach leaves notifications to the full chat. It then starts the
     * main activity in a new task, which Android requires when starting from the application
     * context, passing action 4 and the notification.
     */
    private void openNotificationChat(MsgNotification msgNotification) {
        needsRefresh = false;
        Intent intent = new Intent(MainApplication.Companion.getContext(), NavigationManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppConstants.zangiActionKey, 4);
        intent.putExtra(AppConstants.unreadMsgAction, msgNotification);
        MainApplication.Companion.getContext().startActivity(intent);
    }

    /**
     * A denied result leaves recording unstarted.
     */
    private void onRecordPermissionResult(View v, ArrayList permissions, boolean hasPermissions) {
        if (hasPermissions) {
            startRecording(v);
        }
    }

    private void putFileCallback(String key, SendCallback callback) {
        pendingFileCallbacks.put(key, callback);
    }

    private SendCallback getFileCallback(String key) {
        return pendingFileCallbacks.get(key);
    }

    private void removeFileCallback(String key) {
        if (pendingFileCallbacks.containsKey(key)) {
            pendingFileCallbacks.remove(key);
        }
    }

    /**
     * Entry point for a newly arrived message in this chat. Its id joins the set, the list is
     * rebuilt from the ids while skipping ids no longer stored, and the index moves to the end.
     * showMessage may still not display it if the sender differs and the user has interacted.
     */
    public void showConversationMessage(ZangiMessage message) {
        getConfigurationService().putString(AppConstants.currentJidFromQuickChatKey, message.getChat());
        messageIds.add(message.getMsgId());
        List<String> ids = new ArrayList<>(messageIds);
        // Ids are sorted as strings, so the list order follows the ids' text, not arrival time.
        Collections.sort(ids);
        messages.clear();
        for (int i = 0; i < ids.size(); i++) {
            ZangiMessage msg = getServiceHandler().getMessage(ids.get(i));
            if (msg != null) {
                messages.add(msg);
            }
        }
        currentIndex = messages.size() - 1;
        showMessage(message);
    }

    /**
     * Deletes the shared state's recording file when a path is set; this discards short, swiped or
     * abandoned recordings.
     */
    private void stopVoicePlayback() {
        if (getCallScreenState().getRecordingPath() != null) {
            getCallScreenState().deleteFile(getCallScreenState().getRecordingPath());
        }
    }

    @Override
    public void onPause() {
        // Unregisters the receivers added in onResume and stops any playback.
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(voiceUpdateReceiver);
        getCallScreenState().stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    /**
     * Decrements the unread count only for an unread message, and never below zero, then saves the
     * conversation. The rest runs on every call: the chat's timer stops, a seen ack is scheduled,
     * notifications are turned off with needsRefresh set for onDetach, and the badge is refreshed.
     * It reads conversation, so one must be loaded.
     */
    private void markCurrentMessageRead() {
        if (currentMessage.isUnread()) {
            currentMessage.setUnread(false);
            if (conversation.getUnreadMsgCount() > 0) {
                conversation.setUnreadMsgCount(conversation.getUnreadMsgCount() - 1);
            }
            NotificationHelper.getInstance().getStorageService().updateConversation(conversation);
        }
        Logger.info(TAG, "!!!!!stopSuicideTimer()" + currentMessage.getChat());
        getMessageService().stopSuicideTimer(currentMessage.getChat());
        IncomingMessageHandler.instance.scheduleSeenAck(currentMessage.getMsgId());
        ZangiConversationManager.INSTANCE.setNotificationEnabled(false);
        needsRefresh = true;
        NotificationHelper.getInstance().getStorageService().markAsSeen(currentMessage);
        BadgeManager.INSTANCE.refreshUnreadCount();
        BadgeManager.INSTANCE.sendBadgeIntent(conversation.getConversationJid());
    }

    /**
     * Only messages with message info and byte data get a waveform. The bytes become the wave,
     * drawn in 2 dp chunks with a 2 dp minimum height. Letting go of the wave seeks playback, and
     * reaching the end resets the button to play.
     */
    private void bindVoiceWave(final ZangiMessage message, AudioWaveView waveView, final ImageView button) {
        if (message.getZangiMessageInfo() != null && message.getByteData() != null) {
            if (message.getByteData() != null) {
                waveView.setRawData(message.getByteData());
            }
            waveView.setMinChunkHeight(UiHelper.dpToPx(2));
            waveView.setChunkWidth(UiHelper.dpToPx(2));
            waveView.setOnProgressListener(new OnProgressListener() {
                @Override
                public void onStopTracking(float progress) {
                    getCallScreenState().seekPlayback(message.getFilePath(), message.getMsgId(), waveView, (int) waveView.getProgress());
                }

                @Override
                public void onProgressChanged(float progress, boolean byUser) {

                }

                @Override
                public void onProgressFinished(float progress) {
                    button.setImageResource(R.drawable.voice_play);
                }
            });
            if (getCallScreenState().getPlaybackStatus(message.getMsgId()) != -1) {
                waveView.setProgress(0f);
            }
        }
    }
}
