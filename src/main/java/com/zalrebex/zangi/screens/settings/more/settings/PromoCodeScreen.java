/*
 * Builds a code field and a button in code. A tap sends the trimmed code through
 * HttpServiceImpl.chargeCard on the application executor, and the button stays disabled meanwhile.
 * The outcome is posted to the main handler. There showResult re-enables the button and then
 * either finishes the hosting activity or shows a toast with the server message or a not-connected
 * text.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.screens.BaseZangiFragment;

import java.io.IOException;

/**
 * Charges a promo (prepaid card) code to the account. When the server takes it, the screen closes
 * and the credit screen below shows the new balance; otherwise the server's reason is shown.
 */
public class PromoCodeScreen extends Fragment {

    private EditText codeInput;
    private Button chargeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        codeInput = new EditText(requireContext());
        codeInput.setHint(R.string.code);
        chargeButton = new Button(requireContext());
        chargeButton.setText(R.string.done_btn);
        chargeButton.setOnClickListener(v -> chargeCode(codeInput.getText().toString().trim()));
        layout.addView(codeInput);
        layout.addView(chargeButton);
        return layout;
    }

    private void chargeCode(String code) {
        if (code.isEmpty()) return;
        // Disabled until showResult runs, so repeated taps cannot start a second request for the
        // same code.
        chargeButton.setEnabled(false);
        MainApplication.Companion.getExecutor().execute(() -> {
            ServiceResult<Boolean> result;
            try {
                result = HttpServiceImpl.getInstance().chargeCard(code, true);
            } catch (IOException e) {
                // A network failure becomes a null result, which showResult reports as not
                // connected.
                result = null;
            }
            // The lambda below needs an effectively final copy, because result is assigned in two
            // branches.
            final ServiceResult<Boolean> answer = result;
            // Views may only be touched on the main thread, so the result goes back through the
            // main handler.
            MainApplication.Companion.getMainHandler().post(() -> showResult(answer));
        });
    }

    private void showResult(ServiceResult<Boolean> result) {
        // The fragment may have been detached while the request ran, and requireContext would then
        // throw.
        if (!isAdded()) return;
        chargeButton.setEnabled(true);
        // Success needs an ok status and a body of exactly true; a null or false body falls
        // through to the message branches.
        if (result != null && result.isOk() && Boolean.TRUE.equals(result.getBody())) {
            requireActivity().finish();
        } else if (result != null && result.getMessage() != null) {
            BaseZangiFragment.showCustomToastText(requireContext(), result.getMessage());
        } else {
            BaseZangiFragment.showCustomToastRes(requireContext(), R.string.not_connected);
        }
    }
}
