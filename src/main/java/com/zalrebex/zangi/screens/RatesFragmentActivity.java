/*
 * Fills a plain list with one two-line row per country from the price-list request, after setting
 * up the toolbar with a back arrow. The currency read from storage is both sent with the request
 * and printed after each row's prices, so the rows and the request always agree. A response
 * without a payload shows a server error toast, and a failed request shows a connection toast; in
 * both cases the list stays empty.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.http.CountriesRateResponse;
import com.zalrebex.zangi.core.model.http.CountriesRateResponseItem;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Calling rates: each country's landline and mobile price per minute, in the account's currency
 * (USD until the balance has stored one), as the server's call-rates list gives them.
 */
public class RatesFragmentActivity extends AppModeNotifierActivity {

    /**
     * Backs the list; rows are only appended, one per country in the response.
     */
    private ArrayAdapter<String> ratesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.rates_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView ratesList = new ListView(this);
        ratesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ratesList.setAdapter(ratesAdapter);
        ((ViewGroup) findViewById(R.id.main_layout_general)).addView(ratesList);

        // A stored empty string counts as unset, so both null and "" fall back to USD.
        String currency = ZangiEngine.getInstance().getStorageService().getString(AppConstants.currencyCodeValueKey, "");
        final String currencyCode = currency == null || currency.isEmpty() ? "USD" : currency;
        HTTPServices.INSTANCE.requestCountriesPriceList(currencyCode, new Callback<RequestResponse<CountriesRateResponse>>() {
            @Override
            public void onResponse(Call<RequestResponse<CountriesRateResponse>> call, Response<RequestResponse<CountriesRateResponse>> response) {
                RequestResponse<CountriesRateResponse> result = response.body();
                // A response with no body, or a body with no payload, shows the server error toast
                // and leaves the list empty.
                if (result == null || result.getBody() == null) {
                    BaseZangiFragment.showCustomToastRes(RatesFragmentActivity.this, R.string.not_connected_server_error);
                    return;
                }
                for (CountriesRateResponseItem item : result.getBody().getCountries()) {
                    // For example, description X with phone code 374, landline 0.12 and mobile 0.2
                    // in USD gives the two lines "X +374" and "0.1200 / 0.2000 USD"; the default
                    // locale decides the decimal separator.
                    ratesAdapter.add(String.format(Locale.getDefault(), "%s +%s\n%.4f / %.4f %s", item.getDescription(), item.getPhoneCode(),
                            item.getLendline(), item.getMobile(), currencyCode));
                }
            }

            @Override
            public void onFailure(Call<RequestResponse<CountriesRateResponse>> call, Throwable t) {
                BaseZangiFragment.showCustomToastRes(RatesFragmentActivity.this, R.string.not_connected);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
