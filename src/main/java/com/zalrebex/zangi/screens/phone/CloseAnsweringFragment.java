/*
 * Builds the call-ended screen from the shared unavailable layout and closes it on a timer.
 * onCreateView fills in the remote user when setSession gave one and posts closeTask on the main
 * handler after 1.5 seconds. The hang button closes the screen at once. The pending close is
 * removed when the view is destroyed or when an incoming or connected event arrives, so each
 * created view runs the task at most once.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.events.CallUiEventType;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.screens.BaseCallFragment;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;

/**
 * Shown when a call ends while it is still being answered: the other side and "call ended", then
 * the screen closes by itself unless another call is active.
 */
public class CloseAnsweringFragment extends BaseCallFragment implements UiEventListener {

    /**
     * The time, in milliseconds, between showing "call ended" and the automatic close.
     */
    private static final long CLOSE_DELAY_MS = 1500;

    private ZangiAVSessionUI session;
    /**
     * This checks isAdded because the delayed run can come after the fragment has left its
     * activity.
     */
    private final Runnable closeTask = () -> {
        if (isAdded()) {
            finishIfNoActiveCalls();
        }
    };

    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_unavailable, container, false);
        rootView.findViewById(R.id.chat_keypad_layout_id).setVisibility(View.GONE);
        rootView.findViewById(R.id.no_answer_text).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.view_call_trying_textView_info)).setText(R.string.call_end);
        ImageView hangButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        hangButton.setOnClickListener(view -> {
            hangButton.setEnabled(false);
            finishIfNoActiveCalls();
        });
        // Unlike the busy screen, a missing session closes nothing here. The caller lines keep
        // what the layout gives them, and the timer still closes the screen.
        if (session != null) {
            TextView number = (TextView) rootView.findViewById(R.id.dial_display_number);
            String remoteUser = session.getRemoteUser();
            number.setText(remoteUser);
            String parsed = AppUtils.parsePhoneNumberWithoutPlus(remoteUser, AppUtils.getIdentityZipCode(), true);
            boolean named = loadContactAvatar(ContactsSyncService.INSTANCE.getContactByFullNumber(remoteUser),
                    (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar),
                    (ImageView) rootView.findViewById(R.id.calling_screen_bg), rootView.findViewById(R.id.bg_layer_view),
                    (TextView) rootView.findViewById(R.id.dial_display_name), parsed, 0, false, null);
            number.setVisibility(named ? View.GONE : View.VISIBLE);
        }
        // The task is posted on the shared main handler, not on a view, so it is not dropped with
        // the view and must be removed by hand.
        MainApplication.Companion.getMainHandler().postDelayed(closeTask, CLOSE_DELAY_MS);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // removeCallbacks matches the same Runnable instance, which is why closeTask is a field
        // and not a new lambda each time.
        MainApplication.Companion.getMainHandler().removeCallbacks(closeTask);
    }

    @Override
    public void onUiEvent(ZangiUIEventArgs args) {
        // A new call reaching this screen keeps it from closing the activity under that call.
        if (args.getUiType() == CallUiEventType.INCOMING || args.getUiType() == CallUiEventType.CONNECTED) {
            MainApplication.Companion.getMainHandler().removeCallbacks(closeTask);
        }
    }
}
