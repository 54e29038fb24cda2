/*
 * The view is a single button. A tap disables it, fetches the invitation link on the app executor,
 * then posts back to the main handler to re-enable the button and either share the link or show a
 * toast.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.screens.BaseZangiFragment;

/**
 * Free minutes are earned by inviting friends: the screen fetches the user's invitation link and
 * shares it.
 */
public class FreeMinutesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button inviteButton = new Button(requireContext());
        inviteButton.setText(R.string.get_free_title);
        inviteButton.setOnClickListener(v -> {
            // Keeps a second tap from starting another request while one is pending.
            inviteButton.setEnabled(false);
            MainApplication.Companion.getExecutor().execute(() -> {
                ServiceResult<String> result = HttpServiceImpl.getInstance().getDeepLink(false);
                MainApplication.Companion.getMainHandler().post(() -> {
                    // Re-enabled before the isAdded check; if the fragment has been detached,
                    // nothing else happens.
                    inviteButton.setEnabled(true);
                    if (!isAdded()) return;
                    // A missing or empty link is treated like a server error and shows the same
                    // toast.
                    if (result != null && result.isOk() && result.getBody() != null && !result.getBody().isEmpty()) {
                        BaseZangiFragment.shareAppInvitation(getActivity(), result.getBody());
                    } else {
                        BaseZangiFragment.showCustomToastRes(getContext(), R.string.not_connected_server_error);
                    }
                });
            });
        });
        return inviteButton;
    }
}
