/*
 * Drives the ringing screen on the shared unavailable layout and reads the caller from
 * CallSession.getCurrentSession each time instead of keeping a session. onCreateView reuses the
 * retry button as answer and the hang button as decline, then showCallInfo fills in the caller and
 * the info line. updateConnectionStatus and onUiEvent later overwrite that line. The
 * connectionLost flag is shared state: while it is set, showCallInfo leaves the
 * waiting-for-network text in place.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.screens.BaseCallFragment;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.utils.UiUtils;

/**
 * The ringing screen of an incoming call: who calls, answer and decline. Answering connects the
 * current session (with local video when the caller asked for video); the call screen then moves
 * on when the engine reports the call connected.
 */
public class IncomingCallFragment extends BaseCallFragment implements UiEventListener {

    private static final String TAG = IncomingCallFragment.class.getCanonicalName();

    private View rootView;
    private TextView displayNameView;
    private TextView numberView;
    private TextView infoText;
    private ImageView avatarImage;
    private ImageView answerButton;
    private ImageView declineButton;
    /**
     * Set by updateConnectionStatus and read by showCallInfo, so a redraw of the caller does not
     * hide the waiting text.
     */
    private boolean connectionLost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept so that showCallInfo, which can be called from outside, can tell
        // whether the view exists yet.
        rootView = inflater.inflate(R.layout.screen_unavailable, container, false);
        displayNameView = (TextView) rootView.findViewById(R.id.dial_display_name);
        numberView = (TextView) rootView.findViewById(R.id.dial_display_number);
        infoText = (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
        avatarImage = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        // The layout's retry button serves as answer, and its icon is changed to the call icon
        // below.
        answerButton = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);
        declineButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        rootView.findViewById(R.id.chat_image_view).setVisibility(View.GONE);
        rootView.findViewById(R.id.unavailable_keypad_button).setVisibility(View.GONE);
        rootView.findViewById(R.id.no_answer_text).setVisibility(View.GONE);
        answerButton.setImageResource(R.drawable.ic_action_call);
        UiUtils.setTextDirectionRtl(displayNameView);

        answerButton.setOnClickListener(view -> answer());
        declineButton.setOnClickListener(view -> decline());
        // An empty info string gives the default incoming line, with the video or voice text
        // chosen by isVideoRequested.
        showCallInfo("");
        return rootView;
    }

    /**
     * Shows the caller; info, when not empty, replaces the "incoming call" line.
     */
    public void showCallInfo(String info) {
        CallSession session = CallSession.getCurrentSession();
        // Before onCreateView, or with no current call, nothing is drawn. A later call redraws the
        // whole caller block.
        if (rootView == null || session == null) {
            return;
        }
        String number = session.getRemoteNumber();
        Contact contact = ContactsSyncService.INSTANCE.getContactByFullNumber(number);
        numberView.setText(number);
        String parsed = AppUtils.parsePhoneNumberWithoutPlus(number, AppUtils.getIdentityZipCode(), true);
        boolean named = loadContactAvatar(contact, avatarImage, (ImageView) rootView.findViewById(R.id.calling_screen_bg),
                rootView.findViewById(R.id.bg_layer_view), displayNameView, parsed, 0, false, session.getCallId());
        // The call id is passed to loadContactAvatar as well. A true result hides the raw number
        // line.
        numberView.setVisibility(named ? View.GONE : View.VISIBLE);
        if (!connectionLost) {
            if (info != null && !info.isEmpty()) {
                infoText.setText(info);
            } else {
                infoText.setText(session.isVideoRequested() ? R.string.string_video_call_incoming : R.string.string_call_incoming);
            }
        }
    }

    /**
     * While the connection is lost the incoming line gives way to the waiting-for-network text.
     */
    public void updateConnectionStatus(boolean showCallState, boolean connected) {
        // Either flag is enough to count the connection as lost. For example, (true, false) shows
        // waiting-for-network, and (true, true) redraws the caller.
        connectionLost = !showCallState || !connected;
        if (connectionLost) {
            if (infoText != null) {
                infoText.setText(R.string.waiting_network);
            }
        } else {
            // Once back online, the caller and the default incoming line are drawn again. Any
            // custom info passed to showCallInfo earlier is not restored.
            showCallInfo("");
        }
    }

    private void answer() {
        CallSession session = CallSession.getCurrentSession();
        // If the call is already gone, tapping answer only runs the same close check as decline.
        if (session == null) {
            finishIfNoActiveCalls();
            return;
        }
        answerButton.setEnabled(false);
        // Whether local video starts follows whether the caller asked for video. It is stored in
        // the screen service's saved state under turnOnLocalVideoKey before connect runs.
        ZangiEngine.getInstance().getScreenService().getSavedState().putBoolean(AppConstants.turnOnLocalVideoKey, session.isVideoRequested());
        if (infoText != null) {
            infoText.setText(R.string.answering);
        }
        // If connect returns false, the call id is logged and answer is enabled again so the user
        // can retry. The "answering" text stays on screen.
        if (!session.connect()) {
            Logger.warn(TAG, "answer failed, session " + session.getCallId());
            answerButton.setEnabled(true);
        }
    }

    private void decline() {
        // Disabled before anything else so repeated taps do not send a second hang-up.
        declineButton.setEnabled(false);
        CallSession session = CallSession.getCurrentSession();
        if (session == null) {
            finishIfNoActiveCalls();
        } else if (session.isInFakeCallState()) {
            session.hangUpFakeCall();
        } else {
            session.hangUp();
        }
    }

    @Override
    public void onUiEvent(ZangiUIEventArgs args) {
        if (!isAdded()) {
            return;
        }
        switch (args.getUiType()) {
            case TERMINATED:
            case TERMWAIT:
                // A null answerButton means onCreateView never ran, so the other views are null
                // too and nothing is touched. TERMINATED and TERMWAIT both turn off both buttons
                // and show "call ended".
                if (answerButton != null) {
                    answerButton.setEnabled(false);
                    declineButton.setEnabled(false);
                    infoText.setText(R.string.call_end);
                }
                break;
            default:
                break;
        }
    }
}
