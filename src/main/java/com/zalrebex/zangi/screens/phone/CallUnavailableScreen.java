/*
 * Fragment shown when an outgoing call cannot reach the callee. It displays the callee's name,
 * number and avatar, and offers hang-up, retry, call-out and chat actions. setSession must be
 * called before onCreateView runs; otherwise the view finishes the activity at once. Call-layer
 * events arriving through onUiEvent switch the screen between a timeout state and an unavailable
 * state. Each switch sets the visibility and enabled flags of the retry and call-out keypads,
 * which fade in once the hang button's slide animation ends. Retry and call-out place new calls;
 * makeVoipCall works on a background thread and re-enables both buttons if no session starts.
 */
package com.zalrebex.zangi.screens.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.events.CallUiEventType;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseCallFragment;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.utils.UiUtils;

public class CallUnavailableScreen extends BaseCallFragment implements UiEventListener {

    private static final String TAG = CallUnavailableScreen.class.getCanonicalName();

    private View rootView;
    private TextView dialDisplayName;
    private TextView dialNumber;
    private ImageView avatarImage;
    private View keypadLayout;
    private TextView infoText;
    private TextView noAnswerText;
    private ImageView chatImageView;
    private LinearLayout retryKeypadLayout;
    private LinearLayout unavailableKeypadLayout;
    private ImageView callingScreenBg;

    /**
     * Call being reported on. When it is null, onCreateView finishes the activity and
     * checkConnectionBeforeRetry closes the screen.
     */
    private ZangiAVSessionUI session;
    private ImageView hangButton;
    private ImageView retryButtonImage;
    private ImageView unavailableButtonImage;

    private boolean callOutAllowed;
    /**
     * Read only in onCreateView for video calls, where NOT_FOUND selects the number_not_exist text
     * instead of the call-out text.
     */
    private CallUiEventType lookupResult;

    public CallUnavailableScreen() {
        onPhoneNumberSelected(TAG);
        setCurrentScreen(ScreenType.SCREEN_BUSY);
        // The call-out flag is read once, when the fragment is constructed, so later changes to
        // AppConstants.isCallOutEnabled do not affect this instance.
        callOutAllowed = AppConstants.isCallOutEnabled;
    }

    /**
     * Shared by the unavailable button and by the retry button for video calls. It asks for call
     * permission, then dials the remote user through makeVoipCall with an empty call tag, so the
     * result arrives asynchronously.
     */
    private void startCallOut() {
        CallHelper.requestCallPermission(false);
        Logger.info(TAG, "!!!!!Call out to" + session.getRemoteUser());
        makeVoipCall(session.getRemoteUser(), "");
    }

    /**
     * The right_to_left_stone animation runs on the hang button, not on the given view. The view
     * only fades in with alpha_swipe and becomes VISIBLE when that animation ends. If hangButton
     * is still null or the animation fails to load, nothing runs, so a view the caller set
     * INVISIBLE stays hidden.
     */
    private void slideInAnimation(final View view) {
        Animation rightToLeftAnim = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        if (hangButton != null && rightToLeftAnim != null) {
            hangButton.startAnimation(rightToLeftAnim);
            rightToLeftAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_swipe);
                    if (view != null) {
                        view.startAnimation(alphaAnim);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    // Closes the screen without a session; re-enables the button when offline
    private void checkConnectionBeforeRetry(final ImageView btn) {
        if(session == null) {
            finishIfNoActiveCalls();
            return;
        }

        // When connected, the button is left disabled on purpose. The click handler goes on to
        // place the call and re-enables the button itself if the call cannot be made.
        if(!getRegistrationManager().isConnected()) {
            showInfoMessage(R.string.not_connected);
            btn.setEnabled(true);
        }
    }

    /**
     * Handles REQUEST_TIME_OUT. The call-out keypad is hidden and its button disabled, while retry
     * is enabled. Video calls get only the call-out info text with every keypad hidden; voice
     * calls show the no-answer text and slide in the retry keypad.
     */
    private void showTimeoutState(boolean callVideo) {
        if(unavailableKeypadLayout != null) {
            unavailableKeypadLayout.setVisibility(View.GONE);
        }
        if(unavailableButtonImage != null) {
            unavailableButtonImage.setEnabled(false);
        }
        if (retryButtonImage != null) {
            retryButtonImage.setEnabled(true);
        }

        if(callVideo) {
            infoText.setText(R.string.user_unavailable_text_call_out);
            keypadLayout.setVisibility(View.GONE);
            retryKeypadLayout.setVisibility(View.GONE);
            if(unavailableKeypadLayout != null) {
                unavailableKeypadLayout.setVisibility(View.GONE);
            }
        } else {

            if(retryKeypadLayout != null) {
                retryKeypadLayout.setVisibility(View.VISIBLE);
            }

            if(noAnswerText != null) {
                noAnswerText.setVisibility(View.VISIBLE);
            }

            if(infoText != null) {
                infoText.setVisibility(View.INVISIBLE);
            }

            if (unavailableKeypadLayout != null) {
                retryKeypadLayout.setVisibility(View.INVISIBLE);
            }

            // The retry keypad becomes visible only after the hang button's slide animation
            // completes.
            slideInAnimation(retryKeypadLayout);
        }

    }

    /**
     * Handles UNAVAILABLE. The retry keypad is always hidden and its button disabled, so the only
     * action offered is call-out, and only for voice calls with callOutAllowed set.
     */
    private void showUnavailableState(boolean callVideo) {
        retryKeypadLayout.setVisibility(View.GONE);
        retryButtonImage.setEnabled(false);
        if(callVideo) {
            infoText.setText(R.string.user_unavailable_text_call_out);
            keypadLayout.setVisibility(View.GONE);
            unavailableKeypadLayout.setVisibility(View.GONE);
        } else {
            // For example, with call-out disabled the text becomes
            // user_unavvailable_text_no_call_out and both keypads end up GONE. With it enabled,
            // the call-out keypad starts INVISIBLE and slides in.
            infoText.setText(callOutAllowed ? R.string.user_unavvailable_text : R.string.user_unavvailable_text_no_call_out);
            if (callOutAllowed) {
                unavailableKeypadLayout.setVisibility(View.INVISIBLE);
                unavailableButtonImage.setEnabled(true);
                slideInAnimation(unavailableKeypadLayout);
            } else {
                unavailableKeypadLayout.setVisibility(View.GONE);
                retryKeypadLayout.setVisibility(View.GONE);
                unavailableButtonImage.setEnabled(false);
            }
        }
    }
    /**
     * The number is parsed without a leading plus using the identity zip code, and callTag is
     * passed as both tag arguments of startCallSession. The activity is captured on the calling
     * thread before the worker starts. A started session has its id stored in
     * CallSession.currentSessionId.
     */
    private void makeVoipCall(final String number, final String callTag) {
        final Activity activity = getActivity();
        Thread thread = new Thread("VoipCallThread") {
            @Override
            public void run() {
                String callNumber = AppUtils.parsePhoneNumberWithoutPlus(number, AppUtils.getIdentityZipCode(), true);
                AvSession avSession = CallHelper.startCallSession(activity, callTag, callNumber, callTag, true);
                if (avSession != null) {
                    Logger.info(TAG, "makeVoipCall Put Serializable Session Id = " + avSession.getSessionId() + " getActivityArgs()= " + getActivityArgs2().toString());
                    CallSession.currentSessionId = avSession.getSessionId();
                } else {
                    // A null session means no call was placed. Both buttons, which the click
                    // handlers disabled, are re-enabled on the UI thread because views may only
                    // change there.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            retryButtonImage.setEnabled(true);
                            unavailableButtonImage.setEnabled(true);

                        }
                    });
                }

            }
        };

        thread.start();
    }

    @Override
    public void onUiEvent(ZangiUIEventArgs args) {
        // Once the fragment is detached, the event is dropped before any view is touched.
        if (!isAdded()) {
            return;
        }
        ZangiAVSessionUI ui = args.getSession();
        switch (args.getUiType()) {
            case REQUEST_TIME_OUT: {
                Logger.info(TAG, "!!!!!REQUEST_TIME_OUT");
                Logger.info(TAG, "PING-PONG processUIEvent REQUEST_TIME_OUT");
                showTimeoutState(ui.isVideoCall());

                break;
            }

            case UNAVAILABLE: {
                Logger.info(TAG, "!!!!!UNAVAILABLE");
                Logger.info(TAG, "PING-PONG processUIEvent UNAVAILABLE");
                showUnavailableState(ui.isVideoCall());
                break;
            }
            // Any other event type lands here. Video calls hide both keypads. Voice calls with
            // internal call info get the retry keypad slid in. All remaining voice calls,
            // including those without call info, hide the chat keypad and show not_zangi_user.
            default: {
                Logger.info(TAG, "!!!!!DEFOULT");
                if (ui.isVideoCall()) {
                    if (retryKeypadLayout != null) {
                        retryKeypadLayout.setVisibility(View.GONE);
                    }
                    if (unavailableKeypadLayout != null) {
                        unavailableKeypadLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (args.getSession() != null && args.getSession().getCallInfo() != null && args.getSession().getCallInfo().isInternal()) {
                        if (this.retryKeypadLayout != null) {
                            this.retryKeypadLayout.setVisibility(View.INVISIBLE);
                        }
                        if (unavailableKeypadLayout != null) {
                            unavailableKeypadLayout.setVisibility(View.GONE);
                        }

                        slideInAnimation(retryKeypadLayout);
                    } else {
                        if (keypadLayout != null && infoText != null) {
                            keypadLayout.setVisibility(View.GONE);
                            infoText.setText(R.string.not_zangi_user);
                        }
                    }
                }
             }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Views are bound first so the early return on a missing session still yields an inflated
     * layout. After that, the avatar, the listeners and the video-call state are set up in order.
     */
    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreateView");
        rootView = inflater.inflate(R.layout.screen_unavailable, container, false);
        dialDisplayName = (TextView) rootView.findViewById(R.id.dial_display_name);
        dialNumber = (TextView) rootView.findViewById(R.id.dial_display_number);
        avatarImage = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        getResources().getDrawable(R.drawable.ic_default_contact_avatar);
        infoText = (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
        callingScreenBg = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
        chatImageView = (ImageView) rootView.findViewById(R.id.chat_image_view);
        keypadLayout = rootView.findViewById(R.id.chat_keypad_layout_id);
        noAnswerText = (TextView) rootView.findViewById(R.id.no_answer_text);

        if (session == null) {
            getActivity().finish();
            return rootView;
        }


        String dName;
        if (session.getRemoteUser().equals(session.getCallTag())) {
            if (TextUtils.isEmpty("")) {
                dName = session.getRemoteUser();
            } else {
                dName = session.getCallTag();
            }
        }else{
                dName = session.getRemoteUser();
        }

        if(TextUtils.isEmpty(dName)){
            dName = session.getRemoteUser();
        }

        String iso = AppUtils.getIdentityZipCode();

        // The contact is looked up by the remote user's full number. loadContactAvatar fills the
        // avatar, background and name views from it, and its success flag decides below whether
        // the raw number text stays visible.
        Contact contact = ContactsSyncService.INSTANCE.getContactByFullNumber(session.getRemoteUser());

        dialNumber.setText(dName);


        String parsedDialNumber = AppUtils.parsePhoneNumberWithoutPlus(dName, iso, true);
        boolean isSuccess = loadContactAvatar(contact, avatarImage, callingScreenBg, rootView.findViewById(R.id.bg_layer_view), dialDisplayName, parsedDialNumber, 0, false, null);

        // The resize is posted so it runs after layout, when the view has its size. The isAdded
        // check covers the fragment being detached before the runnable runs.
        dialDisplayName.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                fitTextSize(dialDisplayName, dialDisplayName.getTextSize());
            }
        });

        if (isSuccess) {
            dialNumber.setVisibility(View.GONE);
        } else {
            dialNumber.setVisibility(View.VISIBLE);
        }

        hangButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryKeypadLayout = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        retryButtonImage = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);
        unavailableButtonImage = (ImageView) rootView.findViewById(R.id.unavailable_keypad_button_image);
        unavailableKeypadLayout = (LinearLayout) rootView.findViewById(R.id.unavailable_keypad_button);


        UiUtils.setTextDirectionRtl(dialDisplayName);

        // Disabling the button first stops repeated taps from finishing the screen twice.
        hangButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hangButton.setEnabled(false);
                finishIfNoActiveCalls();
            }
        });

        // Retry disables its button, lets checkConnectionBeforeRetry handle a missing session or
        // an offline state, then repeats the same checks to stop. CALL_OUT_ACTION is stored as
        // false before dialing. Video calls retry through startCallOut. Voice calls use
        // checkAndMakeCall, and a false result re-enables the button.
        retryButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryButtonImage.setEnabled(false);
                checkConnectionBeforeRetry(retryButtonImage);
                if (session == null || !getRegistrationManager().isConnected()) {
                    return;
                }
                Logger.info(TAG, "!!!!!Make retry to" + session.getRemoteUser());
                getPreferences().putBoolean("CALL_OUT_ACTION", false);
                if (session.isVideoCall()) {
                    startCallOut();
                } else {
                    boolean result = CallHelper.checkAndMakeCall(getActivity(), session.getRemoteUser(), session.getCallTag());
                    if(!result) {
                        retryButtonImage.setEnabled(true);
                    }
                }
            }
        });

        // Without call-out, the unavailable keypad and its button are hidden and no click listener
        // is attached.
        if (callOutAllowed) {
            unavailableButtonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unavailableButtonImage.setEnabled(false);
                    checkConnectionBeforeRetry(unavailableButtonImage);
                    if (session == null || !getRegistrationManager().isConnected()) {
                        return;
                    }
                    startCallOut();
                }
            });
        } else {
            unavailableKeypadLayout.setVisibility(View.GONE);
            unavailableButtonImage.setVisibility(View.GONE);
        }

        chatImageView.setAlpha(250);
        chatImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The remote user is passed to startCallOrChat with false, and the screen then
                // closes if no other call is active.
                startCallOrChat(session.getRemoteUser(), false);
                finishIfNoActiveCalls();
            }
        });

        // For video calls the info text depends on lookupResult, and all three keypads are hidden,
        // so no retry or call-out action is offered.
        if (session.isVideoCall()) {
            int res = lookupResult == CallUiEventType.NOT_FOUND ? R.string.number_not_exist : R.string.user_unavailable_text_call_out;
            infoText.setText(res);
            keypadLayout.setVisibility(View.GONE);
            unavailableKeypadLayout.setVisibility(View.GONE);
            retryKeypadLayout.setVisibility(View.GONE);
        }


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Must be called before the view is created; onCreateView reads the session once and finishes
     * the activity if it is null.
     */
    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    /**
     * Takes effect only when set before onCreateView, the sole reader of this value.
     */
    public void setLookupResult(CallUiEventType lookupResult) {
        this.lookupResult = lookupResult;
    }
}
