/*
 * Lists blocked numbers from the blocked list, which reload refills from the block service on
 * every onResume and on every BLOCK_AND_UNBLOCK_CONTACT notification. The observer is added in
 * onCreateView and removed in onDestroyView. Confirming an unblock only calls the service; the
 * list itself changes when a notification or the next onResume triggers reload. The top row opens
 * the multi-select contacts screen in block mode.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.actions.ContactListAction;
import com.zalrebex.zangi.core.api.BlockNumberService;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment;
import com.zalrebex.zangi.utils.UiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/**
 * The blocked numbers. Tapping one asks whether to remove it from the block list; the first row
 * opens the contacts list in its block mode. The list follows each change the block service
 * reports.
 */
public class BlockContactsFragment extends BaseZangiFragment {

    /**
     * The adapter reads this list directly, so every change to it has to be followed by a notify
     * call, as reload does.
     */
    private final List<ZangiBlockNumber> blocked = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            int padding = UiHelper.dpToPxInt(16);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The click listener is set again on every bind, so a recycled row always unblocks the
            // number it currently shows.
            String number = blocked.get(position).getBlockedNumber();
            ((TextView) holder.itemView).setText(number);
            holder.itemView.setOnClickListener(v -> confirmUnblock(number));
        }

        @Override
        public int getItemCount() {
            return blocked.size();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getMainContext());
        list.setLayoutManager(new LinearLayoutManager(getMainContext()));
        list.setAdapter(adapter);
        TextView add = new TextView(getMainContext());
        add.setText(R.string.add_block_list_text);
        int padding = UiHelper.dpToPxInt(16);
        add.setPadding(padding, padding, padding, padding);
        add.setOnClickListener(v -> {
            Intent intent = new Intent();
            // The extra switches the multi-select contacts screen into block mode.
            intent.putExtra(Constants.CONTACT_LIST_ACTION, ContactListAction.BLOCK_CONTACTS);
            getNavigator().openActivityAnimated(MultiSelectContactsFragment.class, intent, null, false);
        });
        LinearLayout rows = new LinearLayout(getMainContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.addView(add);
        rows.addView(list);
        // The observer is a Kotlin function type returning Unit, so the Java lambda has to return
        // Unit.INSTANCE.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.BLOCK_AND_UNBLOCK_CONTACT, o -> {
            reload();
            return Unit.INSTANCE;
        });
        return rows;
    }

    @Override
    public void onDestroyView() {
        // Matches the addObserver in onCreateView, so each created view registers once and a
        // destroyed view is no longer refreshed.
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume also picks up numbers blocked in the contacts screen while this one
        // was in the background.
        reload();
    }

    private BlockNumberService blockService() {
        return ZangiEngine.getInstance().getBlockContactService();
    }

    private void reload() {
        // Clearing first replaces the contents; a null from the service leaves the list empty.
        blocked.clear();
        List<ZangiBlockNumber> numbers = blockService().getBlockedNumbers();
        if (numbers != null) blocked.addAll(numbers);
        // A full rebind, since the old and new lists are not compared.
        adapter.notifyDataSetChanged();
    }

    private void confirmUnblock(String number) {
        // Without an activity there is nothing to attach the dialog to, so the tap is ignored.
        if (getActivity() == null) return;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remove_blocked_user_dialog_title)
                .setMessage(R.string.remove_blocked_user_dialog_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Unblocks just this number, passed as a one-element list.
                    blockService().unblockNumbers(Collections.singletonList(number), AppUtils.INSTANCE.getIdentityZipCode());
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
