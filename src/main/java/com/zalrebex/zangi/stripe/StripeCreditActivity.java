package com.zalrebex.zangi.stripe;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseZangiFragment;

/**
 * Card payment of one credit package (the "credit" extra, e.g. "$4.99") through Stripe. Stand-in
 * for the Stripe card service, which is not rebuilt here: the screen asks the back end for the
 * Stripe key, but no card can be turned into a payment token, so no payment is ever made and the
 * screen reports that and closes.
 */
public class StripeCreditActivity extends Activity {
    private static final String TAG = StripeCreditActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView creditView = new TextView(this);
        creditView.setGravity(Gravity.CENTER);
        creditView.setText(getIntent().getStringExtra("credit"));
        setContentView(creditView);

        new Thread(() -> {
            ServiceResult<String> keyResult = null;
            try {
                keyResult = HttpServiceImpl.getInstance().getStripeKey();
            } catch (Exception e) {
                Logger.error(TAG, "getStripeKey " + e.getMessage());
            }
            final boolean connected = keyResult != null && keyResult.isOk();
            runOnUiThread(() -> {
                BaseZangiFragment.showCustomToastRes(this, connected ? R.string.iab_purchase_something_wrong : R.string.not_connected);
                finish();
            });
        }).start();
    }
}
