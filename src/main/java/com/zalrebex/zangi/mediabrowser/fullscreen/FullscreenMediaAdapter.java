/*
 * Builds ViewPager pages for a list of image and video messages, one page per message, and keeps a
 * holder of each built page's views in a map keyed by message id. instantiateItem inflates the
 * layout and chooses between the full file, the thumbnail and the not-found view. While a send or
 * download runs, it registers a MediaProgressListener with the transfer manager; that listener and
 * the public progress methods find holders by id to redraw the progress bar, retry row or play
 * button. The owner must forward page changes to onPageSelected, which sets the title and pauses
 * videos. The touch listener and image loader must be set before pages are built.
 */
package com.zalrebex.zangi.mediabrowser.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.animation.AnimationConfig;
import com.zalrebex.zangi.core.giphy.GifItem;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.mediabrowser.BottomBar;
import com.zalrebex.zangi.mediabrowser.MediaTouchListener;
import com.zalrebex.zangi.screens.sms.TouchImageView;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.UiHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entries in holders stay after destroyItem removes a page's view; a rebuilt page replaces its
 * entry under the same message id.
 */
public class FullscreenMediaAdapter extends PagerAdapter {
    private AppCompatActivity activity;
    private List<ZangiMessage> messages;
    private ViewPager viewPager;
    /**
     * Written only in instantiateItem and read by the page-control, progress and playback methods;
     * a later build for the same id replaces the earlier holder.
     */
    private Map<String, MediaItemHolder> holders = new HashMap<>();
    private LayoutInflater inflater;
    private BottomBar bottomBar;

    /**
     * Reassigned whenever a video page is built, including off-screen neighbours, and whenever a
     * video page is selected or resumed.
     */
    private VideoItemHolder videoHolder;
    /**
     * Set only when an image page is selected in updateControlsForPage; instantiateItem builds
     * image pages with a local variable of the same name, so building them never touches this
     * field.
     */
    private ImageItemHolder imageHolder;

    /**
     * Replaced by a new controller each time a video page is built, so the controller from the
     * latest build is the one attached on autoplay and in playVideo, and the one checked in
     * updateControlsForPage. It is non-null whenever updateControlsForPage reaches it, because a
     * video holder exists only after a video page was built.
     */
    private MediaController mediaController;
    /**
     * Starts true and turns false once a video starts by itself or any image page is built, so no
     * later video page starts on its own. For example, if the pager builds image page 0 before
     * video page 1, neither page plays by itself.
     */
    private boolean autoPlayPending = true;
    /**
     * Told whether the owner's icons should show; it gets false when the selected page shows its
     * not-found or invalid-file view.
     */
    public IconsVisibilityListener iconsVisibilityListener = null;

    private ImageLoader imageLoader;

    // Message ids of videos the player reported as not playable
    private HashMap<String, Boolean> fileValidity;
    private androidx.appcompat.app.ActionBar actionBar;
    private MediaTouchListener touchListener;

    public interface IconsVisibilityListener {
        public void setIconsVisibility(boolean visible);
    }

    /**
     * Keeps the given list by reference, so getCount and getMessageAt follow later changes to it;
     * the touch listener and image loader come through setters instead.
     */
    public FullscreenMediaAdapter(AppCompatActivity activity, List<ZangiMessage> messages,
                                  ViewPager viewPager, androidx.appcompat.app.ActionBar actionBar, BottomBar bottomBar) {
        this.activity = activity;
        this.messages = messages;
        this.viewPager = viewPager;
        this.actionBar = actionBar;
        this.bottomBar = bottomBar;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each call builds a new MediaProgressListener bound to one message and one holder; on every
     * UI-thread callback it checks that the holder still shows that message before changing views.
     */
    private static SendCallback  createProgressListener(final ZangiMessage message, final MediaItemHolder holder, final FullscreenMediaAdapter adapter, final Activity activity) {
        return new MediaProgressListener(activity, message, holder, adapter);
    }

    /**
     * Reads the pager's current item, so it must run after the pager has changed page. It first
     * pauses any other playing video and detaches its controller. It then pauses the current video
     * too, so a newly selected video never keeps playing. Last, it sets icon visibility from the
     * not-found container or from the recorded invalid ids.
     */
    private void updateControlsForPage() {
        ZangiMessage currentMessage = getMessageAt(viewPager.getCurrentItem());
        MediaItemHolder holder = holders.get(currentMessage.getMsgId());
        // Pausing every other playing video first means that after a swipe only the selected
        // page's video can play; each paused one gets its play button back.
        for (MediaItemHolder other : holders.values()) {
            if (other != holder && other instanceof VideoItemHolder && ((VideoItemHolder) other).videoView.isPlaying()) {
                ((VideoItemHolder) other).videoView.pause();
                ((VideoItemHolder) other).playButton.setVisibility(View.VISIBLE);
                ((VideoItemHolder) other).videoView.setMediaController(null);
            }
        }
        // The holder is null when no page has been built for the current id; then only the pausing
        // loop above has run.
        if (holder != null) {
            if(holder instanceof VideoItemHolder) {
                 videoHolder  = (VideoItemHolder) holder;
                 // There are two pause paths. With the controller showing, it is hidden and the
                 // video paused if canPause allows it. With the controller hidden, the video is
                 // paused only if it is playing. Either way the play button comes back and the
                 // controller is detached, so playback restarts through the play button.
                 if(mediaController.isShowing()) {
                    mediaController.hide();
                     if(videoHolder != null) {
                         if (videoHolder.videoView.canPause()) {
                             videoHolder.videoView.pause();
                             videoHolder.playButton.setVisibility(View.VISIBLE);
                             videoHolder.videoView.setMediaController(null);
                         }
                     }
                } else {
                    if(videoHolder.videoView.isPlaying()) {
                        videoHolder.videoView.pause();
                        videoHolder.playButton.setVisibility(View.VISIBLE);
                        videoHolder.videoView.setMediaController(null);
                    }
                }
                 if (videoHolder.fileNotFoundContainer != null) {
                     if (iconsVisibilityListener != null) {
                         // With no recorded invalid ids, the icons follow the not-found container.
                         // Otherwise a page marked invalid gets the invalid-file texts again,
                         // because a page rebuilt after onVideoError starts from the regular view.
                         // Once the map has any entry, a page whose id is not in it leaves the
                         // icon visibility as it was.
                         if(fileValidity == null || fileValidity.isEmpty()) {
                             if (videoHolder.fileNotFoundContainer.getVisibility() == View.VISIBLE) {
                                 iconsVisibilityListener.setIconsVisibility(false);
                             } else {
                                 iconsVisibilityListener.setIconsVisibility(true);
                             }
                         } else if (fileValidity.get(currentMessage.getMsgId()) != null && !fileValidity.get(currentMessage.getMsgId())) {
                             videoHolder.fileExistContainer.setVisibility(View.GONE);
                             videoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                             videoHolder.fileNotFoundText.setText(R.string.croped_file);
                             videoHolder.fileNotFoundDescription.setText(R.string.croped_file_is_not_valid);
                             iconsVisibilityListener.setIconsVisibility(false);
                         }
                     }
                 }
            } else if(holder instanceof ImageItemHolder) {
                 imageHolder  = (ImageItemHolder) holder;
                 // For images only the not-found container decides: icons are hidden while it is
                 // visible and shown otherwise.
                 if (imageHolder.fileNotFoundContainer != null) {
                     if (iconsVisibilityListener != null) {
                         if (imageHolder.fileNotFoundContainer.getVisibility() == View.VISIBLE) {
                             iconsVisibilityListener.setIconsVisibility(false);
                         } else {
                             iconsVisibilityListener.setIconsVisibility(true);
                         }
                     }
                 }
            }
        }
    }

    @Override
    public int getCount() {
        if (messages == null) {
            return 0;
        }
        return messages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    /**
     * Builds one page and returns its root view as the page key. The pager also calls this for
     * off-screen neighbours, so position may differ from the current item. The thumb and full
     * types of each kind share a branch. Message types other than image and video inflate nothing,
     * so null is returned and nothing is added to the pager.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ZangiMessage message = messages.get(position);

        View viewLayout = null;
        RelativeLayout viewPagerRoot;
        switch (message.getMessageType()) {
            case thumb_image:
            case image:
                viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
                viewPagerRoot = (RelativeLayout) viewLayout.findViewById(R.id.view_pager_root);
                // This local holder hides the field of the same name.
                ImageItemHolder imageHolder = new ImageItemHolder(viewLayout, message.getMsgId());
                // Building any image page turns off autostart for every video page built
                // afterwards.
                autoPlayPending = false;
                // The full image is shown only if the local file exists and the transfer has not
                // failed. Otherwise the message's thumbnail is shown, and without one the
                // not-found view.
                if (new File(message.getFilePath()).exists() && !message.isMessageTransferStatusFaild()) {
                    imageHolder.fileExistContainer.setVisibility(View.VISIBLE);
                    imageHolder.fileNotFoundContainer.setVisibility(View.GONE);
                    // Valid GIFs load through Glide into the plain ImageView, from the URL built
                    // from the remote path. Other images go to the zoomable TouchImageView through
                    // the image loader, which is passed the deletet_file drawable.
                    if (message.isValidGif()) {
                        imageHolder.imageView.setVisibility(View.VISIBLE);
                        imageHolder.touchImageView.setVisibility(View.GONE);
                        RequestBuilder<GifDrawable> requestBuilder;
                        requestBuilder = Glide.with(MainApplication.Companion.getMainContext())
                                .asGif();
                        requestBuilder.load(FileUtils.getFileUrl(message.getFileRemotePath()));
                        requestBuilder.into(imageHolder.imageView);
                    } else {
                        imageHolder.imageView.setVisibility(View.GONE);
                        imageHolder.touchImageView.setVisibility(View.VISIBLE);
                        Logger.info("====p " , "adapter load path: " + message);
                        imageLoader.loadImage(message, imageHolder.touchImageView, R.drawable.deletet_file);
                    }
                } else {
                    // A null bitmap from getThumbnail leads to the not-found container instead of
                    // an empty image.
                    Bitmap bitmap = message.getThumbnail(activity);
                    if (bitmap != null) {
                        imageHolder.touchImageView.setImageBitmap(bitmap);
                        imageHolder.fileNotFoundContainer.setVisibility(View.GONE);
                        imageHolder.fileExistContainer.setVisibility(View.VISIBLE);
                    } else {
                        imageHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                        imageHolder.fileExistContainer.setVisibility(View.GONE);
                    }
                }
                // A low-data failure is checked before the general failed status, so it gets its
                // own retry text. A progress listener is attached only when neither failure
                // applies, the message has a positive transfer id and its status is sending or
                // downloading; for example, a downloading message with transfer id 0 gets no
                // listener.
                if (message.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage) {
                    imageHolder.showLowDataFailed();
                } else if (message.isMessageTransferStatusFaild()) {
                    imageHolder.showFailedState(message.isIncoming());
                } else {
                    if (message.getFileTransferId() > 0 && (message.getTransferStatus() == MessageTransferStatus.transferSending ||
                            message.getTransferStatus() == MessageTransferStatus.transferDownloading)) {
                        NotificationHelper.getInstance().getTransferManager().setMessageCallback(message, createProgressListener(message, imageHolder, this, activity));
                    }
                    // The retry row is hidden on every page whose transfer did not fail, whether
                    // or not a transfer is running.
                    imageHolder.setInfoVisible(false);
                }
                // Both listeners are wired in every state. The info tap retries the transfer; the
                // cancel tap acts only if the messaging service reports the message as sent.
                imageHolder.setInfoClickListener(message);
                imageHolder.setCancelClickListener(message);
                imageHolder.touchImageView.setOnTouchListener(touchListener);
                // A tap on either image view shows or hides the action bar and the bottom bar
                // together, the same as the page root's handler below.
                imageHolder.touchImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (FullscreenMediaAdapter.this.actionBar.isShowing()) {
                            FullscreenMediaAdapter.this.actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            FullscreenMediaAdapter.this.actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                imageHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (FullscreenMediaAdapter.this.actionBar.isShowing()) {
                            FullscreenMediaAdapter.this.actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            FullscreenMediaAdapter.this.actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // Registering the holder by id lets progress callbacks and page selection find it;
                // the tag lets bindTransferProgress find the view with findViewWithTag.
                holders.put(message.getMsgId(), imageHolder);
                viewLayout.setTag(message.getMsgId());
                break;
            case thumb_video:
            case video:
                viewLayout = inflater.inflate(R.layout.layout_fullscreen_video, container, false);
                viewPagerRoot = (RelativeLayout) viewLayout.findViewById(R.id.view_pager_root);
                videoHolder = new VideoItemHolder(viewLayout, message.getMsgId());
                // Each built video page gets a fresh controller in the shared field, raised by 15
                // dp of bottom padding converted through UiHelper.dpToPx.
                mediaController = new MediaController(activity);
                mediaController.setPadding(0, 0, 0, UiHelper.dpToPx(15));
                videoHolder.fileExistContainer.setVisibility(View.VISIBLE);
                // The thumbnail becomes the video view's background; setThumbnail also hides the
                // play button until a later branch shows it.
                videoHolder.setThumbnail(message.getThumbPath());
                // States are checked in order: low-data failure, general failure, then
                // thumbnail-only or pending messages, which wait for a transfer. Only the last
                // branch plays a local file.
                if (message.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage) {
                    videoHolder.showLowDataFailed();
                } else if (message.isMessageTransferStatusFaild()) {
                    videoHolder.showFailedState(message.isIncoming());
                } else if (message.isThumbnailMessage() || message.getStatus() == MessageStatus.pending) {
                    if (message.getFileTransferId() > 0 && (message.getTransferStatus() == MessageTransferStatus.transferSending ||
                            message.getTransferStatus() == MessageTransferStatus.transferDownloading)) {
                        NotificationHelper.getInstance().getTransferManager().setMessageCallback(message, createProgressListener(message, videoHolder, this, activity));
                    }
                    videoHolder.setInfoVisible(false);
                } else {
                    // Without the local file, the page shows the file-not-found texts and gets no
                    // play, error or completion listener.
                    if (new File(message.getFilePath()).exists()) {
                        videoHolder.videoView.setVisibility(View.VISIBLE);
                        videoHolder.fileExistContainer.setVisibility(View.VISIBLE);
                        videoHolder.fileNotFoundContainer.setVisibility(View.GONE);
                        // Only the first video shown on the current page starts playing by itself
                        if (videoHolder.videoView.isPlaying() || !autoPlayPending || (position != viewPager.getCurrentItem())) {
                            // Pages that do not start by themselves keep the thumbnail background
                            // and show the play button with no controller attached.
                            videoHolder.videoView.setMediaController(null);
                            videoHolder.playButton.setVisibility(View.VISIBLE);
                        } else {
                            // Starting by itself clears the thumbnail background so frames are
                            // visible, attaches this page's controller and then turns off
                            // autostart for all later builds.
                            videoHolder.setThumbnail(null);
                            videoHolder.videoView.setMediaController(mediaController);
                            videoHolder.videoView.start();
                            autoPlayPending = false;
                        }
                        videoHolder.setInfoVisible(false);
                        videoHolder.videoView.setVideoPath(message.getFilePath());
                        // Player errors go to onVideoError, which marks the id invalid and
                        // switches this id's holder to the invalid-file view.
                        videoHolder.videoView.setOnErrorListener((mp, what, extra) -> onVideoError(message, mp, what, extra));
                        videoHolder.setPlayClickListener(message);
                        videoHolder.setCompletionListener(message);
                    } else {
                        videoHolder.fileExistContainer.setVisibility(View.GONE);
                        videoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                        videoHolder.fileNotFoundText.setText(R.string.file_not_found);
                        videoHolder.fileNotFoundDescription.setText(R.string.file_not_found_desc);
                    }
                }
                videoHolder.setInfoClickListener(message);
                videoHolder.setCancelClickListener(message);
                videoHolder.videoView.setOnTouchListener(touchListener);
                // A tap on the video only hides the bars and never shows them, unlike image pages
                // and the page root.
                videoHolder.videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (FullscreenMediaAdapter.this.actionBar.isShowing()) {
                            FullscreenMediaAdapter.this.actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        }
                    }
                });
                // Replaces any earlier holder for the same id, for example when
                // notifyDataSetChanged makes the pager rebuild the page.
                holders.put(message.getMsgId(), videoHolder);
                viewLayout.setTag(message.getMsgId());
                break;
            default:
                break;
        }

        // Called for every built page, but updateActionBarTitle returns early unless this position
        // is the current item, so off-screen neighbours leave the title alone.
        updateActionBarTitle(message, position);
        // The root also gets the shared touch listener and a show-or-hide tap handler, so empty
        // space around the media toggles the bars as well.
        if (viewLayout != null) {
            ((ViewPager) container).addView(viewLayout);
            viewLayout.setOnTouchListener(touchListener);
            viewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FullscreenMediaAdapter.this.actionBar.isShowing()) {
                        FullscreenMediaAdapter.this.actionBar.hide();
                        bottomBar.setVisibility(View.GONE);
                    } else {
                        FullscreenMediaAdapter.this.actionBar.show();
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        // The returned view is the key later passed to isViewFromObject and destroyItem; it is
        // null for unsupported types.
        return viewLayout;
    }

    /**
     * Records the id as unplayable so updateControlsForPage shows the invalid-file view again when
     * the page is reselected. The views changed are those of the holder registered for the id.
     */
    private boolean onVideoError(ZangiMessage message, MediaPlayer mp, int what, int extra) {
        if (fileValidity == null) {
            fileValidity = new HashMap<>();
        }
        fileValidity.put(message.getMsgId(), false);
        VideoItemHolder videoHolder = (VideoItemHolder) holders.get(message.getMsgId());
        videoHolder.fileExistContainer.setVisibility(View.GONE);
        videoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
        videoHolder.fileNotFoundText.setText(R.string.croped_file);
        videoHolder.fileNotFoundDescription.setText(R.string.croped_file_is_not_valid);
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and no completion callback follows.
        return true;
    }

    /**
     * Thumb types show the preview title for any incoming message; full image and video types also
     * need the message to be pending. Every other case clears the title. For example, an incoming
     * image with status pending gets photo_prev, while the same message with any other status gets
     * an empty title.
     */
    private void updateActionBarTitle(ZangiMessage message, int position) {
        if (viewPager.getCurrentItem() != position) {
            return;
        }
        switch (message.getMessageType()) {
            case thumb_image:
                if (message != null && message.isIncoming()) {
                    activity.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;
            case image:
                if (message != null && message.isIncoming() && message.getStatus() == MessageStatus.pending) {
                    activity.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;
            case thumb_video:
                if (message != null && message.isIncoming()) {
                    activity.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;
            case video:
                if (message != null && message.isIncoming() && message.getStatus() == MessageStatus.pending) {
                    activity.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;
            default:
                activity.getSupportActionBar().setTitle("");
                break;
        }
    }

    /**
     * Not a PagerAdapter callback; the owner must forward the pager's page selection here. The
     * title uses the given position, and updateControlsForPage reads the pager's current item.
     */
    public void onPageSelected(int position) {
        updateActionBarTitle(getMessageAt(position), position);
        updateControlsForPage();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    // Pages are always rebuilt when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Describes the current page's media as a GifItem built from its remote path, with zero for
     * both float values and the default animation config; returns null when the current position
     * has no message.
     */
    public GifItem buildMediaAnimation() {
        ZangiMessage message = getMessageAt(viewPager.getCurrentItem());
        if (message == null) {
            return null;
        }
        GifItem animationInfo = new GifItem(
                message.getFileRemotePath(),
                Giphy.Companion.gifPath(message.getFileRemotePath()),
                Giphy.Companion.gifThumbPath(message.getFileRemotePath()),
                0.0f,
                0.0f,
                AnimationConfig.Companion.createDefault());
        Logger.info("NEW_ANIM", "prepareMediaAnimation TR");
        return animationInfo;
    }

    /**
     * Any exception from the lookup, such as a position out of range or a null list, is caught and
     * printed, and null is returned instead.
     */
    public ZangiMessage getMessageAt(int position) {
        ZangiMessage message = null;
        try {
            message = messages.get(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * Returns the map the adapter itself uses, so changes made by callers affect the adapter.
     */
    public Map<String, MediaItemHolder> getHolders() {
        return holders;
    }

    public List<ZangiMessage> getMessages() {
        return messages;
    }

    /**
     * Does what FinishMediaRunnable does, but looks the holder up by id and skips the message
     * check; it does nothing if no page has been built for the id. notifyDataSetChanged then makes
     * the pager rebuild its pages from each message's current state.
     */
    public void finishMediaProgress(String mediaId) {
        MediaItemHolder holder = holders.get(mediaId);
        if (holder != null) {
            Logger.info("NEW_ANIM", "finishMediaProgress TR");
            MediaProgressListener.showFinishedProgress(holder, this);
            notifyDataSetChanged();
        }
    }

    /**
     * Reloads the message from storage by id rather than using the list entry, so the retry text
     * follows the stored incoming flag.
     */
    public void failedMedia(String mediaId) {
        MediaItemHolder holder = holders.get(mediaId);
        if (holder != null) {
            Logger.info("NEW_ANIM", "failedMedia TR");
            ZangiMessage msg = ZangiEngine.getInstance().getStorageService().getMessageById(mediaId);
            MediaProgressListener.showTransferFailed(msg, holder);
        }
    }

    /**
     * The value goes straight to updateTransferProgress, which shows any value of 5 or less as 5.
     */
    public void setMediaProgress(String msgId, long progress) {
        MediaItemHolder holder = holders.get(msgId);
        if (holder != null) {
            Logger.info("NEW_ANIM", "setMediaProgress TR");
            MediaProgressListener.updateTransferProgress(holder, progress);
        }
    }


    /**
     * Starts the current page's video, if the current page is a video one.
     */
    public void resumeVideo() {
        ZangiMessage currentMessage = getMessageAt(viewPager.getCurrentItem());
        MediaItemHolder holder = currentMessage != null ? holders.get(currentMessage.getMsgId()) : null;
        if (holder instanceof VideoItemHolder) {
            videoHolder = (VideoItemHolder) holder;
            // Starts without attaching the controller or clearing the thumbnail background, unlike
            // playVideo.
            videoHolder.videoView.start();
            videoHolder.playButton.setVisibility(View.GONE);
        }
    }

    /**
     * Must be set before pages are built; instantiateItem attaches it to each page's root and
     * media view once, so a later change reaches only pages built after it.
     */
    public void setTouchListener(MediaTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Needed before any non-GIF image page with a local file is built, because instantiateItem
     * calls the loader without a null check.
     */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Returns true only when the current page's holder is a video one and its video could pause;
     * playback is then stopped.
     */
    public boolean stopVideoPlayback() {
        ZangiMessage currentInstance = getMessageAt(viewPager.getCurrentItem());
        if (currentInstance != null) {
            MediaItemHolder holder = holders.get(currentInstance.getMsgId());
            if (holder instanceof VideoItemHolder) {
                if (((VideoItemHolder) holder).videoView.canPause()) {
                    ((VideoItemHolder) holder).videoView.stopPlayback();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Acts only when msgId is the current page's message and that page's view, found by the tag
     * set in instantiateItem, is in the pager. It builds a new listener and stores it on the
     * holder, records the transfer id on the message and registers the listener. It then shows the
     * bar at its starting value of 5.
     */
    public void bindTransferProgress(String msgId, int fileTransferId) {
        ZangiMessage message = getMessageAt(viewPager.getCurrentItem());
        if (message != null && message.getMsgId().equals(msgId)) {
            View fullscreenView = viewPager.findViewWithTag(msgId);
            if (fullscreenView != null) {
                MediaItemHolder holder = holders.get(msgId);
                holder.transferListener = createProgressListener(message, holder, FullscreenMediaAdapter.this, activity);
                message.setFileTransferId(fileTransferId);
                NotificationHelper.getInstance().getTransferManager().setMessageCallback(message, holder.transferListener);
                MediaProgressListener.showTransferStarted(activity, message, holder);
            }
        }
    }

    /**
     * Views shared by both page kinds: the retry row, the cancel button and the circular progress
     * bar, which MediaProgressListener changes directly. The class is an inner class, so
     * VideoItemHolder can use the adapter's current mediaController.
     */
    public class MediaItemHolder {
        /**
         * The message id this holder was built for. Progress callbacks compare it with their
         * message's id, ignoring case, before changing any view.
         */
        String mediaId = "";
        /**
         * Set only by bindTransferProgress; listeners registered in instantiateItem are not stored
         * here.
         */
        public SendCallback transferListener;

        LinearLayout infoLayout;

        ImageView infoIcon;

        TextView infoText;

        ImageView cancelButton;

        CircularProgressBar progressBar;

        public MediaItemHolder(View view, String msgId) {
            this.infoLayout = (LinearLayout) view.findViewById(R.id.media_info_layout);
            this.infoIcon = (ImageView) view.findViewById(R.id.media_info_icon);
            this.infoText = (TextView) view.findViewById(R.id.media_info_text);
            this.cancelButton = (ImageView) view.findViewById(R.id.media_cancel_button);
            this.progressBar = (CircularProgressBar) view.findViewById(R.id.media_progress_bar);
            this.mediaId = msgId;
        }

        public String getMediaId() {
            return mediaId;
        }

        /**
         * Cancelling marks the transfer failed, saves the message and shows the retry state, but
         * only when the messaging service reports the message as sent; otherwise the tap does
         * nothing.
         */
        public void setCancelClickListener(final ZangiMessage message) {
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ZangiEngine.getInstance().getMessagingService().isMessageSent(message)) {
                        message.setTransferStatus(MessageTransferStatus.transferFailed);
                        ZangiEngine.getInstance().getStorageService().updateMessage(message);
                        MediaProgressListener.showTransferFailed(message, MediaItemHolder.this);
                    }
                }
            });
        }

        /**
         * A retry tap resends incoming messages through resendMessage; outgoing ones go through
         * setMessageText with the message's chat and recipient.
         */
        public void setInfoClickListener(final ZangiMessage message) {
            this.infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.isIncoming()) {
                        ZangiEngine.getInstance().getMessagingService().resendMessage(message);
                    } else {
                        ZangiEngine.getInstance().getMessagingService().setMessageText(message, message.getChat(), message.getTo());
                    }
                }
            });
        }

        /**
         * The direction picks download or upload wording and icon, and the retry row is then made
         * visible.
         */
        public void showFailedState(boolean isIncoming) {
            if (isIncoming) {
                this.infoIcon.setImageResource(R.drawable.download_full_media_button);
                this.infoText.setText(R.string.down_failed_retry);
            } else {
                this.infoIcon.setImageResource(R.drawable.upload_full_media_button);
                this.infoText.setText(R.string.upl_failed_retry);
            }
            setInfoVisible(true);
        }

        /**
         * Reads the current visibility before setting it, so a call asking for the state the row
         * already has changes nothing.
         */
        public void setInfoVisible(boolean isVisible) {
            if (isVisible) {
                if (this.infoLayout.getVisibility() != View.VISIBLE) {
                    this.infoLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (this.infoLayout.getVisibility() != View.GONE) {
                    this.infoLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Low-data failures always use the download icon and the low-data retry text, whatever the
         * message's direction.
         */
        public void showLowDataFailed() {
            this.infoIcon.setImageResource(R.drawable.download_full_media_button);
            this.infoText.setText(R.string.down_lowdata_retry);
            setInfoVisible(true);
        }
    }

    /**
     * Holds both a plain ImageView for GIFs and a zoomable TouchImageView for other images;
     * instantiateItem shows one and hides the other. The two overrides only call the base
     * versions.
     */
    public class ImageItemHolder extends MediaItemHolder {
        ImageView imageView;
        TouchImageView touchImageView;

        private RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;

        public ImageItemHolder(View view, String msgId) {
            super(view, msgId);
            this.imageView = (ImageView) view.findViewById(R.id.imgDisplay);
            this.touchImageView = (TouchImageView) view.findViewById(R.id.imgDisplay_touch);
            this.fileExistContainer = (RelativeLayout) view.findViewById(R.id.file_exist_container);
            this.fileNotFoundContainer = (LinearLayout) view.findViewById(R.id.file_not_found_container);
        }

        @Override
        public void showFailedState(boolean isIncoming) {
            super.showFailedState(isIncoming);
        }

        @Override
        public void showLowDataFailed() {
            super.showLowDataFailed();
        }
    }

    /**
     * Adds the VideoView, its play button and the not-found views; updateControlsForPage and
     * onVideoError also change these from the adapter.
     */
    public class VideoItemHolder extends MediaItemHolder {
        VideoView videoView;

        Button playButton;

        private RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;
        private TextView fileNotFoundText;
        private TextView fileNotFoundDescription;

        public VideoItemHolder(View view, String msgId) {
            super(view, msgId);
            this.videoView = (VideoView) view.findViewById(R.id.video_view_id);
            this.playButton = (Button) view.findViewById(R.id.play_button_video_view);
            this.fileExistContainer = (RelativeLayout) view.findViewById(R.id.file_exist_container);
            this.fileNotFoundContainer = (LinearLayout) view.findViewById(R.id.file_not_found_container);
            this.fileNotFoundText = (TextView) view.findViewById(R.id.tv_file_not_found);
            this.fileNotFoundDescription = (TextView) view.findViewById(R.id.tv_file_not_found_description);
        }

        /**
         * Clears the thumbnail, attaches the adapter's current controller and hides the play
         * button, then starts playback. When the message's file exists, the path set in
         * instantiateItem is used. Otherwise the path is the media dir plus the message id and
         * extension; without an extension it uses .mp4 for video messages and .jpg for others. For
         * example, an id abc with no extension gives the media dir followed by abc.mp4.
         */
        private void playVideo(ZangiMessage message, View view) {
            setThumbnail(null);
            videoView.setMediaController(mediaController);
            playButton.setVisibility(View.GONE);
            String videoPath = message.getFilePath();
            File f = new File(videoPath);
            // Falls back to the copy stored under the message id
            if (!f.exists()) {
                String ext = message.getExt();
                if (TextUtils.isEmpty(ext)) {
                    if (message.isVideoMessage()) {
                        ext = ".mp4";
                    } else {
                        ext = ".jpg";
                    }
                }
                String fileName = message.getMsgId() + ext;
                videoPath = FileUtils.getMediaDir() + fileName;
                videoView.setVideoPath(videoPath);
            }
            videoView.start();
        }

        /**
         * Restores the thumbnail background and detaches the controller. The play button is shown
         * last, because setThumbnail hides it.
         */
        private void onVideoCompleted(ZangiMessage message, MediaPlayer mp) {
            setThumbnail(message.getThumbPath());
            videoView.setMediaController(null);
            playButton.setVisibility(View.VISIBLE);
        }

        /**
         * The play button is hidden before the base class shows the retry row, so a failed page
         * offers only the retry action.
         */
        @Override
        public void showFailedState(boolean isIncoming) {
            playButton.setVisibility(View.GONE);
            super.showFailedState(isIncoming);
        }

        @Override
        public void showLowDataFailed() {
            playButton.setVisibility(View.GONE);
            super.showLowDataFailed();
        }

        public void setPlayClickListener(final ZangiMessage message) {
            playButton.setOnClickListener(view -> playVideo(message, view));
        }

        /**
         * Sets the image at path as the video view's background, or clears the background for
         * null. API levels from JELLY_BEAN up use setBackground and older ones use
         * setBackgroundDrawable. It always hides the play button, so callers that want it shown
         * must show it afterwards. Making the view visible is posted to the view's queue, so it
         * runs after the current UI-thread work.
         */
        public void setThumbnail(String path) {
            playButton.setVisibility(View.GONE);
            if (path != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(new BitmapDrawable(MainApplication.Companion.getMainContext().getResources(), path));
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(path));
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
            }
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    videoView.setVisibility(View.VISIBLE);
                }
            });
        }

        public void setCompletionListener(final ZangiMessage message) {
            videoView.setOnCompletionListener(mp -> onVideoCompleted(message, mp));
        }
    }
}
