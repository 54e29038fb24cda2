/*
 * Shows a placeholder label at once, fetches the balance on the app executor each time the view is
 * created, then posts the result to the main handler, where showBalance replaces the text.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;

import java.util.Locale;

/**
 * About the user's credit: the balance the server holds for the account, with its currency.
 */
public class AboutCreditScreen extends Fragment {

    private TextView creditView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        creditView = new TextView(requireContext());
        creditView.setGravity(Gravity.CENTER);
        creditView.setTextSize(18f);
        creditView.setText(R.string.credit);
        MainApplication.Companion.getExecutor().execute(() -> {
            ServiceResult<ZangiUserBalance> result = HttpServiceImpl.getInstance().getUserBalance(true);
            // Posted to the main handler because the TextView may only be changed on the main
            // thread.
            MainApplication.Companion.getMainHandler().post(() -> showBalance(result));
        });
        return creditView;
    }

    private void showBalance(ServiceResult<ZangiUserBalance> result) {
        // The request can finish after the fragment is detached; the result is then dropped.
        if (!isAdded()) return;
        // A null result, a failed result, a missing body or a null balance all show the same
        // not_connected text.
        if (result == null || !result.isOk() || result.getBody() == null || result.getBody().getBalance() == null) {
            creditView.setText(R.string.not_connected);
            return;
        }
        ZangiUserBalance balance = result.getBody();
        // With the label "Credit", a balance of 12.5 and the currency "USD", the text is "Credit:
        // 12.50 USD"; the default locale sets the decimal mark, so a German device shows "12,50".
        creditView.setText(String.format(Locale.getDefault(), "%s: %.2f %s", getString(R.string.credit), balance.getBalance(), balance.getCurrencyCode()));
    }
}
