/*
 * Shows a conversation's media messages full screen in a swipeable pager, with a toolbar naming
 * the sender and date and a bottom bar for delete, save and forward. onCreateView loads the media
 * messages, appends the messages that grouped entries reference by id, builds the
 * FullscreenMediaAdapter and an ImageLoader, and selects the page for the initial msg id.
 * onViewCreated hides the pager and bars, then posts the entry zoom animation, which calls back
 * through the ViewAnimationCallback methods for alpha, transition target and visibility. onResume
 * registers a broadcast receiver and NotificationCenter observers that keep pages and progress
 * current. onPause removes them and pauses video playback. Channel flags set while filling the
 * toolbar later hide the share, title and forward controls.
 */
package com.zalrebex.zangi.mediabrowser;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.giphy.GifItem;
import com.zalrebex.zangi.core.model.contact.Contact;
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
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.managers.ContactsManagerHelper;
import com.zalrebex.zangi.mediabrowser.fullscreen.FullscreenMediaAdapter;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.sms.MessageForwardFragment;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.FastDateUtils;
import com.zalrebex.zangi.utils.UiHelper;
import com.google.android.material.appbar.AppBarLayout;

import viewanimator.ViewAnimatorBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

public class GalleryBrowserFragment extends Fragment implements BottomBar.Delegate, ViewAnimationCallback, View.OnClickListener, View.OnKeyListener, FullscreenMediaAdapter.IconsVisibilityListener {
    /**
     * Media messages for the conversation, with grouped children appended. The same list is handed
     * to the adapter, and the replace receiver overwrites entries in place.
     */
    private List<ZangiMessage> messages;
    private FullscreenMediaAdapter adapter;
    public ViewPager viewPager;
    private BrowserDelegate delegate;
    private BottomBar bottomBar;
    private ImageView shareImage;
    private AppBarLayout appBarLayout;
    private RoundImageView animatedImage;
    private RelativeLayout mainLayout;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private String conversationId;
    private View rootView;
    /**
     * Msg id of the page shown first. If no message matches, the pager stays on index 0.
     */
    private String initialMsgId = "";

    /**
     * Message handed to the conversation screen for deletion. It is taken off the pager only when
     * the delete notification reports success.
     */
    private ZangiMessage pendingMessage = null;
    /**
     * Gets the current page's msg id on each delete click that passes the animation null check,
     * whether or not a deletion follows. Duplicates are kept.
     */
    private List<String> deletedMsgIds = new ArrayList<>();

    public static final String TAG = GalleryBrowserFragment.class.getCanonicalName();
    /**
     * Set in onPause from the adapter's stopVideoPlayback result. onResume resumes video once and
     * clears it.
     */
    private boolean restoreNeeded = false;
    /**
     * False while the current page's file is downloading, which puts the bottom bar in its
     * delete-only state.
     */
    private boolean showActions = true;

    /**
     * Set by updateToolbar only when the conversation is a channel, and never reset otherwise. It
     * hides the save title and forward item in the bottom bar.
     */
    private boolean isPaidChannel = false;
    /**
     * Set together with isPaidChannel. It hides the forward item and the share icon.
     */
    private boolean isSensitiveChannel = false;

    /**
     * Starts the entry zoom animation with this fragment as its callback. It runs from a callback
     * posted in onViewCreated, after the pager and bars have been hidden.
     */
    private void loadMessages() {
        ImageZoomAnimator anim = new ImageZoomAnimator(this,false,false,false);
        anim.start();
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setInitialMsgId(String initialMsgId) {
        this.initialMsgId = initialMsgId;
    }

    /**
     * Fragment recreation uses this constructor, so delegate stays null then. Every use of
     * delegate checks for null.
     */
    public GalleryBrowserFragment() {
    }

    /**
     * Only path that sets delegate. The ids are stored for onCreateView to use.
     */
    public static GalleryBrowserFragment newInstance(BrowserDelegate delegate, String msgId, String conversationId) {
        GalleryBrowserFragment fragment = new GalleryBrowserFragment();
        fragment.delegate = delegate;
        fragment.setInitialMsgId(msgId);
        fragment.setConversationId(conversationId);
        return fragment;
    }

    /**
     * Takes a View visibility constant. It is applied to the bottom bar, and the action bar is
     * hidden for GONE and shown for VISIBLE or INVISIBLE.
     */
    @Override
    public void setCurrentPosition(int visibility) {
        bottomBar.setVisibility(visibility);
        if (actionBar != null) {
            if (visibility == View.GONE) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    /**
     * Marks the delegate as browsing before the back press, and onResume sets it back to false.
     */
    @Override
    public void closeBrowser() {
        if (getActivity() != null) {
            if (delegate != null) {
                delegate.setBrowsing(true);
            }
            getActivity().onBackPressed();
        }
    }

    /**
     * Grouped children ask the delegate for the transition with their parent id, so the animation
     * targets the group's cell. For example, parentId 12 and id 40 give getTransition(12, 40),
     * while a standalone message with id 40 gives getTransition(40, 40).
     */
    @Override
    public ImageAnimatorView getAnimationHolder() {
        ZangiMessage msg = adapter.getMessageAt(viewPager.getCurrentItem());
        if (delegate != null && msg != null) {
            if (msg.getParentId() > 0) {
                return delegate.getTransition(msg.getParentId(), msg.getId());
            } else {
                return delegate.getTransition(msg.getId(), msg.getId());
            }
        }
        return null;
    }

    /**
     * Maps alpha 0..1 to a black background with alpha 0..255, and the cast truncates. For
     * example, 0.5 gives (int) 127.5 = 127.
     */
    @Override
    public void setBackgroundAlpha(float alpha) {
        mainLayout.setBackgroundColor(Color.argb((int) (255 * alpha), 0, 0, 0));
        appBarLayout.setAlpha(alpha);
        bottomBar.setAlpha(alpha);
    }

    @Override
    public RoundImageView getAnimatorView() {
        return animatedImage;
    }

    /**
     * Returns the pager's visibility constant: 0 when visible, 4 when invisible, 8 when gone, and
     * GONE when there is no pager.
     */
    @Override
    public int getTopInset() {
        return viewPager != null ? viewPager.getVisibility() : View.GONE;
    }

    /**
     * Jumps to the start values first so the animation never starts from a stale alpha. Only the
     * background animator gets the given duration. The bar fade uses the animator library's
     * default.
     */
    @Override
    public void animateBackgroundAlpha(float from, float to, long duration) {
        int color1 = Color.argb((int) (from * 255), 0, 0, 0);
        int color2 = Color.argb((int) (to * 255), 0, 0, 0);
        mainLayout.setBackgroundColor(color1);
        ViewAnimatorBuilder backgroundAnimator = ViewAnimatorBuilder.animate(mainLayout).backgroundColor(color2);
        backgroundAnimator.setDuration(duration);
        backgroundAnimator.start();

        appBarLayout.setAlpha(from);
        bottomBar.setAlpha(from);

        ViewAnimatorBuilder.animate(appBarLayout, bottomBar).alpha(to).start();
    }

    /**
     * Does nothing when the file is missing. The MIME type is chosen from the message type, and
     * other types leave it unset.
     */
    public void shareMessage(ZangiMessage msg) {
        File file = new File(msg.getFilePath());
        if (file.exists()) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            if (msg.getMessageType() == MessageType.video) {
                sendIntent.setType("video/*");
            } else if (msg.getMessageType() == MessageType.image) {
                if (msg.isGif()) {
                    sendIntent.setType("image/gif");
                    sendIntent.putExtra("id", msg.getExtra());
                } else {
                    sendIntent.setType("image/*");
                }
            }
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    String PACKAGE_NAME = "com.zalrebex.elloapp.provider";
                    Uri u = FileProvider.getUriForFile(getContext(), PACKAGE_NAME, file);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, u);
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } catch (Exception e) {
                    Logger.errorWithThrowable(TAG, e.getMessage(), e);
                    return;
                }
            } else {
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            startActivity(Intent.createChooser(sendIntent, "Share images to.."));
        }

    }

    /**
     * Registered only on the share icon. It shares the message on the current page.
     */
    @Override
    public void onClick(View v) {
        ZangiMessage msg = adapter.getMessageAt(viewPager.getCurrentItem());
        shareMessage(msg);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the host activity so none show over the gallery.
        if (menu != null) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_application_gallery_browser, container, false);
        setHasOptionsMenu(true);
        // Hides the separate shadow view on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            View view = rootView.findViewById(R.id.toolbar_shadow);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        appBarLayout = rootView.findViewById(R.id.layout_top);
        toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar. Show/hide animation is turned off, a
        // restricted API and the reason for the lint suppression, so setCurrentPosition toggles it
        // at once.
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setShowHideAnimationEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle("");
            }
        }
        mainLayout = rootView.findViewById(R.id.gallery_main_layout);
        messages = NotificationHelper.getInstance().getStorageService().getMediaMessages(conversationId, false);
        // Each message with a non-empty id list has every referenced message loaded and appended
        // after all top-level messages. Ids that load nothing are skipped, and the grouping
        // messages themselves stay in the list.
        List<ZangiMessage> mcList = new ArrayList<>();
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMessagesIdsList() != null && !messages.get(i).getMessagesIdsList().isEmpty()) {
                    for (int j = 0; j < messages.get(i).getMessagesIdsList().size(); j++) {
                        ZangiMessage mc = NotificationHelper.getInstance().getStorageService().getMessageById(messages.get(i).getMessagesIdsList().get(j));
                        if (mc != null) {
                            mcList.add(mc);
                        }
                    }
                }
            }
        }
        // mcList can only be non-empty when messages is non-null, so addAll cannot hit a null
        // list.
        if (!mcList.isEmpty()) {
            messages.addAll(mcList);
        }
        // Index of the first message whose msg id equals initialMsgId. It stays 0 when there is no
        // match.
        int crntPos = 0;
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMsgId().equals(initialMsgId)) {
                    crntPos = i;
                    break;
                }
            }
        }
        animatedImage = (RoundImageView) rootView.findViewById(R.id.animate_image);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Needs mainLayout already set, because the bar is added to it.
        initBottomBar(rootView);
        // The adapter drives the action bar and bottom bar itself. The casts expect the host to be
        // an AppCompatActivity.
        adapter = new FullscreenMediaAdapter((AppCompatActivity) getActivity(), messages, viewPager, ((AppCompatActivity) getActivity()).getSupportActionBar(), bottomBar);

        adapter.iconsVisibilityListener = this;
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(true, new GalleryPageTransformer());

        // The pager is still at item 0 here, so the toolbar and the bottom bar update below
        // reflect the first message. The scroll listener refreshes them after paging.
        ZangiMessage msg = adapter.getMessageAt(viewPager.getCurrentItem());
        updateToolbar(rootView, msg);
        // ViewPager raises any limit below 1 to 1, so neighbouring pages are still kept.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setDrawingCacheEnabled(false);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll callback, including partial drags. The bars therefore
                // follow the current item, and the adapter is told the scrolled position.
                ZangiMessage msg1 = adapter.getMessageAt(viewPager.getCurrentItem());
                updateToolbar(rootView, msg1);
                updateBottomBar(msg1);
                adapter.onPageSelected(position);
            }

            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });


        viewPager.setCurrentItem(crntPos);

        ImageLoader imageLoader = new ImageLoader(getActivity(), false, true) {
            @Override
            protected Bitmap decodeImage(Object data) {
                Bitmap ret = null;
                try {
                    ZangiMessage messageObj = (ZangiMessage) data;
                    String imagePath = "";
                    switch (messageObj.getMessageType()) {
                        case thumb_image:
                        case thumb_video:
                            Logger.info(TAG, "is thumb");
                            imagePath = messageObj.getThumbPath();
                            break;
                        case image:
                        case video:
                            Logger.info(TAG, "is file");
                            if (!messageObj.isInSendingProcess()) {
                                imagePath = messageObj.getFilePath();
                                File file = new File(imagePath);

                                if (!file.exists()) {
                                    imagePath = messageObj.getThumbPath();
                                }
                                break;
                            }
                            imagePath = messageObj.getThumbPath();
                            break;
                    }

                    Logger.info("====p ", "path: " + imagePath);
                    ret = FileUtils.decodeBitmap(imagePath, 0);
                } catch (Exception ex) {
                    Logger.errorWithThrowable(TAG, ex.getMessage(), ex);
                }
                return ret;
            }
        };

        // shareImage is looked up in updateToolbar, so it stays null when there was no message to
        // show.
        if (shareImage != null) {
            shareImage.setOnClickListener(this);
        }
        adapter.setImageLoader(imageLoader);
        updateBottomBar(msg);
        return rootView;
    }

    /**
     * Name resolution order: channel name for channels, then contact name if a contact matches.
     * Otherwise it is the identity email for the user's own account, then the profile display
     * name, trimmed. With no profile or a blank name, it falls back to a non-empty conversation
     * name, else "+" and the account, so account "123" with neither gives "+123".
     */
    private void updateToolbar(View rootView, ZangiMessage msg) {
        if (msg == null) {
            return;
        }
        TextView tvName = (TextView) rootView.findViewById(R.id.tv_name_toolbar);
        TextView tvDate = (TextView) rootView.findViewById(R.id.tv_date_toolbar);
        shareImage = (ImageView) rootView.findViewById(R.id.img_share);
        String name = null;
        String account = msg.getFrom();
        ContactsManagerHelper mContactsManager = ContactsManagerHelper.INSTANCE;
        Contact contact = mContactsManager.findContactByAnyNumber(account);
        // This lookup also sets the channel flags that updateBottomBar and setIconsVisibility
        // read.
        Conversation channel = ConversationsCache.INSTANCE.getConversationByJid(conversationId);

        if (channel != null && channel.isChannel()) {
            name = channel.getName();
            isPaidChannel = channel.getZangiGroup().getChannel().getChannelAccessType() == ChannelAccessType.PAID;
            isSensitiveChannel = channel.isSensitiveChannel();
        } else if (contact == null) {
            Profile user = ProfileService.getInstance().getProfile(account);
            if (user == null) {
                user = ProfileService.getInstance().findProfile(account);
            }
            if (account != null && account.equals(UserAccount.INSTANCE.getUsername())) {
                name = UserAccount.INSTANCE.getIdentityEmail();
            } else if (user == null) {
                name = channel != null && !channel.getName().isEmpty() ? channel.getName() : "+" + account;
            } else {
                name = user.getDisplayName();
                if (name.isEmpty()) {
                    name = channel != null && !channel.getName().isEmpty() ? channel.getName() : "+" + account;
                }
                name = name.trim();
            }
        } else {
            name = contact.getName();
        }
        // The date text uses the app's date pattern applied to the message time in milliseconds.
        Long time = msg.getTime();
        String dateText = new SimpleDateFormat(FastDateUtils.INSTANCE.getDatePattern()).format(new Date(time));
        tvDate.setText(dateText);
        tvName.setText(name);
    }

    private void updateBottomBar(ZangiMessage message) {
        if (message == null) {
            return;
        }
        // Fragment.getResources throws once the fragment is detached, and it is called below, so
        // unattached calls stop here.
        if (!isAdded()){
            return;
        }

        Context c;
        if (this.getContext() != null) {
            c = getContext();
        } else {
            c = MainApplication.Companion.getMainContext();
        }
        Giphy g = NotificationHelper.getInstance().getStorageService().getGiphyByUrl(message.getFileRemotePath());
        // First branch: low-data transfer failure or a running download shows only the delete
        // icon.
        if (message.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage || !showActions) {
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.showLeftItem();
            bottomBar.hideTitle();
        } else if (g != null || !(message.isGif() || isInAppDir(message))) {
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.setTitle(c.getResources().getString(R.string.saved));
            bottomBar.showLeftItem();
            if (!isPaidChannel) bottomBar.showTitle();
            else bottomBar.hideTitle();
            bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white_trans_40));
        } else {
            bottomBar.setTitle(c.getResources().getString(R.string.save));
            bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white));
            if (!isPaidChannel) bottomBar.showTitle();
            else bottomBar.hideTitle();
            if (message.isValidGif()) {
                bottomBar.hideLeftItem();
            } else {
                bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
                bottomBar.showLeftItem();
            }
        }

        // Channel flags are applied last so they override whatever the branches above showed.
        if (isPaidChannel) {
            bottomBar.hideRightItem();
            bottomBar.hideTitle();
        }

        if (isSensitiveChannel) {
            bottomBar.hideRightItem();
        }
    }

    /**
     * Builds a 48 dp bar pinned to the bottom of mainLayout. It is rebuilt with each view, and the
     * forward icon is set only when isSensitiveChannel is false at that moment.
     */
    private void initBottomBar(View rootView) {
        bottomBar = new BottomBar(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPxInt(48));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(params);
        if (!isSensitiveChannel) bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
        bottomBar.setDelegate(this);
        mainLayout.addView(bottomBar);
    }

    /**
     * True when the transfer failed or the file is valid, and the path contains the app directory
     * as a substring.
     */
    private boolean isInAppDir(ZangiMessage msg) {
        return (msg.isMessageTransferStatusFaild() || msg.isValidFile()) && msg.getFilePath() != null && msg.getFilePath().contains(StoragePaths.INSTANCE.getAppDirectory());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Observers are also removed in onPause; removing here covers a view torn down without a
        // pause after subscribing.
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    @Override
    public void onLeftItemClick() {
        // A null result aborts before any state changes.
        GifItem giphy = adapter.buildMediaAnimation();
        if (giphy == null) return;

        ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());
        deletedMsgIds.add(message.getMsgId());
        // Gifs are deleted through the Giphy service, and the bar refreshes at once. Other media
        // are deleted through the open conversation screen's adapter, and the outcome arrives
        // later in onInviteDeleteItem. With no activity reference nothing is deleted.
        if (message.isGif() && giphy != null) {
            Logger.warn("GIPHY ", "ApplicationGalleryBrowser click ->  delete_gif");
            NotificationHelper.getInstance().getGiphyService().deleteGif(giphy);
            updateBottomBar(message);
        } else {
            if (ZangiConversationManager.INSTANCE.getActivityRef() != null) {
                pendingMessage = message;
                ((SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get()).getAdapter().deleteMessage(message, true);
                ZangiConversationManager.INSTANCE.setSearchActive(true);
            }
        }
    }

    /**
     * Removes the pending message's holder and list entry only when the broadcast reports a
     * deletion. If no holders remain, the browser closes with a back press; otherwise the pager
     * refreshes.
     */
    private Unit onInviteDeleteItem(Object data) {
        Intent intent = (Intent) data;
        boolean isDeleted = intent.getBooleanExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", false);
        if (isDeleted && pendingMessage != null) {
            adapter.getHolders().remove(pendingMessage.getMsgId());
            adapter.getMessages().remove(pendingMessage);
            if (adapter.getHolders().size() == 0) {
                getActivity().onBackPressed();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onPause() {
        // Receiver and observers are dropped while paused. stopVideoPlayback reports whether a
        // video was playing so onResume can restore it.
        getActivity().unregisterReceiver(updateReceiver);
        restoreNeeded = adapter.stopVideoPlayback();
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            menu.clear();
        }
        // Inflates the gallery menu and hides its share and forward items. Those actions come from
        // the share icon and the bottom bar.
        getActivity().getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        menu.findItem(R.id.share_dutton).setVisible(false);
        menu.findItem(R.id.forward_button).setVisible(false);
    }

    /**
     * Compression progress goes to the same adapter progress display as uploads. A missing value
     * reads as 0.
     */
    private Unit handleCompressProgress(Object data) {
        Intent intent = (Intent) data;
        String msgId = intent.getStringExtra("msgId");
        long progress = intent.getLongExtra("progress", 0);
        adapter.setMediaProgress(msgId, progress);
        return Unit.INSTANCE;
    }

    /**
     * Registers the message-replace receiver and event observers only while attached. It marks the
     * delegate as not browsing, resumes video paused in onPause, and clears focus from the
     * conversation input.
     */
    @Override
    public void onResume() {
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalrebex.elloapp.XMPP_MESSAGES_REPLACE");
            getActivity().registerReceiver(updateReceiver, filter);
            subscribeEvents();
        }
        if (delegate != null) {
            delegate.setBrowsing(false);
        }
        if (restoreNeeded) {
            restoreNeeded = false;
            adapter.resumeVideo();
        }
        if (ZangiConversationManager.INSTANCE.getConversationScreenRef() != null) {
            ((SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get()).clearMessageInputFocus();
        }

        // Re-enables the forward item that forwardMessage disabled before opening the forward
        // screen.
        bottomBar.getRightItem().setClickable(true);
        super.onResume();
    }

    /**
     * Forwards the message on the current page.
     */
    @Override
    public void onRightItemClick() {
        Logger.warn("GIPHY ", "ApplicationGalleryBrowser click ->  save gif");
        ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());

        forwardMessage(message);

    }

    public void forwardMessage(ZangiMessage message) {
        // Blocks repeated taps while the forward screen opens. onResume makes the item clickable
        // again.
        bottomBar.getRightItem().setClickable(false);
        Intent intent = new Intent();
        intent.putExtra(AppConstants.forwardMessageObjectKey, message);
        // The title is passed as a string resource id, not resolved text.
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);

        NotificationHelper.getInstance().getStorage().openActivityAnimated(MessageForwardFragment.class, intent, null, false);
    }


    /**
     * Gifs are saved through the Giphy service, aborting when no animation item is built. Other
     * media are copied to the gallery. The bar then refreshes so the title can switch to "saved".
     */
    @Override
    public void onTitleClick() {
        ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());

        if (message.isGif()) {
            GifItem giphy = adapter.buildMediaAnimation();
            if (giphy == null) return;
            NotificationHelper.getInstance().getGiphyService().saveGif(giphy);
        } else {
            FileUtils.saveToGallery(message);
        }
        updateBottomBar(message);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads "msgId", falling back to "msgId2" when the first extra is absent.
            String replaceMsgIds = "msgId";
            if (intent.getStringExtra(replaceMsgIds) == null) {
                replaceMsgIds = "msgId2";
            }
            String msgId = intent.getStringExtra(replaceMsgIds);
            Logger.info(TAG, "update received");
            if (msgId != null) {

                // Loads the replacement message from storage. Every list entry whose msg id equals
                // its rel or its own msg id is overwritten; set keeps the list size, so the
                // for-each loop keeps going.
                ZangiMessage mc = NotificationHelper.getInstance().getStorageService().getMessageByMsgId(msgId);
                String rel = mc.getRel();
                for (ZangiMessage m : messages) {
                    if (m.getMsgId().equals(rel) || m.getMsgId().equals(mc.getMsgId())) {
                        messages.set(messages.indexOf(m), mc);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };


    /**
     * Unwraps the NotificationCenter payload for handleTransferIdUpdate.
     */
    private Unit handleCreateTransferId(Object data) {
        handleTransferIdUpdate((Intent) data);
        return Unit.INSTANCE;
    }

    private Unit handleSaveFile(Object data) {
        if (data != null) {
            ZangiMessage msg = (ZangiMessage) data;
            // Compares by reference, so only an event carrying the very object the adapter holds
            // refreshes the bar.
            if (msg == adapter.getMessageAt(viewPager.getCurrentItem())) {
                updateBottomBar(msg);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Same removal as onInviteDeleteItem, but with no success flag or pending message: the payload
     * message itself is removed, and the browser closes when no holders remain.
     */
    private Unit handleFileDeleted(Object data) {
        if (data != null) {
            ZangiMessage msg = (ZangiMessage) data;
            adapter.getHolders().remove(msg.getMsgId());
            adapter.getMessages().remove(msg);
            if (adapter.getHolders().size() == 0) {
                getActivity().onBackPressed();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * A missing progress extra reads as 0.
     */
    private Unit handleUploadProgress(Object data) {
        Intent intent = (Intent) data;
        String msgId = intent.getStringExtra("msgId");
        long progress = intent.getLongExtra("progress", 0);
        adapter.setMediaProgress(msgId, progress);
        return Unit.INSTANCE;
    }

    /**
     * Ends the adapter's progress display for the message.
     */
    private Unit handleUploadCompleted(Object data) {
        Intent intent = (Intent) data;
        String msgId = intent.getStringExtra("msgId");
        adapter.finishMediaProgress(msgId);
        return Unit.INSTANCE;
    }

    /**
     * Acts only when the event's msg id matches the current page. Actions stay suppressed until
     * the download completes.
     */
    private Unit handleDownloadProgress(Object data) {
        if (data != null) {
            ZangiMessage msg = (ZangiMessage) data;
            if (msg.getMsgId().equals(adapter.getMessageAt(viewPager.getCurrentItem()).getMsgId())) {
                showActions = false;
                updateBottomBar(msg);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Restores actions for the current page when its download completes.
     */
    private Unit handleDownloadComplete(Object data) {
        if (data != null) {
            ZangiMessage msg = (ZangiMessage) data;
            if (msg.getMsgId().equals(adapter.getMessageAt(viewPager.getCurrentItem()).getMsgId())) {
                showActions = true;
                updateBottomBar(msg);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Marks the message's media as failed in the adapter.
     */
    private Unit handleUploadFailed(Object data) {
        Intent intent = (Intent) data;
        String msgId = intent.getStringExtra("msgId");
        adapter.failedMedia(msgId);
        return Unit.INSTANCE;
    }


    /**
     * Called from each onResume. onPause and onDestroyView remove the observers registered under
     * this fragment.
     */
    private void subscribeEvents() {
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, this::onInviteDeleteItem);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CREATE_TRANSFER_ID, this::handleCreateTransferId);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.SAVE_FILE, this::handleSaveFile);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.FILE_DELETED, this::handleFileDeleted);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.MEDIA_FILE_UPLOADING_PROGRESS, this::handleUploadProgress);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.MEDIA_FILE_UPLOADING_COMPLETED, this::handleUploadCompleted);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.FILE_DOWNLOADED_INPROGRESS, this::handleDownloadProgress);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.FILE_DOWNLOAD_COMPLETE, this::handleDownloadComplete);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.MEDIA_FILE_UPLOADING_FAILD, this::handleUploadFailed);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.MEDIA_FILE_COMPRESS, this::handleCompressProgress);



    }

    /**
     * A missing transfer id reads as 0, and only positive ids are bound to the adapter.
     */
    private void handleTransferIdUpdate(Intent intent) {
        String msgId = intent.getStringExtra("msgId");
        int trId = intent.getIntExtra("trId", 0);
        if (trId > 0) {
            adapter.bindTransferProgress(msgId, trId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Hides the bars and the pager so only the animated image shows while the entry zoom runs.
        // INVISIBLE keeps the pager laid out.
        actionBar.hide();
        bottomBar.setVisibility(View.GONE);
        viewPager.setVisibility(View.INVISIBLE);
        // Posted so the animation starts after view creation returns.
        view.post(() -> loadMessages());
        adapter.setTouchListener(new MediaTouchListener(this));
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Applies the visibility to the pager; the bars are handled by setCurrentPosition.
     */
    @Override
    public void setToolbarVisibility(int visibility) {
        if (viewPager != null) {
            viewPager.setVisibility(visibility);
        }
    }

    /**
     * Returns the bottom bar's current alpha.
     */
    @Override
    public float getInitialScale() {
        return bottomBar.getAlpha();
    }

    @Override
    public void setIconsVisibility(boolean setVisible) {
        // Resource 0 clears the forward icon. Sensitive channels always end without it, whatever
        // setVisible asks.
        if (bottomBar != null) {
            if (!setVisible) {
                bottomBar.setRightImageResource(0);
            } else {
                bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
            }
            if (isSensitiveChannel) bottomBar.setRightImageResource(0);
        }
        if (shareImage != null) {
            // Paid or sensitive channels always hide the share icon; otherwise it follows
            // setVisible.
            if (isPaidChannel || isSensitiveChannel) {
                shareImage.setVisibility(View.GONE);
            } else {
                if (!setVisible) {
                    shareImage.setVisibility(View.GONE);
                } else {
                    shareImage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public Bitmap getThumbnailBitmap() {
        // Thumbnail of the current page's message, or null when there is none.
        ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());

        if (message != null) {
            return message.getThumbnail(getContext());
        }
        return null;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Consumes no keys, so every key event passes on to other handlers.
        return false;
    }

    /**
     * Implemented by the screen that opens the browser. setBrowsing gets true when closing and
     * false on resume. getTransition receives the parent id (or the message's own id) plus the
     * message id and returns the view to animate from.
     */
    public interface BrowserDelegate {
        void setBrowsing(boolean visible);

        ImageAnimatorView getTransition(Long parentId, Long id);
    }
}
