/*
 * Shows the sticker packs that StickerManager reports as enabled and not default, one row each
 * with icon, title and a downloaded mark. onCreateView builds the list and loads it once, then
 * calls clearStickers on a separate thread. A broadcast receiver, registered in onStart and
 * removed in onStop, calls reload again whenever the featured-complete action arrives. The
 * fragment field buckets is shared by reload, the click handler and PackAdapter, so positions in
 * the list always index into it. A tap stores the pack's key as the group id and opens
 * StickerMarketActivity in bucket-preview state.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.services.impl.StickerManager;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker store's list of packs: the packs the sticker manager knows (the featured ones it
 * synced and the installed ones), each with its icon and name. A tap opens the pack's preview.
 * The list reloads when a featured sync completes.
 */
public class StickersListFragment extends BaseZangiFragment {

    /**
     * The filtered packs currently shown; reload clears and refills it in place, and PackAdapter
     * reads it directly.
     */
    private final List<StickerBucket> buckets = new ArrayList<>();
    private PackAdapter adapter;

    /**
     * Rebuilds the list whenever the featured-complete broadcast arrives, for as long as the
     * receiver is registered between onStart and onStop.
     */
    private final BroadcastReceiver featuredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new PackAdapter();
        listView.setAdapter(adapter);
        // The position maps straight into buckets because the adapter's rows are that list in the
        // same order.
        listView.setOnItemClickListener((parent, view, position, id) -> openPack(buckets.get(position)));
        // Fills the list from what StickerManager already holds, so rows appear before the
        // background work started below has finished.
        reload();
        // The featured sync (at most every three days) fetches the offered packs; its broadcast reloads the list.
        new Thread(() -> StickerManager.getInstance().clearStickers(), "featured stickers").start();
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the calls stay paired; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(featuredReceiver, new IntentFilter(AppConstants.STICKER_FEATURED_BUCKET_COMPLETE_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(featuredReceiver);
    }

    private void reload() {
        buckets.clear();
        for (StickerBucket bucket : StickerManager.getInstance().getStickerList()) {
            // Only enabled packs that are not default are kept; for example, a disabled pack or
            // the default pack is left out even if StickerManager lists it.
            if (bucket.isEnabled() && !bucket.isDefault()) {
                buckets.add(bucket);
            }
        }
        // The null check covers a call made before onCreateView has created the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void openPack(StickerBucket bucket) {
        // The key is parsed as an int, so it must be a decimal number; a key such as "12" is
        // stored as 12 under stickersGroupIdKey.
        getPreferences().putInt(AppConstants.stickersGroupIdKey, Integer.parseInt(bucket.getKey()), true);
        // Writes the same screen-state key that StickersTabActivity writes, but with the
        // bucket-preview state, and then starts StickerMarketActivity.
        NotificationHelper.getInstance().getScreenService().getStateBundle()
                .putInt("com.zalrebex.elloapp.STICKERS_SCREEN_STATE", StickerMarketActivity.STATE_STICKERS_BUCKET_PREVIEW);
        startActivity(new Intent(getActivity(), StickerMarketActivity.class));
    }

    private class PackAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return buckets.size();
        }

        @Override
        public Object getItem(int position) {
            return buckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return buckets.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            // A new row is built with three children in order: icon, title and state; the bind
            // code below finds them by these indexes.
            if (row == null) {
                row = new LinearLayout(getActivity());
                row.setGravity(Gravity.CENTER_VERTICAL);
                int padding = UiHelper.dpToPxInt(8);
                row.setPadding(padding * 2, padding, padding * 2, padding);
                row.addView(new ImageView(getActivity()), new LinearLayout.LayoutParams(UiHelper.dpToPxInt(56), UiHelper.dpToPxInt(56)));
                TextView name = new TextView(getActivity());
                name.setTextSize(16);
                name.setPadding(padding * 2, 0, 0, 0);
                // Width 0 with weight 1 gives the title all the space the icon and state text
                // leave, so the state text stays at the end.
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView state = new TextView(getActivity());
                row.addView(state);
            }
            StickerBucket bucket = buckets.get(position);
            // The path is the stickers directory, then the key followed directly by the locale tag
            // with no separator, then /icon.png. decodeFile gives null for a missing file, which
            // leaves the icon empty.
            String icon = StoragePaths.instance.getStickersDir() + bucket.getKey() + FileUtils.getLocaleTag(getActivity()) + "/icon.png";
            ((ImageView) row.getChildAt(0)).setImageBitmap(BitmapFactory.decodeFile(icon));
            ((TextView) row.getChildAt(1)).setText(bucket.getTitle());
            ((TextView) row.getChildAt(2)).setText(bucket.isDownloaded() ? getString(R.string.download_complete) : "");
            return row;
        }
    }
}
