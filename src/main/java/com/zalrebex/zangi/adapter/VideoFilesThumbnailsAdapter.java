/*
 * Fills a GridView with video thumbnails and marks each video currently picked in the
 * GallerySelectionController. Every cell takes the same path: it reuses or builds the view and its
 * holder, loads the thumbnail, then recomputes the selection mark. updateItem refreshes just one
 * visible cell in place through the grid given at construction, so a toggle does not rebind the
 * whole grid. The selection is read from the controller each time, and the adapter keeps no
 * selection state of its own.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.selection.GallerySelectionController;
import com.zalrebex.zangi.screens.ui.GalleryImageAndVideoThumnalsAdapterUi;
import com.zalrebex.zangi.screens.utils.ThumbnailLoader;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class VideoFilesThumbnailsAdapter extends BaseAdapter {
    private ArrayList<VideoEntry> videos;
    private ThumbnailLoader albumsThumbnailsLoader;
    private Context mContext;
    private GridView mTumbGrid;
    private GallerySelectionController screenManager;

    public VideoFilesThumbnailsAdapter(Context context, ArrayList<VideoEntry> videos, GallerySelectionController screenManager, GridView tumbGrid) {
        mTumbGrid = tumbGrid;
        this.screenManager = screenManager;
        mContext = context;
        this.videos = videos;
        albumsThumbnailsLoader = new ThumbnailLoader(mContext);
    }

    @Override
    public int getViewTypeCount() {
        // There is a single cell layout, so any recycled view carries a ThumbnailViewHolder in its
        // tag.
        return 1;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoEntry getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoEntry videoEntry = videos.get(position);
        return getViewImageOutgoing(position, convertView, parent, videoEntry);
    }

    private View getViewImageOutgoing(int position, View convertView, ViewGroup parent, VideoEntry videoEntry) {
        ThumbnailViewHolder holder;
        View view;
        if (convertView == null) {
            // New views get their holder tagged, and recycled views reuse that holder, which is
            // why updateItem can cast getTag directly.
            holder = new ThumbnailViewHolder();
            view = buildImageOutgoingView(videoEntry, holder, parent, position);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ThumbnailViewHolder) view.getTag();
        }
        // Both steps run for new and recycled views, so a reused cell is refilled for the video
        // now at this position.
        fillImageOutgoingView(videoEntry, holder, position);
        updateImageOutgoingView(videoEntry, holder, position);
        return view;
    }

    private View buildImageOutgoingView(VideoEntry videoEntry, ThumbnailViewHolder holder, ViewGroup parent, int position) {
        if (mContext == null) {
            mContext = MainApplication.Companion.getMainContext();
        }

        View view = new GalleryImageAndVideoThumnalsAdapterUi(mContext);

        holder.thumbnail = view.findViewById(R.id.thumbImage);
        holder.selectedOverlay = view.findViewById(R.id.selected_image);
        holder.selectedIcon = view.findViewById(R.id.selected_icon);

        holder.thumbnail.invalidate();
        holder.selectedOverlay.invalidate();

        return view;
    }

    private void fillImageOutgoingView(VideoEntry entry, ThumbnailViewHolder holder, int position) {
        albumsThumbnailsLoader.loadImage(entry, holder.thumbnail, R.drawable.def_imade_tumb);
    }

    public void updateItem(VideoEntry videoEntry) {
        if (videoEntry == null) {
            return;
        }
        // indexOf relies on VideoEntry equality, and an entry not in the list is ignored.
        int index = videos.indexOf(videoEntry);
        if (index < 0) {
            return;
        }
        try {
            // getChildAt counts only visible children, so the list index is shifted by the first
            // visible position. For example, index 30 with first visible 24 reads child 6, and an
            // off-screen entry gives null and is skipped.
            View view = mTumbGrid.getChildAt(index - mTumbGrid.getFirstVisiblePosition());
            if (view != null) {
                ThumbnailViewHolder holder = (ThumbnailViewHolder) view.getTag();
                updateImageOutgoingView(videoEntry, holder, index);
            }
        } catch (Exception e) {
            // Any failure while reaching the cell falls back to redrawing the whole grid.
            notifyDataSetChanged();
        }
    }

    private void updateImageOutgoingView(VideoEntry videoEntry, ThumbnailViewHolder holder, int position) {
        // Selected videos are matched by the videoId field in the JSON form of their gallery
        // objects, whatever those objects' concrete type.
        Gson gson = new Gson();
        // The picked videos' entries, whose videoId the check below reads.
        List<Object> selectedVideos = new ArrayList<>();
        for (ImageVideoTransferModel model : screenManager.getSelectedVideos()) {
            selectedVideos.add(model.getGalleryObject());
        }
        String selectedVideosJson = gson.toJson(selectedVideos);
        String uniqueId = String.valueOf(videoEntry.videoId);
        // The lookahead stops a prefix match: for id 12 the pattern finds "videoId":12 but not
        // "videoId":123. Pattern.quote keeps the id text literal.
        if (Pattern.compile("\"videoId\":" + Pattern.quote(uniqueId) + "(?!\\d)").matcher(selectedVideosJson).find()) {
            // A selected cell gets a half-transparent white overlay (alpha 0x88) and shows the
            // selected icon.
            holder.selectedOverlay.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            // The 00 alpha makes this overlay fully transparent.
            holder.selectedOverlay.setBackgroundColor(Color.parseColor("#001976D1"));
            holder.selectedIcon.setVisibility(View.GONE);
        }

        // The redraw is forced because updateItem changes a cell outside a normal bind.
        holder.thumbnail.invalidate();
        holder.selectedOverlay.invalidate();
    }

    static class ThumbnailViewHolder {
        ImageView thumbnail;
        View selectedOverlay;
        ImageView selectedIcon;
    }
}
