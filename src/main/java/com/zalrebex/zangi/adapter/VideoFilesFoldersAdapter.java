/*
 * Backs a list of video albums, where each row shows the album's cover thumbnail, name and video
 * count. Rows are built in code as GalleryImagesAndVideoFoldersUI views and reused through an
 * AlbumViewHolder stored in the view's tag, so findViewById runs only when a new row is made. One
 * ThumbnailLoader serves every row.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.sms.gallery.VideoFilesFoldersFragment;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.ui.GalleryImagesAndVideoFoldersUI;
import com.zalrebex.zangi.screens.utils.ThumbnailLoader;

import java.util.ArrayList;

public class VideoFilesFoldersAdapter extends BaseAdapter {

    private ArrayList<VideoFilesFoldersFragment.AlbumEntry> albumsSorted = null;
    private Context mContext;
    private ThumbnailLoader albumsThumbnailsLoader;

    public VideoFilesFoldersAdapter(Context context, ArrayList<VideoFilesFoldersFragment.AlbumEntry> video) {
        mContext = context;
        albumsSorted = video;
        albumsThumbnailsLoader = new ThumbnailLoader(mContext);
    }

    @Override
    public int getCount() {
        return albumsSorted.size();
    }

    @Override
    public VideoFilesFoldersFragment.AlbumEntry getItem(int i) {
        return albumsSorted.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is the position itself.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AlbumViewHolder holder;
        if (view == null) {
            // When the adapter was built with a null context, the application context is used and
            // kept for later rows.
            if (mContext == null) {
                mContext = MainApplication.Companion.getMainContext();
            }

            view = new GalleryImagesAndVideoFoldersUI(mContext);

            holder = new AlbumViewHolder();
            holder.thumbnail = view.findViewById(R.id.media_photo_image);
            holder.albumName = view.findViewById(R.id.album_name);
            holder.albumCount = view.findViewById(R.id.album_count);

            view.setTag(holder);
        } else {
            holder = (AlbumViewHolder) view.getTag();
        }

        VideoFilesFoldersFragment.AlbumEntry albumEntry = albumsSorted.get(i);

        VideoEntry videoEntry = albumEntry.coverVideo;
        // An album with no cover, or a cover with no path, gets the default drawable directly.
        // This also replaces a recycled row's previous thumbnail.
        if (videoEntry != null && videoEntry.path != null) {
            albumsThumbnailsLoader.loadImage(videoEntry, holder.thumbnail, R.drawable.def_imade_tumb);
        } else {
            holder.thumbnail.setImageResource(R.drawable.def_imade_tumb);
        }

        holder.albumName.setText(albumEntry.name);

        // Concatenating with "" turns the int count into text, because setText(int) would treat
        // the number as a resource id.
        holder.albumCount.setText("" + albumEntry.videos.size());

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // A null list also counts as empty here.
        return albumsSorted == null || albumsSorted.isEmpty();
    }

    static class AlbumViewHolder {
        ImageView thumbnail;
        TextView albumName;
        TextView albumCount;
    }
}
