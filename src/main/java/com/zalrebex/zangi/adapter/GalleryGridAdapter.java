/*
 * Shows a grid of background images sorted by NamedTextItem order and marks the selected one with
 * an icon. An item with empty text stands for the bundled "a007.jpg", loaded directly through
 * FileUtils. Other items go through a PathThumbnailLoader keyed by display name, with deletet_file
 * as the fallback drawable. setItems and setSelectedKey each redraw the whole grid, and taps
 * report the adapter position to the listener.
 */
package com.zalrebex.zangi.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.items.NamedTextItem;
import com.zalrebex.zangi.screens.utils.PathThumbnailLoader;

import java.util.ArrayList;
import java.util.Collections;

public class GalleryGridAdapter extends RecyclerView.Adapter<GalleryGridAdapter.GalleryViewHolder> {

    private final ArrayList<NamedTextItem> items = new ArrayList<>();

    private OnItemSelectListener listener;
    private String selectedKey;
    private final PathThumbnailLoader imageLoader = new PathThumbnailLoader(MainApplication.Companion.getMainContext());

    public class GalleryViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView selectIcon;

        public GalleryViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.item_image);
            selectIcon = itemView.findViewById(R.id.item_image_select);
            itemView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view) {
            // getAdapterPosition is -1 while the holder has no valid position, such as during
            // removal or before layout, and such taps are dropped.
            if (getAdapterPosition() == -1) {
                return;
            }
            listener.onItemSelected(getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        NamedTextItem item = items.get(position);
        // Empty text marks the default item. If its bitmap fails to load, the holder keeps
        // whatever image it had.
        if(item.getText().isEmpty()){
            Bitmap bitmap = FileUtils.loadBitmap("a007.jpg",false);
            if(bitmap != null) holder.image.setImageBitmap(bitmap);
        }else imageLoader.loadImage(item.getDisplayName(), holder.image, R.drawable.deletet_file);
        // selectedKey must be set through setSelectedKey before the first bind, because equals is
        // called on it here.
        if (selectedKey.equals(item.getText())) holder.selectIcon.setVisibility(View.VISIBLE);
        else holder.selectIcon.setVisibility(View.GONE);
        // The default item's text is empty and never equals its file name. This line still marks
        // it when the selected key is "a007.jpg".
        if(selectedKey.equals("a007.jpg") && item.getText().isEmpty())holder.selectIcon.setVisibility(View.VISIBLE);
    }

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_background_grid, parent, false);
        return new GalleryViewHolder(view);
    }

    public void setItems(ArrayList<NamedTextItem> items) {
        this.items.clear();
        // The caller's list is sorted in place before it is copied, so the list passed in is
        // reordered too.
        Collections.sort(items,NamedTextItem::compareTo);
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedKey(String key) {
        this.selectedKey = key;
        notifyDataSetChanged();
    }

    public void validateKey(String key) {
        TextUtils.isEmpty(key);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
