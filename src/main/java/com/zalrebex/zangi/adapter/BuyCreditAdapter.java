/*
 * Shows one button per credit product in a RecyclerView and forwards a tap to the hosting
 * BuyCreditActivity. onCreateViewHolder inflates a row and keeps its button in the holder.
 * onBindViewHolder puts the product title on that button and attaches a listener that hands the
 * same product to activity.onButtonClick.
 */
package com.zalrebex.zangi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.billing.utils.CreditProduct;

import java.util.List;

public class BuyCreditAdapter extends RecyclerView.Adapter<BuyCreditAdapter.BuyCreditViewHolder> {

    private BuyCreditActivity activity;
    private List<CreditProduct> items;

    public BuyCreditAdapter(BuyCreditActivity activity, List items) {
        this.activity = activity;
        // The list is kept by reference, so getItemCount and binding always read the caller's
        // current list.
        this.items = items;
        LayoutInflater inflater = LayoutInflater.from(activity);
    }

    @Override
    public void onBindViewHolder(BuyCreditViewHolder holder, int position) {
        // Each bind sets a new listener on the button, replacing the one from the holder's
        // previous row, so a tap always reports the product bound last.
        final CreditProduct product = items.get(position);
        holder.button.setText(product.getTitle());
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null activity, taps do nothing instead of throwing.
                if (activity != null) {
                    activity.onButtonClick(product);
                }
            }
        });
    }

    @Override
    public BuyCreditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.buy_credit_adapter_item, parent, false);
        return new BuyCreditViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class BuyCreditViewHolder extends RecyclerView.ViewHolder {

        public Button button;

        public BuyCreditViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.buy_credit_button);
        }
    }
}
