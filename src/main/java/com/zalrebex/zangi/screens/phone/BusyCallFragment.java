/*
 * Builds the busy-callee screen from the shared unavailable layout and fills it from the session
 * passed to setSession. onCreateView hides the unavailable and no-answer parts, shows the remote
 * user and wires the hang, retry and chat buttons. Later, onUiEvent switches the info line between
 * busy and failed as the engine reports. The session is read again when retry, chat and the video
 * check run, so it must stay the same object for the life of the view.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.screens.BaseCallFragment;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;

/**
 * Shown when the callee is busy, or the call failed or the number was incomplete: the callee, the
 * reason, and retry, chat and close.
 */
public class BusyCallFragment extends BaseCallFragment implements UiEventListener {

    private ZangiAVSessionUI session;
    private TextView infoText;
    private ImageView retryButton;

    /**
     * Must be called before onCreateView, which closes the activity when the session is null.
     */
    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_unavailable, container, false);
        // With no session the activity is finished and the inflated view is returned unfilled.
        // infoText then stays null, so onUiEvent drops every later event.
        if (session == null) {
            getActivity().finish();
            return rootView;
        }
        TextView displayName = (TextView) rootView.findViewById(R.id.dial_display_name);
        TextView number = (TextView) rootView.findViewById(R.id.dial_display_number);
        infoText = (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
        retryButton = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);
        ImageView hangButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        rootView.findViewById(R.id.unavailable_keypad_button).setVisibility(View.GONE);
        rootView.findViewById(R.id.no_answer_text).setVisibility(View.GONE);

        String remoteUser = session.getRemoteUser();
        number.setText(remoteUser);
        // The remote user is parsed without its plus against the user's own zip code, and the
        // result is the text given to loadContactAvatar.
        String parsed = AppUtils.parsePhoneNumberWithoutPlus(remoteUser, AppUtils.getIdentityZipCode(), true);
        boolean named = loadContactAvatar(ContactsSyncService.INSTANCE.getContactByFullNumber(remoteUser),
                (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar),
                (ImageView) rootView.findViewById(R.id.calling_screen_bg), rootView.findViewById(R.id.bg_layer_view),
                displayName, parsed, 0, false, null);
        // A true result from loadContactAvatar hides the raw number line, and false keeps it
        // visible below the name.
        number.setVisibility(named ? View.GONE : View.VISIBLE);
        infoText.setText(R.string.user_busy);

        hangButton.setOnClickListener(view -> {
            // Disabling the button first stops a double tap from running finishIfNoActiveCalls
            // twice.
            hangButton.setEnabled(false);
            finishIfNoActiveCalls();
        });
        retryButton.setOnClickListener(view -> {
            retryButton.setEnabled(false);
            // The call is placed again with the same remote user and call tag. The button is
            // enabled again only when checkAndMakeCall returns false, so a failed attempt can be
            // retried.
            if (!CallHelper.checkAndMakeCall(getActivity(), session.getRemoteUser(), session.getCallTag())) {
                retryButton.setEnabled(true);
            }
        });
        rootView.findViewById(R.id.chat_image_view).setOnClickListener(view -> {
            // The chat button calls startCallOrChat with false, then leaves this screen through
            // the same check as hang.
            startCallOrChat(session.getRemoteUser(), false);
            finishIfNoActiveCalls();
        });
        // For a video call the whole chat keypad group is hidden.
        if (session.isVideoCall()) {
            rootView.findViewById(R.id.chat_keypad_layout_id).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onUiEvent(ZangiUIEventArgs args) {
        // Events can arrive after the fragment is detached, or after onCreateView returned early
        // and infoText was never set. Both cases are dropped.
        if (!isAdded() || infoText == null) {
            return;
        }
        // Only FAILED and BUSY rewrite the line, and every other type keeps the current text. For
        // example, FAILED followed by any other event still shows "call failed".
        switch (args.getUiType()) {
            case FAILED:
                infoText.setText(R.string.call_failed);
                break;
            case BUSY:
                infoText.setText(R.string.user_busy);
                break;
            default:
                break;
        }
    }
}
