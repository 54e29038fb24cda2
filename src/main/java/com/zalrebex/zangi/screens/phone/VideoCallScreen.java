/*
 * Runs the in-call video screen as a fragment. onCreateView binds the layout and attaches the
 * remote renderer and the local camera preview to the current CallSession, and the fragment then
 * reacts to engine UI events, statistics callbacks, audio-route callbacks and a chat broadcast.
 * The layout switches between two modes, tracked by isChatExpanded and the static
 * isVideoCallActive: remote video full screen with a draggable local preview, or a split layout
 * with local and remote video side by side in a band screenWidth wide and screenWidth/2 high,
 * above the chat. Several NamedTimers run work off the UI thread and post it back: a one-second
 * call clock, a 1.5-second answering title, a 12-second auto-hide for controls, a 200 ms keyboard
 * delay and a one-second video-off reset. onPause records in a static map, per session, whether
 * local video was on and then holds video; onResume reads that entry back and restores the audio
 * route.
 */
package com.zalrebex.zangi.screens.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.FileWorker.FileTransferManager;
import com.zalrebex.zangi.core.api.BadgeManager;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.CameraVideoProducer;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.audio.AudioControl;
import com.zalrebex.zangi.core.media.audio.CallAudioCallbacks;
import com.zalrebex.zangi.core.media.audio.MediaStateListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.services.impl.PreferencesService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.extended.SoftKeyboardHandledLinearLayout;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.screens.BaseCallFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.phone.callback.InCallListener;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.screens.phone.callback.VideoCallListener;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.UiHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class VideoCallScreen extends BaseCallFragment implements UiEventListener, VideoCallListener, StatisticListener, AudioControl, CallAudioCallbacks, MediaStateListener {
    private static final String TAG = VideoCallScreen.class.getCanonicalName();
    /**
     * Set to this fragment in onCreateView. onDestroy clears it, and resets isVideoCallActive,
     * only while it still points to this instance, so a newer screen's reference survives an older
     * screen's destruction.
     */
    public static WeakReference<VideoCallScreen> weakInstance;
    /**
     * Set true when the view is created and each time the toolbar home button toggles the chat,
     * and set false in onDetach; this class writes the flag but never reads it.
     */
    public static boolean isVideoScreenVisible = false;
    /**
     * Despite its name, this class sets the flag true while the split chat layout is shown, from
     * the moment its chat opens. It sets the flag false when the remote video returns to full
     * screen, even if the call's chat is reopened then, and when the screen is detached or destroyed.
     */
    public static boolean isVideoCallActive = false;
    /**
     * Local camera preview view: handed to the session as its preview, sized and transformed by
     * applyPreviewLayout (full-screen mode) and applyScaledLayout (split mode), and removed from
     * or re-added to localVideoLayout by updateVideoUi.
     */
    private MyProxyVideoProducerPreview localVideoProducer;
    private RelativeLayout localVideoLayout;
    private RelativeLayout bluetoothLayout;
    private RelativeLayout headsetLayout;
    private RelativeLayout speakerLayout;
    private ImageView speakerImage;
    private ImageView headsetImage;
    private ImageView bluetoothImage;
    private ImageView selectedAudioImage;
    /**
     * Far-end video renderer, registered with the session in attachVideoRenderer; its background
     * is painted black while remote video is off in split mode and cleared when a "1" video state
     * arrives.
     */
    private NativeGL20RendererYUV remoteVideoRenderer;
    private RelativeLayout slidingLayout;
    private TextView timerTextView;
    /**
     * Milliseconds since the session's start time, recomputed on every clock tick from
     * SystemClock.elapsedRealtime so the value keeps counting while the device sleeps.
     */
    private long callElapsedTime;
    private ImageView switchCameraImage;
    private ImageView toggleCameraImage;
    private ImageView microphoneButton;
    /**
     * Per-second clock task. While it is non-null startInCallTimer refuses to schedule another
     * one, so every path that stops the clock must null this field for the clock to be
     * restartable.
     */
    private TimerTask waitingTask = null;
    private NamedTimer inCallTimer;
    private NamedTimer audioWaitingTimer;
    private NamedTimer hideControlsTimer;
    /**
     * Starts true so that the first clock tick of a running call calls enableAudioWhileCall and
     * brings the camera and microphone buttons to full opacity.
     */
    private boolean isAudioDisabled = true;
    private boolean headsetAvailable;
    /**
     * One-shot task that shows the answering title 1.5 s after the view is created if the call has
     * not connected; the AUDIO event cancels it and starts the call clock in its place.
     */
    private TimerTask audioWaitingTask = null;
    private CallSession callSession;
    /**
     * Touch bookkeeping shared by the drag listener and the swipe detector: touchStartX/Y hold the
     * finger's down position, dragStartX/Y the preview's last accepted top-left margin, and
     * localX/Y the candidate margin for the current move. handleSwipeTouch writes touchStartY and
     * dragStartY too.
     */
    float dragStartX, dragStartY, touchDeltaX, touchDeltaY, localY, localX, touchStartX, touchStartY;
    private FrameLayout videoFrameLayout;
    private RelativeLayout chatDragView;
    private Toolbar toolbar;
    private ImageView cameraButton;
    private ImageView maximizeImage;
    private ImageView underlineImage;
    private LinearLayout optionsLayout;
    private LinearLayout nestedOptionsLayout;
    private LinearLayout lowDataInfoLayout;
    private LinearLayout endCallButton;
    private View verticalDivider;
    /**
     * Height the chat panel takes in split mode, set in onCreateView: screenHeight minus the video
     * band (screenWidth/2), the navigation bar and the status bar. For 1920x1080 with a 63 px
     * status bar and no navigation bar counted, 1920 - 540 - 0 - 63 = 1317.
     */
    int maxChatHeight;
    /**
     * True while the split layout with chat is shown; setFullScreen compares its argument with
     * this and returns early on a match, so repeated calls for the same mode do nothing.
     */
    boolean isChatExpanded = false;
    /**
     * Normalised caller number, set by startConversation; it stays null when normalisation fails,
     * and animateChatPanel then refuses to open the chat.
     */
    private String remoteNumber;
    private MenuItem speakerItem;
    private MenuItem switchCameraItem;
    private RelativeLayout speakerOptionsLayout;
    private FrameLayout remoteFrameLayout;
    private AbsoluteLayout remoteAbsLayout;
    private TextView lowDataTextView;
    private FrameLayout poorConnectionLayout;
    private ImageView poorConnectionImage;
    private TextView poorConnectionText;
    private boolean bluetoothAvailable;
    private TextView rxTextView;
    private TextView bcTextView;
    private TextView p2pTextView;
    private TextView videoP2pTextView;
    private TextView txTextView;
    private TextView avTextView;
    private int screenHeight;
    private int screenWidth;
    private SoftKeyboardHandledLinearLayout rootLayout;
    private NamedTimer videoOffTimer;
    private NamedTimer keyboardTimer;
    /**
     * Drawable ids of the last chosen camera and audio-route icons, kept so onCreateOptionsMenu
     * can reapply them when the menu is inflated after the choice was made.
     */
    int selectedCameraIcon;
    int selectedAudioRoute;
    /**
     * Decided once in the constructor and final, so a change of network during the call does not
     * show or hide the low-data banner.
     */
    private final boolean lowDataMode;
    /**
     * Keyed by CallSession.currentSessionId, it records whether local video was on when the screen
     * paused. Being static, the entry outlives this fragment instance, and handleLifecycleState(0)
     * reads it back to restart video for the same session only.
     */
    private static Map<String, Boolean> statusFlags = new HashMap<>();

    /**
     * Besides tagging the screen type, the constructor reads the bandwidth-saving preferences and
     * the current network type, because lowDataMode is final and must be fixed before any view is
     * built.
     */
    public VideoCallScreen() {
        super();
        setScreenTag(VideoCallScreen.class.getCanonicalName());
        setCurrentScreen(ScreenType.VIDEO_CALL);
        // Both bandwidth-saving preferences default to false when unset, which leaves low data
        // mode off.
        boolean currentPacket = getServiceHandler().getBoolean(AppConstants.BANDWIDTH_SAVE_WIFI, false);
        boolean currentCircuit = getServiceHandler().getBoolean(AppConstants.BANDWIDTH_SAVE_MOBILE, false);
        int networkType = ZangiEngine.getInstance().getNetworkProcessor().getNetworkType();
        // low data mode applies when bandwidth saving is enabled for the current network type
        lowDataMode = currentPacket && networkType == 1 || currentCircuit && networkType == 0 || currentCircuit && networkType == 9;
        Logger.warn(TAG, "usageIsBundWidth:   " + lowDataMode);
    }

    /**
     * Builds the task that keyboardTimer runs 200 ms after the soft keyboard hides with a positive
     * delta. It restores the chat panel to maxChatHeight on the UI thread, then cancels and clears
     * keyboardTimer so setFullScreen and onDetach find no pending timer.
     */
    private TimerTask createKeyboardTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // The timer thread can fire after the fragment is detached; with no activity there
                // is no UI thread to post to, so the task does nothing.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(this::applyMaxChatHeight);
            }

            private void applyMaxChatHeight() {
                setChatHeight(maxChatHeight + 0);
                if (keyboardTimer != null) {
                    keyboardTimer.cancel();
                    keyboardTimer = null;
                }
            }
        };
    }

    /**
     * Builds the task that hides the full-screen controls (timer text, options row, toolbar and
     * speaker options) 12 s after toggleControls shows them, starts a 100 px slide-down animation
     * of 200 ms on the options row, and then cancels and clears hideControlsTimer.
     */
    private TimerTask createHideControlsTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(this::hideControlsOnUi);
            }

            private void hideControlsOnUi() {
                hideSpeakerOptions();
                timerTextView.setVisibility(View.GONE);
                nestedOptionsLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                speakerOptionsLayout.setVisibility(View.GONE);
                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, 100);
                animate.setDuration(200);
                nestedOptionsLayout.startAnimation(animate);
                if (hideControlsTimer != null) {
                    hideControlsTimer.cancel();
                    hideControlsTimer = null;
                }
            }
        };
    }

    /**
     * Builds the task scheduled by handleVideoOnEvent one second after the remote side reports
     * video "0". The task captures videoOffTimer when it is created, which is after the field was
     * assigned, so it cancels the very timer that ran it even if a later event replaces the field.
     */
    private TimerTask createPreviewResetTask() {
        return new TimerTask() {
            private final NamedTimer ownTimer = videoOffTimer;

            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(this::resetVideoOnUi);
                }
                if (ownTimer != null) {
                    ownTimer.cancel();
                }
            }

            // Resets the session's video, then in split mode paints the remote area black; in
            // full-screen mode it relays out the local preview, which updatePreviewLayout sizes to
            // the whole display when remote video is off.
            private void resetVideoOnUi() {
                if (callSession != null) {
                    callSession.resetVideo();
                }
                if (isVideoCallActive) {
                    remoteVideoRenderer.setBackgroundColor(Color.BLACK);
                } else {
                    updatePreviewLayout();
                }
            }
        };
    }

    /**
     * Uses INVISIBLE, so the popup keeps its space in the layout, and only changes a popup that is
     * currently visible.
     */
    private void hideSpeakerOptions() {
        if (speakerOptionsLayout.getVisibility() == View.VISIBLE) {
            speakerOptionsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Normalises the caller number against the identity zip code, finds the contact by full number
     * when none is passed, and stores the number in remoteNumber for later chat opening. When no
     * stored conversation exists it builds a single-chat Conversation, with the contact as member
     * when one is known or from the number alone otherwise.
     */
    private void startConversation(String remoteNumber, Contact contact) {
        remoteNumber = AppUtils.parsePhoneNumberWithoutPlus(remoteNumber, AppUtils.getIdentityZipCode(), false);
        Logger.info(TAG, "!!!!!Start conversation with " + remoteNumber);
        // A number that fails normalisation shows an invalid-number message and leaves
        // remoteNumber as it was, which is null when this is called from onCreateView.
        if (remoteNumber == null) {
            showInfoMessage(R.string.invalid_number);
            return;
        }

        if (contact == null) {
            contact = ContactsSyncService.INSTANCE.getContactByFullNumber(remoteNumber);
        }
        this.remoteNumber = remoteNumber;
        Conversation conversation = getServiceHandler().getConversation(this.remoteNumber);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.setGroup(false);
            if (contact != null) {
                conversation.createSingleChatWithContact(contact, remoteNumber);
                conversation.addMember(contact);
            } else {
                conversation.createSingleChat(remoteNumber);
            }
        }
    }

    /**
     * Observer for CAMERA_ROTATED, registered in registerCameraRotation and removed in onDestroy.
     * It relays out the preview, tells the producer its surface size changed (null texture, 0 by
     * 0), and returns Unit.INSTANCE to satisfy the Kotlin function type that NotificationCenter
     * expects.
     */
    private Unit onCameraRotated(Object args) {
        updatePreviewLayout();
        localVideoProducer.onSurfaceTextureSizeChanged(null, 0, 0);
        return Unit.INSTANCE;
    }

    /**
     * Runs on the main thread, posted there by blurBackground, because views may only be touched
     * from the UI thread.
     */
    private void setPreviewBitmap(Bitmap bitmap) {
        poorConnectionImage.setImageBitmap(bitmap);
    }

    /**
     * Runs on the background executor started by loadBlurredBackground. It creates a screen-sized
     * ARGB_8888 bitmap filled with black at alpha 100, passes it with 15 to the messaging
     * service's resizeBitmap, and posts it to the main handler for the poor-connection image. At
     * 1080x1920 and 4 bytes per pixel that bitmap takes 8,294,400 bytes.
     */
    private void blurBackground(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(100, 0, 0, 0));
        ZangiEngine.getInstance().getMessagingService().resizeBitmap(bitmap, 15);
        MainApplication.Companion.getMainHandler().post(() -> setPreviewBitmap(bitmap));
    }

    /**
     * Callback for the permission request in onPermissionClick; video is toggled only when
     * allGranted is true, so a partial grant leaves video as it was.
     */
    private void onPermissionResult(ArrayList permissions, boolean allGranted) {
        if (allGranted) {
            toggleVideo();
        }
    }

    /**
     * Camera-button handler. When requestPermissions returns true the toggle happens at once;
     * otherwise it is left to onPermissionResult, which toggles only if every permission was
     * granted.
     */
    private void onPermissionClick(View v) {
        boolean permissionsGranted = PermissionUtils.requestPermissions(getActivity(), 1009, true, this::onPermissionResult);
        if (permissionsGranted) toggleVideo();
    }

    /**
     * Click handler of the maximize overlay: collapses the chat and returns the remote video to
     * full screen.
     */
    private void onCloseChatClick(View v) {
        animateChatPanel(false);
    }

    /**
     * Returns false so the renderer does not consume the touch, after toggling the controls that
     * belong to the current mode.
     */
    private boolean onRemoteVideoTouch(View v, MotionEvent event) {
        Logger.info("VIDEO_CALL_SCREEN", "mViewRemoteVideoPreview");
        toggleControls(isVideoCallActive);
        return false;
    }

    /**
     * Consumes every touch on the video band and feeds it to the vertical swipe detector.
     */
    private boolean onLocalVideoTouch(View v, MotionEvent event) {
        handleSwipeTouch(event);
        return true;
    }

    /**
     * Installed as prevAvail in onCreateView. It lays out the local preview for the current mode,
     * the split square in split mode and updatePreviewLayout otherwise, then sets prevAvail to
     * null, dropping this callback.
     */
    private void onPreviewAvailable() {
        if (localVideoProducer != null) {
            if (isVideoCallActive) {
                layoutRemoteView(screenWidth / 2, screenWidth / 2);
            } else {
                updatePreviewLayout();
            }
            localVideoProducer.prevAvail = null;
        }
    }

    /**
     * In debug builds the two counts are shown in thousands by integer division, so 12345 shows as
     * 12; in release builds the view is hidden instead.
     */
    private void updateBcStatisticView(int bc, int bcCount1, int bcCount2) {
        if (AppConstants.DEBUG) {
            bcTextView.setText(String.format("bc: %d, %d, %d", bc, bcCount1 / 1000, bcCount2 / 1000));
        } else {
            bcTextView.setVisibility(View.GONE);
        }
    }

    /**
     * In release builds nothing is shown; in debug builds the value goes to the video or the
     * general p2p label depending on isVideoP2P.
     */
    private void updateP2pStatisticView(boolean isVideoP2P, String p2pSt) {
        if (AppConstants.DEBUG) {
            if (isVideoP2P) {
                videoP2pTextView.setText(p2pSt);
            } else {
                p2pTextView.setText(p2pSt);
            }
        }
    }

    /**
     * Detects a vertical swipe from a DOWN and UP pair. Collapsed, an upward swipe of more than
     * 300 px that started above screenHeight - 100 opens the chat; expanded, a downward swipe of
     * more than 100 px closes it. With screenHeight 1920, down at y=1500 and up at y=1100 gives
     * 400 > 300 and 1500 < 1820, so the chat expands.
     */
    private void handleSwipeTouch(MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = y;
                Logger.info(TAG, "!!!!!m_lastTouchY =" + touchStartY);
                break;
            case MotionEvent.ACTION_MOVE:
                dragStartY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (!isChatExpanded && ((touchStartY - y) > 300) && (touchStartY < (screenHeight - 100))) {
                    animateChatPanel(true);
                    break;
                }
                if (isChatExpanded && (y - touchStartY) > 100) {
                    animateChatPanel(false);
                    break;
                }

            case MotionEvent.ACTION_CANCEL:
            default:
                break;
        }
    }

    /**
     * Turns local video off or on. When turning it off while the remote video is also off, the
     * host activity is told to continue as a call without video, so the activity must implement
     * InCallListener.
     */
    private void toggleVideo() {
        // isVideoEnabled2 is the session's local video state; the off branch also closes the
        // speaker options popup.
        if (callSession.isVideoEnabled2()) {
            startStopVideo(false);
            hideSpeakerOptions();
            cameraButton.setImageResource(R.drawable.video_unselect);
            // Only when the remote side is not sending video either: the call-permission helper is
            // told false, setVideoMuted(false) is called if the speakerphone is on, and the host
            // activity's processInCall(true) is invoked.
            if (!callSession.isRemoteVideoOn()) {
                CallHelper.requestCallPermission(false);
                if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                    callSession.setVideoMuted(false);
                }
                if (getActivity() != null) {
                    ((InCallListener) getActivity()).processInCall(true);
                }
            }
        } else {
            startStopVideo(true);
            // Turning video back on reattaches the drag listener and calls setVideoEnabled(true),
            // which passes true to the session's switchCamera.
            localVideoLayout.setOnTouchListener(dragTouchListener);
            setVideoEnabled(true);
            cameraButton.setImageResource(R.drawable.video_select);
        }
    }

    /**
     * true stops the session's video output through setVideoOutput and hides the local preview UI
     * through updateVideoUi(false); false restores both. With no session the host activity is
     * finished and nothing else runs.
     */
    private void setHoldState(Boolean hold) {
        if (callSession == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        callSession.setVideoOutput(hold);
        updateVideoUi(!hold);
    }


    /**
     * true switches to the split layout with chat and false restores full-screen remote video.
     * animateChatPanel calls this both at once and from the animation end, so the early return
     * below keeps the second call from redoing the work.
     */
    private void setFullScreen(boolean isFullScreen) {
        if (isChatExpanded == isFullScreen) {
            return;
        }

        if (isFullScreen) {
            // The band is screenWidth by screenWidth/2, so at 1080 px width it is 1080x540 and
            // each video gets a 540x540 square.
            videoFrameLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
            layoutRemoteView(screenWidth / 2, screenWidth / 2);

            // Split mode locks the activity to portrait; the collapse branch below unlocks it only
            // while the lock is still portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            underlineImage.setVisibility(View.GONE);
            isChatExpanded = true;
            isVideoCallActive = true;
            // Video streaming on the call controller is switched off while the chat is shown and
            // switched back on by the collapse branch and by onDetach.
            NotificationHelper.getInstance().getCallController().setVideoStreamEnabled(false);
            // Paints black any area whose video is absent, so the split squares show as black
            // rather than whatever lies beneath them.
            if (!callSession.isRemoteVideoOn()) {
                remoteVideoRenderer.setBackgroundColor(Color.BLACK);
            }

            // Even with local video off, the local square is shown as a black 540-style half-width
            // box to keep the band's two-square layout.
            if (!callSession.isVideoEnabled2()) {
                localVideoLayout.setVisibility(View.VISIBLE);
                localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 2, screenWidth / 2));
                localVideoLayout.setBackgroundColor(Color.BLACK);
            }
            Logger.info("VIDEO_CALL_SCREEN", "START ANIMATION");
            toggleControls(isVideoCallActive);
            // Group members for the conversation manager's current jid are deleted and that jid
            // becomes the application's current jid, and a call notification badge is shown while
            // an activity is attached.
            getServiceHandler().deleteGroupMembers(ZangiConversationManager.INSTANCE.getCurrentJid());
            getAppInstance().setCurrentJid(ZangiConversationManager.INSTANCE.getCurrentJid());
            if (getActivity() != null) {
                BadgeManager.CallNotification.show();
            }
        } else {
            // Clears the black backgrounds painted by the expand branch for videos that are still
            // off, and hides the local square again when local video is off.
            if (!callSession.isRemoteVideoOn()) {
                remoteVideoRenderer.setBackgroundResource(0);
            }
            if (!callSession.isVideoEnabled2()) {
                localVideoLayout.setVisibility(View.GONE);
            }
            // A pending keyboard timer would resize the chat panel after collapse, so it is
            // cancelled before the keyboard is hidden.
            if (keyboardTimer != null) {
                keyboardTimer.cancel();
                keyboardTimer = null;
            }
            hideKeyboard(rootLayout);
            // isVideoCallActive is cleared before toggleControls so the controls toggle in their
            // full-screen form.
            isVideoCallActive = false;
            NotificationHelper.getInstance().getCallController().setVideoStreamEnabled(true);
            Logger.info("VIDEO_CALL_SCREEN", "STOP ANIMATION)");
            toggleControls(isVideoCallActive);
            underlineImage.setVisibility(View.VISIBLE);
            int rotation = getActivity().getRequestedOrientation();
            if (rotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            // Restores the band and both remote containers to match-parent with zero margins,
            // undoing the half-size, offset layout applied by layoutRemoteView.
            videoFrameLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            updatePreviewLayout();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            remoteAbsLayout.setLayoutParams(params);
            remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
            // If the conversation manager's current chat is for another number, the chat for
            // remoteNumber is opened in conversation_list_layout, any file transfers are opened
            // and the conversation is marked read when its screen is available.
            if (!remoteNumber.equals(ZangiConversationManager.INSTANCE.getCurrentJid())) {
                ZangiConversationManager.INSTANCE.openChat(remoteNumber, null, getActivity(), false, null, null, R.id.conversation_list_layout, true);
                isVideoCallActive = false;
                SmsConversationScreen sms;
                if (ZangiConversationManager.INSTANCE.getConversationScreenRef() != null && ZangiConversationManager.INSTANCE.getConversationScreenRef().get() != null) {
                    FileTransferManager.INSTANCE.openAllTransfers();

                    sms = (SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get();
                    sms.markAsRead();
                }
            }
        }
        isChatExpanded = isFullScreen;
    }

    /**
     * Changes the panel only in split mode and only when the height differs. The panel is pinned
     * to the parent's bottom, so a new height moves its top edge; for example maxChatHeight 1317
     * with a keyboard delta of 700 gives 617.
     */
    private void setChatHeight(int chatHeight) {

        if (chatDragView.getHeight() != chatHeight && isVideoCallActive) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, chatHeight);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            chatDragView.setLayoutParams(params);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void updatePreviewLayout() {
        Activity activity = getActivity();
        if (activity != null && callSession != null && callSession.isVideoEnabled2()) {
            // The real size, including system bars, only decides orientation; the app display size
            // from getDisplaySize is what the full-display preview uses.
            int[] realwh = getRealDisplaySize();
            int[] wh = getDisplaySize();
            int displayRealWidth = realwh[0];
            int displayRealHeight = realwh[1];
            int displayWidth = wh[0];
            int displayHeight = wh[1];
            Logger.info("video CALL SCREEN", "DISPLAY SIZE    displayRealWidth ===== " + displayRealWidth + "displayRealHeight ======= " + displayRealHeight);
            boolean isPortrait = displayRealWidth < displayRealHeight;
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            int previewWidth, previewHeight;
            double k;

            previewWidth = callSession.getPreviewWidth();
            previewHeight = callSession.getPreviewHeight();
            Logger.info("video CALL SCREEN", "PREVIEW SIZE    previewWidth ===== " + previewWidth + "previewHeight ======= " + previewHeight);
            if (isPortrait) {
                // Both branches give the long side over the short side, so k is at least 1; a
                // 720x480 capture gives 1.5.
                k = (previewHeight > previewWidth ? (previewHeight * 1.0) / previewWidth : (previewWidth * 1.0) / previewHeight);
            } else {
                k = (previewHeight > previewWidth ? (previewHeight * 1.0) / previewWidth : (previewWidth * 1.0) / previewHeight);
            }

            if (callSession.isRemoteVideoOn()) {
                // At screenWidth 1080 and k 1.5 the thumbnail is 270 wide and 405 high.
                int previewViewWidth = screenWidth / 4;
                int previewViewHeight = (int) (previewViewWidth * k);

                // Swaps the thumbnail sides so its long side follows the display: 270x405 stays in
                // portrait, and becomes 405x270 in landscape.
                if ((isPortrait && previewViewWidth > previewViewHeight) || (!isPortrait && previewViewWidth < previewViewHeight)) {
                    int tmp = previewViewHeight;
                    previewViewHeight = previewViewWidth;
                    previewViewWidth = tmp;
                }

                // The capture size is passed as height then width, the same order the full-screen
                // branch reaches in portrait by swapping.
                applyPreviewLayout(previewViewWidth, previewViewHeight, previewHeight, previewWidth);
                layoutMaximizeButton();
            } else {
                // In portrait the capture sides are swapped so that the camera's landscape-shaped
                // size lines up with a portrait display before being fitted.
                if (isPortrait) {
                    int tmp = previewHeight;
                    previewHeight = previewWidth;
                    previewWidth = tmp;
                }
                Logger.info("VIDEO_CALL_SCREEN", "displayWidth ===== " + displayWidth + "displayHeight ==== " + displayHeight + "previewWidth ==== "
                        + previewWidth + "previewHeight ==== " + previewHeight);
                applyPreviewLayout(displayWidth, displayHeight, previewWidth, previewHeight);
                layoutMinimizeButton();
            }
        }
    }

    private void layoutMaximizeButton() {
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(UiHelper.dpToPxInt(32), UiHelper.dpToPxInt(32));
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParams.setMargins(0, 0, 0, 10);
    }

    private void onSendMessageClick() {
        if (speakerOptionsLayout.getVisibility() == View.VISIBLE) {
            speakerOptionsLayout.setVisibility(View.INVISIBLE);
        }
        Logger.info(TAG, "sendMessageClickListener");
        if (isChatExpanded) {
            animateChatPanel(false);
        } else {
            animateChatPanel(true);
        }

        isVideoScreenVisible = true;
    }

    private void layoutMinimizeButton() {
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(UiHelper.dpToPxInt(32), UiHelper.dpToPxInt(32));
        buttonParams.setMargins(20, 20, 0, 0);
    }


    /**
     * Sets the menu icon when the menu exists and maps the bluetooth, headset and speaker
     * drawables to their highlight backgrounds; any other id leaves the highlight unchanged. The
     * id is always remembered so onCreateOptionsMenu can reapply it.
     */
    private void setSpeakerIcon(int id) {
        if (speakerItem != null) {
            speakerItem.setIcon(id);
        }

        if (id == R.drawable.bluetooth) {
            selectedAudioImage.setBackgroundResource(R.drawable.bluetooth_video_choose);
        } else if (id == R.drawable.headset) {
            selectedAudioImage.setBackgroundResource(R.drawable.headset_video_choose);
        } else if (id == R.drawable.speaker) {
            selectedAudioImage.setBackgroundResource(R.drawable.speaker_video_choose);
        }
        selectedAudioRoute = id;
    }

    /**
     * The observer is keyed by this fragment and removed in onDestroy through
     * removeObserver(this).
     */
    private void registerCameraRotation() {
        NotificationCenter.INSTANCE.addObserver(this, NotificationId.CAMERA_ROTATED, (o) -> onCameraRotated(o));
    }

    /**
     * Updates the menu item when it exists and always remembers the id for onCreateOptionsMenu.
     */
    private void setSwitchCameraIcon(int id) {
        if (switchCameraItem != null) {
            switchCameraItem.setIcon(id);
        }
        selectedCameraIcon = id;
    }

    /**
     * Opens or closes the chat panel, in portrait only; in landscape nothing happens. Collapsing
     * switches the layout at once and then slides the panel down by maxChatHeight. Expanding sizes
     * the panel to maxChatHeight, slides it from an offset of maxChatHeight up to 0 over 300 ms
     * (1317 px to 0 in the earlier example), and opens the chat and switches the layout when the
     * animation ends.
     */
    private void animateChatPanel(final boolean expand) {

        // remoteNumber is null when startConversation could not normalise the caller number; no
        // chat can then be opened.
        if (remoteNumber == null) {
            showInfoMessage(R.string.invalid_number);
            return;
        }

        // Portrait is judged by comparing the default display's height and width.
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();

        if (height > width) {
            // Final so the animation listener can set the panel's resting height: maxChatHeight
            // after expanding, 0 after collapsing.
            final int floatViewMaxHeightFinal = expand ? maxChatHeight : 0;

            // The low-data banner is hidden while the chat is shown and shown again on collapse,
            // but only in low data mode.
            if (!expand) {
                if (lowDataMode) {
                    lowDataInfoLayout.setVisibility(View.VISIBLE);
                }
                setFullScreen(expand);
            } else {
                if(lowDataMode){
                    lowDataInfoLayout.setVisibility(View.GONE);
                }
                Logger.info(TAG, "!!!!!animate chatFragmentMaxSize=" + floatViewMaxHeightFinal);
                // Before expanding, the panel gets its full height pinned to the bottom so the
                // slide has the whole panel to move.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, floatViewMaxHeightFinal);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                chatDragView.setLayoutParams(params);
            }

            int fromY = expand ? maxChatHeight : 0;
            int toY = expand ? 0 : maxChatHeight;

            TranslateAnimation animate = new TranslateAnimation(0, 0, fromY, toY);
            animate.setDuration(300);

            chatDragView.startAnimation(animate);

            animate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the animation ends, the panel is fixed at its resting height, so a
                    // collapsed panel ends with height 0.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, floatViewMaxHeightFinal);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    chatDragView.setLayoutParams(params);

                    if (expand) {
                        // Marks a new chat as opening before openChat, then sets
                        // isVideoCallActive; when the conversation screen is available its file
                        // transfers are opened and the conversation is marked read.
                        ZangiConversationManager.INSTANCE.setOpeningNewChat(true);
                        ZangiConversationManager.INSTANCE.openChat(remoteNumber, null, getActivity(), false, null, null, R.id.conversation_list_layout, true);
                        isVideoCallActive = true;
                        SmsConversationScreen sms;
                        if (ZangiConversationManager.INSTANCE.getConversationScreenRef() != null && ZangiConversationManager.INSTANCE.getConversationScreenRef().get() != null) {
                            FileTransferManager.INSTANCE.openAllTransfers();
                            sms = (SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get();
                            sms.markAsRead();
                        }
                    }

                    // On collapse the layout was already switched before the animation, so this
                    // call returns early.
                    setFullScreen(expand);
                    if (expand) {
                        verticalDivider.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    // The divider is hidden as soon as the collapse slide starts, and shown again
                    // only after an expand has finished.
                    if (!expand) {
                        verticalDivider.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Toggles the audio-route popup. Before showing it, routes that are not available are dimmed
     * to alpha 125 out of 255 and their rows disabled, and available ones are set to 250 and
     * enabled.
     */
    private void toggleSpeakerOptions() {
        if (speakerOptionsLayout.isShown()) {
            speakerOptionsLayout.setVisibility(View.GONE);
        } else {
            if (headsetAvailable) {
                headsetImage.getBackground().setAlpha(250);
                headsetLayout.setEnabled(true);
            } else {
                headsetImage.getBackground().setAlpha(125);
                headsetLayout.setEnabled(false);
            }
            if (bluetoothAvailable) {
                bluetoothImage.getBackground().setAlpha(250);
                bluetoothLayout.setEnabled(true);
            } else {
                bluetoothImage.getBackground().setAlpha(125);
                bluetoothLayout.setEnabled(false);
            }
            speakerOptionsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onResume to rebuild the route UI from the router, with priority bluetooth, then
     * wired headset, then speaker; if none of the three is reported, the UI is left unchanged. The
     * row of the active route is hidden and the other two shown, and setVideoMuted(true) goes with
     * the speaker route and false with the others, as in the click listeners.
     */
    private void restoreAudioRoute() {
        if (getAppInstance().getAudioRouter().isBluetoothConnected()) {
            setSpeakerIcon(R.drawable.bluetooth);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptionsLayout.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            if (callSession != null) {
                callSession.setVideoMuted(false);
            }
        } else if (getAppInstance().getAudioRouter().isHeadsetConnected()) {
            // A headset the router reports as connected but that headsetAvailable marks unusable
            // is treated as no headset: the UI shows the speaker and the audio is routed there.
            if (headsetAvailable) {
                setSpeakerIcon(R.drawable.headset);
                bluetoothLayout.setVisibility(View.VISIBLE);
                speakerOptionsLayout.setVisibility(View.INVISIBLE);
                headsetLayout.setVisibility(View.GONE);
                speakerLayout.setVisibility(View.VISIBLE);
                if (callSession != null) {
                    callSession.setVideoMuted(false);
                }
            } else {
                setSpeakerIcon(R.drawable.speaker);
                bluetoothLayout.setVisibility(View.VISIBLE);
                headsetLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.GONE);
                if (callSession != null) {
                    callSession.setVideoMuted(true);
                    getAppInstance().getAudioRouter().routeToSpeaker();
                }
            }
        } else if (getAppInstance().getAudioRouter().isSpeakerSelected()) {
            setSpeakerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (callSession != null) {
                callSession.setVideoMuted(true);
            }
        }
    }


    /**
     * Each of the three route listeners routes audio through the router, updates the icons, calls
     * setVideoMuted (false for bluetooth and headset, true for speaker), hides the chosen route's
     * row, shows the other two rows and hides the popup.
     */
    private View.OnClickListener bluetoothClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotificationHelper.getInstance().getAudioRouter().routeToBluetooth();

            setSpeakerIcon(R.drawable.bluetooth);

            callSession.setVideoMuted(false);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptionsLayout.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);

        }
    };

    /**
     * Headset route: like the bluetooth listener, but the headset row is hidden and the bluetooth
     * row shown.
     */
    private View.OnClickListener headsetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotificationHelper.getInstance().getAudioRouter().routeToHeadset();

            setSpeakerIcon(R.drawable.headset);
            callSession.setVideoMuted(false);

            bluetoothLayout.setVisibility(View.VISIBLE);
            speakerOptionsLayout.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.GONE);
            speakerLayout.setVisibility(View.VISIBLE);


        }
    };

    /**
     * Speaker route: the only route that calls setVideoMuted(true).
     */
    private View.OnClickListener speakerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotificationHelper.getInstance().getAudioRouter().routeToSpeaker();

            setSpeakerIcon(R.drawable.speaker);
            callSession.setVideoMuted(true);
            bluetoothLayout.setVisibility(View.VISIBLE);
            speakerOptionsLayout.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Must run after rootLayout is inflated, since the poor-connection views are found in it; it
     * then starts building the background bitmap for that overlay.
     */
    private void bindViews() {
        poorConnectionLayout = (FrameLayout) rootLayout.findViewById(R.id.poor_connection_layout);
        poorConnectionImage = (ImageView) rootLayout.findViewById(R.id.poor_connection_image_view);
        poorConnectionText = (TextView) rootLayout.findViewById(R.id.poor_connection_text_view);

        loadBlurredBackground();
    }

    /**
     * Reads the screen size saved in preferences on the calling thread and builds the bitmap on
     * the background executor, keeping the allocation off the UI thread.
     */
    private void loadBlurredBackground() {
        int height = getPreferences().getScreenHeight();
        int width = getPreferences().getScreenWidth();
        MainApplication.Companion.getBackgroundExecutor().execute(() -> blurBackground(width, height));
    }

    /**
     * Unmuting calls only setMuted(false), while muting also calls updateMuteState(true); each
     * path sets the icon that matches the new state.
     */
    private void toggleMicrophone(final ImageView microphone) {
        if (callSession.isMuted()) {
            callSession.setMuted(false);
            microphone.setImageResource(R.drawable.mic_video);
        } else {
            callSession.setMuted(true);
            callSession.updateMuteState(true);
            microphone.setImageResource(R.drawable.mic_select);
        }
    }

    private View.OnClickListener micClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any tap on the microphone first closes an open route popup, as the other call
            // buttons do.
            if (speakerOptionsLayout.getVisibility() == View.VISIBLE) {
                speakerOptionsLayout.setVisibility(View.INVISIBLE);
            }
            toggleMicrophone(microphoneButton);
        }
    };

    /**
     * Called from a clock tick while the local call is on hold and the router reports an active
     * audio call. It disables the speaker menu item and the camera and microphone buttons and dims
     * the latter two to alpha 125; setting isAudioDisabled makes later ticks skip it until
     * enableAudioWhileCall runs.
     */
    private void disableAudioWhileCall() {
        speakerItem.setEnabled(false);
        cameraButton.setEnabled(false);
        microphoneButton.setEnabled(false);
        cameraButton.getBackground().setAlpha(125);
        microphoneButton.getBackground().setAlpha(125);
        isAudioDisabled = true;
        Logger.info(TAG, "disableAudioWhileCall from video call");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void attachVideoRenderer(boolean enableVideo) {
        if (remoteVideoRenderer == null) {
            return;
        }

        if (enableVideo) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                wm.getDefaultDisplay().getSize(size);
            }
            if (callSession != null && !callSession.isRemoteHeld() && !callSession.isOnHold()) {
                callSession.setVideoRenderer(MainApplication.Companion.getContext(), remoteVideoRenderer);
            }

        }
    }

    /**
     * Runs only when the menu item and both buttons exist; isAudioDisabled is cleared only inside
     * that check, so if the menu is not yet created the next clock tick tries again.
     */
    private void enableAudioWhileCall() {

        if (speakerItem != null && cameraButton != null && microphoneButton != null) {
            speakerItem.setEnabled(true);
            cameraButton.setEnabled(true);
            microphoneButton.setEnabled(true);
            microphoneButton.getBackground().setAlpha(250);
            cameraButton.getBackground().setAlpha(250);
            headsetImage.getBackground().setAlpha(250);
            bluetoothImage.getBackground().setAlpha(250);
            speakerImage.getBackground().setAlpha(250);
            Logger.info(TAG, "enableAudioWhileCall from video call !!!!!!!!!!!!!");
            isAudioDisabled = false;
        }
    }

    /**
     * A remote hold forces the session's video off even when true is requested, but the UI still
     * follows the request: with isRemoteHeld true, startStopVideo(true) calls setVideoOn(false)
     * and then updateVideoUi(true). With no session the activity is finished instead.
     */
    private void startStopVideo(boolean isVideoOn) {
        Logger.debug(TAG, "startStopVideo =" + isVideoOn);

        if (callSession == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        Logger.debug(TAG, "isRemoteHeld =" + callSession.isRemoteHeld());
        callSession.setVideoOn(isVideoOn && !callSession.isRemoteHeld());
        updateVideoUi(isVideoOn);
    }

    /**
     * Showing makes the switch-camera menu item visible, hands the producer to the session as
     * preview and relays out; hiding hides the item and removes the producer from its container.
     * Both paths save VIDEO_ENABLED, which onCreateView reads to restart video on the next
     * creation.
     */
    private void updateVideoUi(Boolean visible) {
        if (localVideoProducer == null) {
            return;
        }
        if (visible) {
            if (switchCameraItem != null) {
                switchCameraItem.setVisible(true);
            }
            callSession.setPreview(localVideoProducer);
            localVideoProducer.bringToFront();
            verticalDivider.bringToFront();
            // After the hidden branch removes the producer, the container holds two children, so
            // the next show rebuilds it with the producer first, under the toggle image and
            // divider.
            if (localVideoLayout.getChildCount() == 2) {
                localVideoLayout.removeAllViews();
                localVideoLayout.addView(localVideoProducer);
                localVideoLayout.addView(toggleCameraImage);
                localVideoLayout.addView(verticalDivider);
            }
            updatePreviewLayout();
            NotificationHelper.getInstance().getSettings().putBoolean(AppConstants.VIDEO_ENABLED, true);
        } else {
            CallHelper.requestCallPermission(false);
            if (switchCameraItem != null) {
                switchCameraItem.setVisible(false);
            }
            NotificationHelper.getInstance().getSettings().putBoolean(AppConstants.VIDEO_ENABLED, false);
            localVideoLayout.removeView(localVideoProducer);
        }
        localVideoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 0 comes from onResume and 1 from onPause; other values are ignored.
     */
    private void handleLifecycleState(int type) {
        switch (type) {
            case 0:
                // Null when this session never paused with a recorded entry, in which case nothing
                // is restored.
                Boolean isVideoPlayedBeforeOnPause = statusFlags.get(CallSession.currentSessionId);
                if (isVideoPlayedBeforeOnPause != null && isVideoPlayedBeforeOnPause) {
                    setHoldState(false);
                    if (isChatExpanded) {
                        // In split mode the local square is laid out again, since the resumed
                        // preview needs its split size.
                        layoutRemoteView((int) screenWidth / 2, (int) screenWidth / 2);
                    }
                    localVideoLayout.setOnTouchListener(dragTouchListener);
                    setVideoEnabled(true);
                    cameraButton.setImageResource(R.drawable.video_select);
                }
                break;
            case 1:
                // The state is recorded before setHoldState(true), because the hold turns the
                // session's video output off.
                boolean isVideoPlayed = callSession != null && callSession.isVideoEnabled2();
                statusFlags.put(CallSession.currentSessionId, isVideoPlayed);
                setHoldState(true);
                // With local video on and remote video off, the host activity's
                // processInCall(true) is invoked, with the same speakerphone check as in
                // toggleVideo.
                if (callSession != null && callSession.isVideoEnabled2() && !callSession.isRemoteVideoOn()) {
                    CallHelper.requestCallPermission(false);
                    boolean isSpeaker = SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn();
                    if (isSpeaker) {
                        callSession.setVideoMuted(false);
                    }
                    if (getActivity() != null) {
                        ((InCallListener) getActivity()).processInCall(true);
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Drags the local preview by changing its top-left margins within slidingLayout; a move that
     * would cross any edge is dropped. With dragStartX 100 and the finger down at x 50 then moved
     * to x 80, localX is 130, accepted only if 130 > 0 and 130 plus the view's width is less than
     * slidingLayout's width.
     */
    private View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float x = event.getX();

            // the local preview is only draggable while the remote video plays full screen
            if (!callSession.isRemoteVideoOn() || isVideoCallActive) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.info("VIDEO_CALL_SCREEN", "p_event.getAction()");
                    toggleControls(isVideoCallActive);
                }
                handleSwipeTouch(event);
                return true;
            }
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    touchStartX = event.getX();
                    touchStartY = (int) event.getY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    touchDeltaX = event.getX() - touchStartX;
                    touchDeltaY = event.getY() - touchStartY;
                    localX = dragStartX + touchDeltaX;
                    localY = dragStartY + touchDeltaY;

                    if (localX > 0 && localY > 0 && (localX + view.getWidth()) < slidingLayout.getWidth() && (localY + view.getHeight()) < slidingLayout.getHeight()) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(view.getMeasuredWidth(), view.getMeasuredHeight());
                        layoutParams.setMargins((int) localX, (int) localY, 0, 0);
                        view.setLayoutParams(layoutParams);

                        // Only an accepted position becomes the new base, so a rejected move
                        // leaves the preview and its base where they were.
                        dragStartX = localX;
                        dragStartY = localY;
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Starts the one-second clock, but only when the session exists and has started and no clock
     * is running. Each tick, on the timer thread, picks the title: the on-hold text, the
     * remote-held text, or elapsed mm:ss. For 125,000 ms, minutes are 2 and seconds 125 - 120 = 5,
     * giving "02:05"; minutes are not capped, so 3,725,000 ms gives "62:05".
     */
    private void startInCallTimer() {
        // The activity is captured once when the clock starts, and each tick posts to that same
        // activity.
        final Activity a = getActivity();
        if (callSession != null && waitingTask == null) {
            if (!callSession.isStarted()) {
                return;
            }
            inCallTimer = new NamedTimer("Timer In Call");
            waitingTask = new TimerTask() {
                @Override
                public void run() {
                    if (callSession != null) {
                        String time = "";
                        if (callSession.isOnHold()) {
                            // While locally on hold, the tick also runs disableAudioIfNeeded on
                            // the UI thread; the elapsed-time branch runs enableAudioIfNeeded
                            // instead.
                            time = getString(R.string.call_on_hold);
                            a.runOnUiThread(this::disableAudioIfNeeded);
                        } else if (callSession.isRemoteHeld()) {
                            time = getString(R.string.is_on_anoter_call_hold);
                        } else if (timerTextView != null) {

                            callElapsedTime = SystemClock.elapsedRealtime() - callSession.getStartTime();
                            time = String.format("%02d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(callElapsedTime),
                                    TimeUnit.MILLISECONDS.toSeconds(callElapsedTime) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callElapsedTime))
                            );
                            a.runOnUiThread(this::enableAudioIfNeeded);
                        }
                        if (a != null) {
                            final String title = time;
                            a.runOnUiThread(() -> showTitle(title));
                        }
                    }

                }

                private void disableAudioIfNeeded() {
                    if (getAppInstance().getAudioRouter().isAudioCallActive() && !isAudioDisabled) {
                        disableAudioWhileCall();
                    }
                }

                private void enableAudioIfNeeded() {
                    if (isAudioDisabled) {
                        enableAudioWhileCall();
                    }
                }

                private void showTitle(String time) {
                    if (time != null) {
                        toolbar.setTitle(time);
                    }
                }
            };
            // The first tick runs at once, then every 1000 ms, so the title is filled without a
            // one-second blank.
            inCallTimer.schedule(waitingTask, 0, 1000);
        }
    }

    /**
     * One-shot task scheduled 1.5 s after onCreateView when the call is not yet connected; if it
     * is still not connected when the task runs, the toolbar title becomes the answering text.
     */
    private TimerTask createAnsweringTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (!callSession.isCallConnected()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(this::showAnsweringTitle);
                    }
                }
            }

            private void showAnsweringTitle() {
                toolbar.setTitle(R.string.answering);
            }
        };

    }

    /**
     * Checks, without prompting, the permission group of request code 1009 that onPermissionClick
     * requests.
     */
    private boolean isVideoSelected() {
        return PermissionUtils.hasPermissions(1009, false, null);
    }

    /**
     * Passes the flag straight to the session's switchCamera; callers pass true when the session
     * is not on the front camera and false when it is.
     */
    private void setVideoEnabled(boolean isEnabled) {
        callSession.switchCamera(isEnabled);
    }

    /**
     * Options-menu switch-camera handler. With video on, it flips between switchCamera(true) and
     * switchCamera(false) based on isFrontCamera; with video off it turns video on and lays out
     * the split square. switchCameraListener below does the same.
     */
    private void onSwitchCameraClick() {
        if (callSession.isVideoEnabled2()) {
            if (!callSession.isFrontCamera()) {
                setVideoEnabled(true);
            } else {
                setVideoEnabled(false);
            }
        } else {
            startStopVideo(true);
            layoutRemoteView((int) screenWidth / 2, (int) screenWidth / 2);
            switchCameraImage.setBackgroundResource(R.drawable.switch_camera);
            switchCameraImage.bringToFront();
        }

    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = MainApplication.Companion.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = MainApplication.Companion.getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Counts a navigation bar only when the saved screen height exceeds the visible height by more
     * than 90 px. With 1920 and 1794 the gap is 126, so the platform's bar height is used; with
     * 1920 and 1860 the gap is 60 and the result is 0.
     */
    private int getNavigationBarHeight(Context context, int orientation) {
        int result = 0;
        if (screenHeight - getPreferences().getVisibleScreenHeight() > 90) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");

            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * The argument says whether the split (chat) mode is active. In full-screen mode a tap toggles
     * the toolbar, timer text and options row, and showing them slides the row up 200 px over 100
     * ms and schedules a hide after 12 s. In split mode full-screen controls are hidden if shown,
     * and the maximize and switch-camera overlay is toggled with its own 12 s hide. Each schedule
     * cancels the previous timer first, so only one hide is pending.
     */
    private void toggleControls(boolean isChatVisible) {
        if (!isChatVisible) {
            maximizeImage.setVisibility(View.GONE);
            switchCameraImage.setVisibility(View.GONE);
            if (nestedOptionsLayout.isShown()) {
                timerTextView.setVisibility(View.GONE);
                hideSpeakerOptions();
                if (hideControlsTimer != null) {
                    hideControlsTimer.cancel();
                    hideControlsTimer = null;
                }
                nestedOptionsLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                speakerOptionsLayout.setVisibility(View.GONE);
            } else {
                timerTextView.setVisibility(View.VISIBLE);
                nestedOptionsLayout.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                TranslateAnimation animate = new TranslateAnimation(0, 0, 200, 0);
                animate.setDuration(100);
                optionsLayout.startAnimation(animate);
                if (hideControlsTimer != null) {
                    hideControlsTimer.cancel();
                }
                hideControlsTimer = new NamedTimer("Video call Timer");
                hideControlsTimer.schedule(createHideControlsTask(), 12000);

            }
        } else {
            if (nestedOptionsLayout.isShown()) {
                hideSpeakerOptions();
                timerTextView.setVisibility(View.GONE);
                if (hideControlsTimer != null) {
                    hideControlsTimer.cancel();
                    hideControlsTimer = null;
                }
                nestedOptionsLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                speakerOptionsLayout.setVisibility(View.GONE);
            }
            if (!maximizeImage.isShown()) {
                timerTextView.setVisibility(View.VISIBLE);
                maximizeImage.setVisibility(View.VISIBLE);
                switchCameraImage.setVisibility(View.VISIBLE);
                if (hideControlsTimer != null) {
                    hideControlsTimer.cancel();
                }
                hideControlsTimer = new NamedTimer("Video call Timer");
                hideControlsTimer.schedule(createControlsHideTask(), 12000);
            } else {
                if (hideControlsTimer != null) {
                    hideControlsTimer.cancel();
                    hideControlsTimer = null;
                }
                timerTextView.setVisibility(View.GONE);
                maximizeImage.setVisibility(View.GONE);
                switchCameraImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the 12 s hide task for the split-mode overlay: it closes the route popup, hides the
     * timer text, switch-camera and maximize images, and clears hideControlsTimer.
     */
    private TimerTask createControlsHideTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(this::hideSwipeControls);
            }

            private void hideSwipeControls() {
                hideSpeakerOptions();
                timerTextView.setVisibility(View.GONE);
                switchCameraImage.setVisibility(View.GONE);
                maximizeImage.setVisibility(View.GONE);
                if (hideControlsTimer != null) {
                    hideControlsTimer.cancel();
                    hideControlsTimer = null;
                }
            }
        };
    }

    /**
     * Builds the transform for the local preview. For rotation 1 or 3 it maps the view onto a
     * buffer rectangle of swapped capture sides centred on the view, scales to cover by the larger
     * ratio, then rotates by 90 * (rotation - 2): -90 for 1 and +90 for 3. Rotation 2 rotates 180.
     * For a 1080x1920 view and a 720x1280 capture the scale is max(1920/1280, 1080/720) = 1.5.
     */
    private void applyPreviewLayout(int viewWidth, int viewHeight, float captureWidth, float captureHeight) {
        int rotation = CameraVideoProducer.getScreenRotationDegrees();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, captureHeight, captureWidth);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (1 == rotation || 3 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / captureHeight,
                    (float) viewWidth / captureWidth);
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (2 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        matrix.postScale(1, 1, centerX, centerY);

        // The producer and its container both get the view size, so the container always wraps the
        // transformed preview exactly.
        localVideoProducer.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, viewHeight));
        localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
        localVideoProducer.setTransform(matrix);
        localVideoProducer.invalidate();
    }

    /**
     * Returns the full physical display size including system bars: getRealMetrics from API 17,
     * the raw width and height methods through reflection on API 14 to 16 with the plain size as
     * fallback, and the plain size on older versions.
     */
    private int[] getRealDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int widthPixels = -1;
        int heightPixels = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            widthPixels = realMetrics.widthPixels;
            heightPixels = realMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            try {
                Method mRawWidth = Display.class.getMethod("getRawWidth");
                Method mRawHeight = Display.class.getMethod("getRawHeight");
                widthPixels = (Integer) mRawWidth.invoke(display);
                heightPixels = (Integer) mRawHeight.invoke(display);
            } catch (Exception ex) {
                widthPixels = display.getWidth();
                heightPixels = display.getHeight();
                Logger.error("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            widthPixels = display.getWidth();
            heightPixels = display.getHeight();
        }

        return new int[]{widthPixels, heightPixels};
    }

    /**
     * Returns the app's display area as reported by Display.getSize.
     */
    private int[] getDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point m_point = new Point();
        display.getSize(m_point);

        return new int[]{m_point.x, m_point.y};
    }

    /**
     * Fits the local preview into the split square by making it as tall as the capture aspect
     * requires and centring it vertically with a negative top margin. For a 540x540 square and a
     * 480x640 capture: ratio 640/480, targetHeight 720, both sides smaller so scaleX = 720/640 =
     * 1.125 and scaleY = 540/480 = 1.125, deltaheight 180, marginTop -90, pivot (270, 360).
     */
    private void applyScaledLayout(int parentWidth, int parentHeight, float captureWidth, float captureHeight) {
        float targetAspectRatio = captureWidth > captureHeight ? ((float) captureWidth / captureHeight) : ((float) captureHeight / captureWidth);
        int targetHeight = (int) (parentHeight * targetAspectRatio);
        float scaleY = 1;
        float scaleX = 1;
        // When the capture is larger than the target in both sides, no scaling is applied.
        if (captureWidth > parentWidth && captureHeight > targetHeight) {
            scaleY = 1;
            scaleX = 1;
        } else if ((captureHeight < targetHeight) && (captureWidth < parentWidth)) {
            scaleX = (float) (targetHeight) / captureHeight;
            scaleY = (float) parentWidth / captureWidth;
        } else if (captureHeight < targetHeight) {
            scaleX = (float) (targetHeight) / captureHeight;
            scaleY = 1;
        } else if (captureWidth < parentWidth) {
            scaleX = 1;
            scaleY = (float) parentWidth / captureWidth;
        }
        int deltaheight = targetHeight - parentHeight;

        int centerX = parentWidth / 2;
        int centerY = targetHeight / 2;

        int marginTop = -deltaheight / 2;
        Matrix mat = new Matrix();
        mat.setScale(scaleX, scaleY, centerX, centerY);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(parentWidth, targetHeight);
        params.setMargins(0, marginTop, 0, 0);

        localVideoProducer.setLayoutParams(params);
        localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(parentWidth, targetHeight));
        localVideoProducer.setTransform(mat);
        localVideoProducer.invalidate();
    }

    /**
     * Handles engine UI events. NO_AUDIO, TERMINATED and CLOSE_ANSWERING_INCOMING stop both the
     * clock and the answering timer, and the first two also disable the end-call button. AUDIO
     * swaps the answering timer for the clock, VIDEO_ON forwards the remote video flag, and
     * REMOTE_RESUME falls through into default after possibly showing the call.
     */
    @Override
    public void onUiEvent(ZangiUIEventArgs args) {
        switch (args.getUiType()) {
            case NO_AUDIO: {
                Logger.info(TAG, "PING-PONG processUIEvent NO_AUDIO");
                if (endCallButton != null) {
                    endCallButton.setEnabled(false);

                }

                if (waitingTask != null) {
                    // The timer is cancelled and purged and the task nulled, so startInCallTimer
                    // can later create a fresh timer.
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    waitingTask.cancel();
                    waitingTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }

                // Without the front camera, switchCamera(true) is called when the audio ends.
                if (callSession != null && !callSession.isFrontCamera()) {
                    setVideoEnabled(true);
                }

                break;
            }

            case AUDIO: {
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                    // The clock starts only while the answering task is still pending; an AUDIO
                    // event after it has been cleared does nothing.
                    startInCallTimer();
                }
                break;
            }
            case TERMINATED: {
                Logger.error(TAG, "ScreenVideoCall TERMINATED called");
                Activity a = getActivity();
                if (a != null) {
                    // After the call ends, the volume keys control the ring stream again.
                    a.setVolumeControlStream(AudioManager.STREAM_RING);
                }

                if (endCallButton != null) {
                    endCallButton.setEnabled(false);
                }

                if (waitingTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    waitingTask.cancel();
                    waitingTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }

                // Shows the call-ended text as the toolbar title.
                if (timerTextView != null) {
                    toolbar.setTitle(R.string.call_end);
                }

                if (callSession != null && !callSession.isFrontCamera()) {
                    setVideoEnabled(true);
                }

                break;
            }
            case CLOSE_ANSWERING_INCOMING: {
                Logger.info(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if (waitingTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    waitingTask.cancel();
                    waitingTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                break;
            }
            case VIDEO_ON: {
                // The recipient field of the event carries the remote video flag string passed to
                // handleVideoOnEvent.
                String videoOn = args.getRecipient();

                Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive VIDEO_ON videoOn = " + videoOn);
                handleVideoOnEvent(videoOn);
                break;
            }
            case REMOTE_RESUME: {
                // The active call is shown only while the app is in the background; control then
                // falls through to default.
                if (SystemServiceManager.INSTANCE.isAppInBackground()) {
                    getNavigator().showActiveCall();
                }
            }
            default:
                break;
        }
    }

    /**
     * For "0" it restarts the one-second reset timer, cancelling any earlier one, so only the
     * latest off event fires: two "0" events 400 ms apart reset the video once, one second after
     * the second. The same value then updates the poor-connection banner.
     */
    public void handleVideoOnEvent(String videoOn) {
        if (videoOn.equals("0")) {
            if (videoOffTimer != null) {
                videoOffTimer.cancel();
            }
            videoOffTimer = new NamedTimer("Video off tomer");
            videoOffTimer.schedule(createPreviewResetTask(), 1000);
        }
        processVideoCallConnection(videoOn);
    }

    /**
     * Lays out the split band; callers pass screenWidth/2 for both sizes. The remote frame is half
     * the screen wide and tall and sits delta_Y/2 above its container's top: at 1080x1920,
     * half_height 960, delta_Y 420 and offset -210, which puts the frame's middle at 480 - 210 =
     * 270, the centre of the 540 px band.
     */
    public void layoutRemoteView(int width, int height) {
        int half_height = screenHeight / 2;
        int half_width = screenWidth / 2;

        int delta_Y = screenHeight / 2 - screenWidth / 2;
        int delta_Y_LocalVideo = -delta_Y / 2;

        if (!callSession.isVideoEnabled2()) {
            switchCameraImage.setBackgroundResource(R.drawable.video);

        } else {
            switchCameraImage.setBackgroundResource(R.drawable.switch_camera);
        }


        // The session's preview sides are taken swapped, height as width, before the local square
        // is fitted.
        int previewWidth = callSession.getPreviewHeight();
        int previewHeight = callSession.getPreviewWidth();
        double scalex = (width * 1.00) / previewWidth;
        double scaley = (height * 1.00) / previewHeight;

        int needReizeheight = height;
        int needReizewidth;
        Logger.info(TAG, "previewWidth " + previewWidth + "previewHeight " + previewHeight);
        if (scalex > scaley) {
            Logger.info(TAG, "scalex > scaley " + scalex + " " + scaley);
            needReizeheight = (int) (scalex * previewHeight);
            needReizewidth = width;
        } else {
            Logger.info(TAG, "scalex < scaley or scalex == scaley  " + scalex + " " + scaley);
            needReizewidth = (int) (scaley * previewWidth);
        }


        // The local preview is fitted into a half_width square by applyScaledLayout.
        if (needReizewidth > needReizeheight) {
            applyScaledLayout(half_width, half_width, previewWidth, previewHeight);
        } else {
            applyScaledLayout(half_width, half_width, previewWidth, previewHeight);
        }
        layoutMaximizeButton();
        switchCameraImage.bringToFront();

        // The remote container sits beside the local square, shifted by width from the left, or
        // from the right in right-to-left layouts; the margin is only set while a context is
        // available.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(half_width, half_height);
        if (getContext() != null && getContext().getResources() != null) {
            if (RtlUtils.INSTANCE.isRtl()) {
                params.setMargins(0, 0, width, 0);
            } else {
                params.setMargins(width, 0, 0, 0);
            }
        }

        remoteAbsLayout.setLayoutParams(params);


        remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(half_width, half_height, 0, delta_Y_LocalVideo));


        // The camera button shows selected only when local video is on and the video permissions
        // are held.
        if (callSession.isVideoEnabled2()) {
            if (isVideoSelected()) {
                cameraButton.setImageResource(R.drawable.video_select);
            } else {
                cameraButton.setImageResource(R.drawable.video_unselect);
            }
        } else {
            cameraButton.setImageResource(R.drawable.video_unselect);
        }
    }

    /**
     * These callbacks are left empty; this screen follows audio routing through onRoutingIdle,
     * onRoutingReset, onHeadsetConnected and onHeadsetDisconnected.
     */
    @Override
    public void onScoAudioConnected() {
    }

    @Override
    public void onHeadsetConnected2() {

    }

    @Override
    public void onHeadsetDisconnected2() {
    }

    @Override
    public void onScoAudioDisconnected() {

    }

    @Override
    public void onAudioRoutedToSpeaker() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getAppInstance().getAudioRouter().getCallAudioNotifier().addListener(this);
        getAppInstance().getAudioRouter().getMediaStateNotifier().addListener(this);
        getAppInstance().getAudioRouter().getStatisticNotifier().addListener(this);
        bluetoothAvailable = getAppInstance().getAudioRouter().getCallAudioNotifier().isConnected();
        headsetAvailable = getAppInstance().getAudioRouter().getMediaStateNotifier().isConnected();
        getActivity().registerReceiver(audioRouteReceiver, new IntentFilter(AppConstants.SHOW_CHAT_IN_VIDEO_CALL), Context.RECEIVER_NOT_EXPORTED);
        Logger.info(TAG, "!!!!!onAttach");

    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onConfigurationChanged(Configuration newConfig) {

        if (callSession != null) {
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            int height = display.getHeight();
            int width = display.getWidth();
            if (height > width) {
                underlineImage.setVisibility(View.VISIBLE);
            } else {
                underlineImage.setVisibility(View.GONE);
            }
            switch (rotation) {
                case Surface.ROTATION_90:
                    callSession.updateRotation(true);
                    updatePreviewLayout();
                    break;
                case Surface.ROTATION_180:
                    callSession.updateRotation(true);
                    updatePreviewLayout();
                    break;
                case Surface.ROTATION_270:
                    callSession.updateRotation(true);
                    updatePreviewLayout();
                    break;
                default:
                    callSession.updateRotation(true);
                    updatePreviewLayout();
                    break;
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZangiWrapper.addStatisticListener(this);
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_call_menu, menu);
        switchCameraItem = menu.findItem(R.id.switch_camera_button);
        speakerItem = menu.findItem(R.id.speaker_button);
        setSpeakerIcon(selectedAudioRoute);
        setSwitchCameraIcon(selectedCameraIcon);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreateView");
        // Builds the whole screen. The order matters: toolbar and session first, then
        // maxChatHeight, the keyboard listener and view binding, then restoring local video,
        // attaching the renderer, starting the answering or call timer, mute state and the
        // conversation.
        weakInstance = new WeakReference<>(this);
        // Keeps the screen on for the call both through the window flag and on the root view.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootLayout = (SoftKeyboardHandledLinearLayout) inflater.inflate(R.layout.view_call_incall_video, container, false);
        Bundle args = new Bundle();
        args.putBoolean("ankap", true);
        // The toolbar becomes the action bar with home shown as up; its home button reaches
        // onOptionsItemSelected, which toggles the chat.
        toolbar = (Toolbar) rootLayout.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setShowHideAnimationEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (!rootLayout.getKeepScreenOn()) {
            rootLayout.setKeepScreenOn(true);
        }
        // The session is captured once here; every later null check refers to this value, and a
        // null session finishes the activity below.
        callSession = CallSession.getCurrentSession();
        screenHeight = getPreferences().getScreenHeight();
        screenWidth = getPreferences().getScreenWidth();
        // Uses the portrait navigation-bar height because the chat only opens in portrait.
        maxChatHeight = screenHeight - screenWidth / 2 - getNavigationBarHeight(MainApplication.Companion.getContext(), Configuration.ORIENTATION_PORTRAIT) - getStatusBarHeight();

        // Resizes the chat panel around the soft keyboard using the root layout's delta. On show,
        // deltas between 100 and 200 are treated as 0, and deltas over 300 are reduced by
        // keyboardOffset before the result is subtracted from the panel height, capped at
        // maxChatHeight.
        rootLayout.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityListener() {
            int keyboardOffset = 0;

            @Override
            public void onSoftKeyboardShow() {
                if (rootLayout.delta > 100 && rootLayout.delta < 200) {
                    rootLayout.delta = 0;
                }
                if (rootLayout.delta > 300) {
                    rootLayout.delta = rootLayout.delta - keyboardOffset;
                }

                setChatHeight(Math.min(chatDragView.getHeight(), maxChatHeight) - rootLayout.delta);
            }

            @Override
            public void onSoftKeyboardHide() {
                // On hide, a positive delta restores the full panel after a 200 ms delay through
                // keyboardTimer; otherwise it is restored at once.
                keyboardOffset = 0;
                if (rootLayout.delta > 0) {
                    keyboardTimer = new NamedTimer("keyboard_timer");
                    keyboardTimer.schedule(createKeyboardTimerTask(), 200);

                } else {
                    setChatHeight(maxChatHeight);
                }
            }
        });

        chatDragView = (RelativeLayout) rootLayout.findViewById(R.id.dragView);
        videoFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
        remoteAbsLayout = (AbsoluteLayout) rootLayout.findViewById(R.id.remote_abs_layout);
        slidingLayout = (RelativeLayout) rootLayout.findViewById(R.id.sliding_layout);
        localVideoLayout = (RelativeLayout) rootLayout.findViewById(R.id.local_video_relative_layout);
        // bindViews needs rootLayout, which is inflated above.
        bindViews();
        toggleCameraImage = (ImageView) rootLayout.findViewById(R.id.toggle_camera_image_view);
        verticalDivider = rootLayout.findViewById(R.id.video_vertical_divider_line);
        switchCameraImage = (ImageView) rootLayout.findViewById(R.id.turn_on_camera_in_swipe);
        maximizeImage = (ImageView) rootLayout.findViewById(R.id.maximize_view);
        underlineImage = (ImageView) rootLayout.findViewById(R.id.video_call_underline);
        dragStartX = 0;
        dragStartY = 0;
        optionsLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_options);
        lowDataTextView = (TextView) rootLayout.findViewById(R.id.low_data_tv);
        final TextView lowDataTextBubble = (TextView) rootLayout.findViewById(R.id.low_data_bubble);
        // Tapping the low-data label toggles its explanatory bubble.
        lowDataTextView.setOnClickListener(view -> {
            if (lowDataTextBubble.getVisibility() == View.VISIBLE) {
                lowDataTextBubble.setVisibility(View.GONE);
            } else {
                lowDataTextBubble.setVisibility(View.VISIBLE);
            }
        });
        nestedOptionsLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_options_nested);
        lowDataInfoLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_low_data_info);
        // The low-data banner starts visible in low data mode; animateChatPanel hides it while the
        // chat is shown.
        if(lowDataMode){
            lowDataInfoLayout.setVisibility(View.VISIBLE);
        }
        videoFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
        timerTextView = (TextView) rootLayout.findViewById(R.id.timer_text_view);
        cameraButton = (ImageView) rootLayout.findViewById(R.id.choose_camera_button);
        speakerOptionsLayout = (RelativeLayout) rootLayout.findViewById(R.id.speaker_options);
        speakerImage = (ImageView) rootLayout.findViewById(R.id.speaker_opt);
        endCallButton = (LinearLayout) rootLayout.findViewById(R.id.end_call_button);
        microphoneButton = (ImageView) rootLayout.findViewById(R.id.microphone_button);
        localVideoProducer = (MyProxyVideoProducerPreview) rootLayout.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
        remoteVideoRenderer = (NativeGL20RendererYUV) rootLayout.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
        remoteFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.remote_frame_layout);
        bluetoothLayout = (RelativeLayout) rootLayout.findViewById(R.id.bluetooth_layout);
        headsetLayout = (RelativeLayout) rootLayout.findViewById(R.id.headset_layout);
        headsetImage = (ImageView) rootLayout.findViewById(R.id.headset_opt);
        bluetoothImage = (ImageView) rootLayout.findViewById(R.id.bluetooth_tm);
        speakerLayout = (RelativeLayout) rootLayout.findViewById(R.id.speaker_layout);
        selectedAudioImage = (ImageView) rootLayout.findViewById(R.id.selected_img);
        RelativeLayout videoSettingsLayout = (RelativeLayout) rootLayout.findViewById(R.id.video_settings_layout);
        bcTextView = (TextView) rootLayout.findViewById(R.id.bc_count);
        p2pTextView = (TextView) rootLayout.findViewById(R.id.p2p_count);
        videoP2pTextView = (TextView) rootLayout.findViewById(R.id.video_p2p_count);
        // In debug builds the p2p labels start from the last saved statistic strings, "_" when
        // none was saved.
        if (AppConstants.DEBUG) {
            p2pTextView.setVisibility(View.VISIBLE);
            videoP2pTextView.setVisibility(View.VISIBLE);
            videoP2pTextView.setText(PreferencesService.getInstance().getString("updateP2PStatistic_video", "_"));
            p2pTextView.setText(PreferencesService.getInstance().getString("updateP2PStatistic", "_"));
        } else {
            p2pTextView.setVisibility(View.GONE);
            videoP2pTextView.setVisibility(View.GONE);
        }
        rxTextView = (TextView) rootLayout.findViewById(R.id.rx_text_view);
        txTextView = (TextView) rootLayout.findViewById(R.id.tx_text_view);
        avTextView = (TextView) rootLayout.findViewById(R.id.av_text_view);
        cameraButton.setOnClickListener(chooseCameraListener);
        endCallButton.setOnClickListener(endCallListener);
        microphoneButton.setOnClickListener(micClickListener);
        bluetoothLayout.setOnClickListener(bluetoothClickListener);
        headsetLayout.setOnClickListener(headsetClickListener);
        speakerLayout.setOnClickListener(speakerClickListener);
        localVideoLayout.setOnTouchListener(dragTouchListener);
        if (AppConstants.DEBUG) {
            videoSettingsLayout.setVisibility(View.VISIBLE);
        } else {
            videoSettingsLayout.setVisibility(View.GONE);
        }

        // VIDEO_ENABLED, written by updateVideoUi, restarts local video when it was on last time.
        if (getPreferences().getBoolean(AppConstants.VIDEO_ENABLED, false)) {
            startStopVideo(true);
            if (isVideoSelected()) {
                cameraButton.setImageResource(R.drawable.video_select);
            } else {
                cameraButton.setImageResource(R.drawable.video_unselect);
            }
        } else {
            cameraButton.setImageResource(R.drawable.video_unselect);
        }
        // Touches on the remote video toggle the controls, while touches on the band feed the
        // swipe detector.
        remoteVideoRenderer.setOnTouchListener( (v,event) -> onRemoteVideoTouch(v,event));
        rootLayout.setKeepScreenOn(true);
        isVideoScreenVisible = true;
        videoFrameLayout.setOnTouchListener( (v,event) -> onLocalVideoTouch(v,event));
        switchCameraImage.setOnClickListener(switchCameraListener);
        maximizeImage.setOnClickListener(maximizeListener);
        // Shows the last bc value saved by updateBCStatistic, 6 when none was saved.
        bcTextView.setText(String.format("bc: %d", getPreferences().getInt("BC_COUNT", 6)));
        attachVideoRenderer(true);
        // The producer calls prevAvail when its preview becomes available; onPreviewAvailable then
        // lays it out and drops the callback.
        localVideoProducer.prevAvail = () -> onPreviewAvailable();
        NotificationHelper.getInstance().getCallController().setVideoStreamEnabled(true);
        setSwitchCameraIcon(R.drawable.switch_camera);
        if (callSession != null) {
            // A call that has not connected yet gets the answering title after 1500 ms; a
            // connected call starts the clock now.
            if (!callSession.isCallConnected()) {
                audioWaitingTimer = new NamedTimer("Audio Waiting Timer");
                audioWaitingTask = createAnsweringTask();
                audioWaitingTimer.schedule(audioWaitingTask, 1500);
            } else {
                startInCallTimer();
            }
            // A call muted at start gets the muted state and icon; the check that follows then
            // syncs state and icon with isMuted in either direction.
            if (callSession != null && callSession.isMutedOnStart()) {
                callSession.updateMuteState(true);
                microphoneButton.setImageResource(R.drawable.mic_select);

            }
            if (callSession != null) {
                if (callSession.isMuted()) {
                    callSession.updateMuteState(true);
                    microphoneButton.setImageResource(R.drawable.mic_select);
                } else {
                    callSession.updateMuteState(false);
                    microphoneButton.setImageResource(R.drawable.mic_video);
                }
            } else {
                getActivity().finish();
            }
            // Sets up remoteNumber and the conversation for the caller, which animateChatPanel
            // needs before the chat can open.
            Contact callerContact = ContactsSyncService.INSTANCE.getContactByFullNumber(callSession.getCallerNumber());

            String remoteAddress = callSession.getCallerNumber();

            startConversation(remoteAddress, callerContact);
        } else {
            getActivity().finish();
        }
        // Registered last, after the views the rotation handler touches are bound.
        registerCameraRotation();

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callSession != null) {
            callSession.releaseVideo();
            boolean isSpeakerphoneOn = SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn();
            if (isSpeakerphoneOn) {
                callSession.setVideoMuted(false);
            }
        }
        if (weakInstance != null && weakInstance.get() == this) {
            isVideoCallActive = false;
            weakInstance = null;
        }
        hideKeyboard(rootLayout);
        Logger.info(TAG, "!!!!!onDestroy");
        ZangiWrapper.removeStatisticListener(this);
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    @Override
    public void onDetach() {
        hideKeyboard(rootLayout);
        Logger.info(TAG, "!!!!!onDetach");
        // Resets the calling activity's static chat-button state flag to false.
        CallingFragmentActivity.chatScreenButtonsState = false;
        if (inCallTimer != null) {
            inCallTimer.cancel();
        }
        if (keyboardTimer != null) {
            keyboardTimer.cancel();
            keyboardTimer = null;
        }
        isVideoScreenVisible = false;
        if (callSession != null) {
            callSession.releaseVideo();
            boolean isSpeakerphoneOn = SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn();
            if (isSpeakerphoneOn) {
                callSession.setVideoMuted(false);
            }
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getAppInstance().getAudioRouter().getCallAudioNotifier().removeListener(this);
        getAppInstance().getAudioRouter().getMediaStateNotifier().removeListener(this);
        getAppInstance().getAudioRouter().getStatisticNotifier().removeListener(this);
        getActivity().unregisterReceiver(audioRouteReceiver);
        hideKeyboard(rootLayout);
        CallHelper.requestCallPermission(false);
        isVideoCallActive = false;
        NotificationHelper.getInstance().getCallController().setVideoStreamEnabled(true);
        if (ZangiConversationManager.INSTANCE.getConversationScreenRef() != null &&
                ZangiConversationManager.INSTANCE.getConversationScreenRef().get() != null &&
                getActivity() == ((SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get()).getActivity()) {

            try {
                FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
                // The conversation fragment is removed through the same activity's fragment
                // manager, since the check above made sure it belongs to it.
                tr.remove((Fragment) ZangiConversationManager.INSTANCE.getConversationScreenRef().get());
                tr.commit();
            } catch (Exception e) {
                Logger.error(TAG, "error -> " + e);
            }
            ZangiConversationManager.INSTANCE.setConversationScreenRef(null);
        }
        super.onDetach();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onSendMessageClick();
        } else if (itemId == R.id.speaker_button) {
            toggleSpeakerOptions();
        } else if (itemId == R.id.switch_camera_button) {
            onSwitchCameraClick();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        handleLifecycleState(1);
        if (hideControlsTimer != null) {
            hideControlsTimer.cancel();
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (callSession != null && callSession.isVideoEnabled2()) {
            switchCameraItem.setVisible(true);
        } else {
            switchCameraItem.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handleLifecycleState(0);
        Logger.info(TAG, "!!!!!onResume");
        int rotation = getActivity().getRequestedOrientation();
        if (rotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        getPreferences().setInt(AppConstants.CURRENT_CALL_SCREEN, 3);

        restoreAudioRoute();

        if (ImageLoader.getImageCache() != null) {
            ImageLoader.getImageCache().clearAll();
        }

        if (callSession != null) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            rotation = display.getRotation();
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
                if (rotation == Surface.ROTATION_270) {
                    callSession.updateRotation(true);
                }
                if (rotation == Surface.ROTATION_0) {
                    callSession.updateRotation(true);
                }
                if (rotation == Surface.ROTATION_90) {
                    callSession.updateRotation(true);
                }
            }
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.info(TAG, "!!!!!onViewCreated");
        Logger.info("video CALL SCREEN", "!!!!!onViewCreated");

        if (callSession != null && callSession.isVideoEnabled2()) {
            startStopVideo(true);
            if (callSession.isFrontCamera()) {
                if (isVideoSelected()) {
                    cameraButton.setImageResource(R.drawable.video_select);
                }
            } else {
                setVideoEnabled(true);
                if (isVideoSelected()) {
                    cameraButton.setImageResource(R.drawable.video_select);
                }
            }
        }
    }

    @Override
    public void onRoutingIdle() {
        headsetAvailable = false;
        if (getAppInstance().getAudioRouter().isHeadsetConnected()) {
            setSpeakerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (callSession != null) {
                callSession.setVideoMuted(true);
                getAppInstance().getAudioRouter().routeToSpeaker();
            }
        }
    }

    @Override
    public void onHeadsetDisconnected() {
        bluetoothAvailable = false;
        if (getAppInstance().getAudioRouter().isBluetoothConnected()) {
            setSpeakerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (callSession != null) {
                callSession.setVideoMuted(true);
                getAppInstance().getAudioRouter().routeToSpeaker();
            }
        }
    }

    @Override
    public void onRoutingReset() {
        headsetAvailable = true;

        NotificationHelper.getInstance().getAudioRouter().routeToHeadset();

        setSpeakerIcon(R.drawable.headset);
        callSession.setVideoMuted(false);
        bluetoothLayout.setVisibility(View.VISIBLE);
        speakerOptionsLayout.setVisibility(View.INVISIBLE);
        headsetLayout.setVisibility(View.GONE);
        speakerLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public void onHeadsetConnected() {
        bluetoothAvailable = true;
        if (getAppInstance().getAudioRouter().isBluetoothConnected()) {
            setSpeakerIcon(R.drawable.bluetooth);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptionsLayout.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            callSession.setVideoMuted(false);
        }
    }

    @Override
    public void processVideoCall(String videoPlayed) {
        if (videoPlayed != null) {
            poorConnectionLayout.setVisibility(View.GONE);
            if (videoPlayed.equals("1")) {
                remoteVideoRenderer.setBackgroundResource(0);
            }
            if (videoPlayed.equals("0") && isVideoCallActive) {
                remoteVideoRenderer.setBackgroundColor(Color.BLACK);
            }
            if (isVideoCallActive) {
                layoutRemoteView((int) screenWidth / 2, (int) screenWidth / 2);
            } else {
                updatePreviewLayout();
            }
        }
    }

    @Override
    public void processVideoCallConnection(String value) {
        if (value != null) {
            if (getContext() != null && getContext().getResources() != null) {
                if (value.equals("0")) {
                    poorConnectionLayout.setVisibility(View.VISIBLE);
                    poorConnectionText.setText(getContext().getResources().getString(R.string.poor_connection));
                } else if (value.equals("3")) {
                    poorConnectionLayout.setVisibility(View.VISIBLE);
                    poorConnectionText.setText(getContext().getResources().getString(R.string.video_paused));
                    poorConnectionLayout.bringToFront();
                } else {
                    poorConnectionLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void updateBCStatistic(final int bc, final int bcCount1, final int bcCount2) {
        Logger.info("statisticsBCHandler", "ScreenVideoCall");
        if (getActivity() != null) {
            getActivity().runOnUiThread( () -> updateBcStatisticView(bc,bcCount1,bcCount2));
        }
        getPreferences().setInt("BC_COUNT", bc);
    }

    @Override
    public void updateP2PStatistic(final String p2pSt, final boolean isVideoP2p) {
        Logger.info("updateP2PStatistic", "ScreenVideoCall_ " + p2pSt);
        if (getActivity() != null) {
            getActivity().runOnUiThread( () -> updateP2pStatisticView(isVideoP2p,p2pSt));
        }
    }

    @Override
    public void updateStatistic(final int rxCount, final int txCount, final double fps, final double rxJitter, final double txJitter, final int lr, final int rr) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppConstants.DEBUG) {
                        rxTextView.setText(String.format("rx: %d", rxCount));
                        txTextView.setText(String.format("tx: %d", txCount));
                        avTextView.setText(String.format("av: %.2f, %.2f, %.2f [%d]{%d}", fps, rxJitter, txJitter, lr, rr));
                    }
                }
            });
        }
    }

    /**
     * The camera button goes through the permission check before toggling video.
     */
    private View.OnClickListener chooseCameraListener = (v) -> onPermissionClick(v);

    private View.OnClickListener maximizeListener = (v) -> onCloseChatClick(v);

    /**
     * Overlay switch-camera handler, same logic as onSwitchCameraClick: with video on it flips the
     * camera, otherwise it turns video on and lays out the split square.
     */
    private View.OnClickListener switchCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callSession.isVideoEnabled2()) {
                if (!callSession.isFrontCamera()) {
                    setVideoEnabled(true);
                } else {
                    setVideoEnabled(false);
                }
            } else {
                startStopVideo(true);
                layoutRemoteView((int) screenWidth / 2, (int) screenWidth / 2);
                switchCameraImage.setBackgroundResource(R.drawable.switch_camera);
                switchCameraImage.bringToFront();

            }

        }
    };

    /**
     * The button is disabled while both timers are stopped and the call is hung up, then enabled
     * again; stopping the timers first keeps a tick from writing a title during hang-up.
     */
    private View.OnClickListener endCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            endCallButton.setEnabled(false);
            if (waitingTask != null) {
                inCallTimer.cancel();
                inCallTimer.purge();
                waitingTask.cancel();
                waitingTask = null;
            }
            if (audioWaitingTask != null) {
                audioWaitingTask.cancel();
                audioWaitingTask = null;
                audioWaitingTimer.cancel();
                audioWaitingTimer.purge();
            }

            hangUpCall();
            endCallButton.setEnabled(true);
        }
    };

    /**
     * Handles the SHOW_CHAT_IN_VIDEO_CALL broadcast and ignores it in landscape; the boolean read
     * into isLandscape is the intent's "show" extra. If the chat for the intent's jid is already
     * open, split mode updates the current jid and badge, and otherwise a true flag expands the
     * panel. A different chat with the flag true is opened from the intent and the panel expanded
     * when not already split.
     */
    private BroadcastReceiver audioRouteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            boolean isLandscape = intent.getBooleanExtra("show", false);
            if (display.getHeight() < display.getWidth()) {
                return;
            }
            Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "VIDEO_CALL" + isLandscape);
            if (ZangiConversationManager.INSTANCE.isChatOpenFor(intent.getStringExtra("com.zalrebex.elloapp.c_jid"))) {
                if (isVideoCallActive) {
                    getServiceHandler().deleteGroupMembers(ZangiConversationManager.INSTANCE.getCurrentJid());
                    getAppInstance().setCurrentJid(ZangiConversationManager.INSTANCE.getCurrentJid());
                    if (getActivity() != null) {
                        BadgeManager.CallNotification.show();
                    }
                } else {
                    if (isLandscape) {
                        animateChatPanel(true);
                    }
                }
                return;
            }

            if (isLandscape) {
                ZangiConversationManager.INSTANCE.setOpeningNewChat(true);
                ZangiConversationManager.INSTANCE.openConversationFromIntent(intent, getActivity(), R.id.conversation_list_layout);
                if (!isVideoCallActive) {
                    if (isLandscape) {
                        animateChatPanel(true);
                    }
                }
            }
        }
    };
}
