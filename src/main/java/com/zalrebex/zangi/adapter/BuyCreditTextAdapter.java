/*
 * Shows one button per text label in a RecyclerView and forwards a tap to the hosting
 * BuyCreditActivity. Rows reuse the buy_credit_adapter_item layout. Each bind writes the string
 * onto the button and attaches a listener that passes that same string to activity.onButtonClick.
 */
package com.zalrebex.zangi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.BuyCreditActivity;

import java.util.List;

public class BuyCreditTextAdapter extends RecyclerView.Adapter<BuyCreditTextAdapter.BuyCreditTextViewHolder> {

    private BuyCreditActivity activity;
    private List<String> items;

    public BuyCreditTextAdapter(BuyCreditActivity activity, List items) {
        this.activity = activity;
        // Kept by reference, so getItemCount and binding follow the caller's list as it stands.
        this.items = items;
        LayoutInflater inflater = LayoutInflater.from(activity);
    }

    @Override
    public void onBindViewHolder(BuyCreditTextViewHolder holder, int position) {
        // The listener set here replaces the one from the holder's previous binding, so a tap
        // reports the label shown now.
        final String text = items.get(position);
        holder.button.setText(text);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null activity turns taps into no-ops rather than a crash.
                if (activity != null) {
                    activity.onButtonClick(text);
                }
            }
        });
    }

    @Override
    public BuyCreditTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.buy_credit_adapter_item, parent, false);
        return new BuyCreditTextViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class BuyCreditTextViewHolder extends RecyclerView.ViewHolder {

        public Button button;

        public BuyCreditTextViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.buy_credit_button);
        }
    }
}
