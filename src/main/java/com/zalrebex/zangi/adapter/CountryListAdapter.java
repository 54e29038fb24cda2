/*
 * Lists countries with their flag, dialing code and name, and shows a mark on the one whose ISO
 * equals the stored active country. The active ISO is read once from SettingsStore in the
 * constructor, so a later change to that setting appears only in a new adapter. Flags come from an
 * ImageLoader whose decodeImage turns an ISO string key into a bitmap from assets. A tap reports
 * the row position to the registered OnCountrySelectListener.
 */
package com.zalrebex.zangi.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.api.SettingsStore;
import com.zalrebex.zangi.core.calc.country.CountryInfo;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.CountryViewHolder> {

    private String activeIso = null;
    private ImageLoader flagLoader;

    protected SettingsStore getSettingsStore() {
        return NotificationHelper.getInstance().getSettingsStore();
    }

    OnCountrySelectListener listener = null;

    private List<CountryInfo> countries = new ArrayList<CountryInfo>();

    public class CountryViewHolder extends RecyclerView.ViewHolder {

        public TextView countryName;
        public TextView zipCode;
        public ImageView flagImage;
        public ImageView checkMark;

        public CountryViewHolder(View v) {
            super(v);
            countryName = (TextView) v.findViewById(R.id.itemCountry);
            zipCode = (TextView) v.findViewById(R.id.itemZipCode);
            flagImage = (ImageView) v.findViewById(R.id.flag_image_view);
            checkMark = (ImageView) v.findViewById(R.id.chakc_box);
        }
    }

    public CountryListAdapter(List<CountryInfo> countries) {
        this.countries = countries;
        // With no stored value this is the empty string, so the equals call in onBindViewHolder
        // always has a non-null receiver.
        activeIso = getSettingsStore().getString("ACTIVE_COUNTRY_ISO", "");

        flagLoader = new ImageLoader(MainApplication.Companion.getMainContext(), false) {
            @Override
            protected Bitmap decodeImage(final Object key) {
                // Only String keys are decoded. Any other key yields null, which leaves the loader
                // with no bitmap for it.
                return key instanceof String
                    ? UiHelper.loadFlagFromAssets((String)key)
                    : null;
            }
        };
    }

    public CountryInfo getCountry(int position) {
        return countries.get(position);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, final int position) {
        CountryInfo cnt = getCountry(position);

        // Rows with a null ISO skip the flag load, so a recycled holder keeps whatever flag it
        // showed before.
        if (flagLoader != null && cnt.getIso() != null) {
            flagLoader.loadImage(cnt.getIso(), holder.flagImage, 0);
        }

        if (activeIso.equals(cnt.getIso())) {
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            holder.checkMark.setVisibility(View.GONE);
        }

        if (holder.zipCode != null) {
            int code = cnt.getCode();
            // For example, code 374 becomes the text "374", goes through normalizePhoneNumber, and
            // is then wrapped in parentheses.
            String phoneCode = "(" +  UiHelper.normalizePhoneNumber(String.valueOf(code)) + ")";
            holder.zipCode.setText(phoneCode);
        }

        if (holder.countryName != null) {
            String country = cnt.getName();
            // Names longer than 20 characters keep their first 20 plus "...". A 25-character name
            // therefore shows as 23 characters.
            if (country.length() > 20) {
                country = country.substring(0, 20) + "...";
            }
            holder.countryName.setText(country);
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured at bind time. The listener is called without a
                // null check, so setOnCountrySelectListener must run before any row is tapped.
                listener.onCountrySelected(position);
            }
        });
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.country_item, parent, false);
        CountryViewHolder holder = new CountryViewHolder(view);
        view.setTag(holder);
        return holder;
    }
    public interface OnCountrySelectListener {
        void onCountrySelected(int position);
    }

    public void setOnCountrySelectListener(OnCountrySelectListener listener) {
        this.listener = listener;
    }

    /**
     * Only the reference is swapped here. The caller has to notify the adapter before the new list
     * is redrawn.
     */
    public void setCountries(List<CountryInfo> countries) {
        this.countries = countries;
    }

    @Override
    public int getItemCount() {
        return this.countries.size();
    }

    @Override
    public long getItemId(int i) {
        // The row id is the country's own id rather than its position.
        return getCountry(i).getId();
    }
}
