/*
 * Feeds the thumbnail strip that sits beside the edit pager, over the same kind of transfer-model
 * list. Tapping a thumbnail first pauses the current page if it is a video, then moves the
 * activity's pager to that position and marks it selected. Selection is shown by a mask and a
 * remove button: `setSelectedPosition` updates holders on screen, and `onViewAttachedToWindow`
 * reapplies the state when a holder returns. Photo thumbnails load through an `ImageLoader` with
 * one cached request per path; video thumbnails are queried from MediaStore during binding.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.enums.ListItemType;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.ImageLoader;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.ImageRequest;
import com.zalrebex.zangi.utils.UiHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageEditRecyclerAdapter extends RecyclerView.Adapter<ImageEditRecyclerAdapter.ImageEditViewHolder> {

    private List<ImageVideoTransferModel> items;
    private ZangiImageEditActivity activity;
    private ImageLoader imageLoader;
    /**
     * Starts at 0 to match the first item, which is shown as selected at first.
     */
    private int selectedPosition = 0;
    /**
     * One request per file path, reused on rebinding; entries are never removed.
     */
    private Map<String, ImageRequest> requestCache = new HashMap<>();
    /**
     * Makes the first bind of position 0 show the selection mask, once only.
     */
    private boolean firstItemPending;

    public ImageEditRecyclerAdapter(ZangiImageEditActivity activity, List<ImageVideoTransferModel> items, int columnsCount) {
        firstItemPending = true;
        this.activity = activity;
        this.items = items;
        // The loader is created with a 100dp size in pixels.
        imageLoader = new ImageLoader(this.activity, UiHelper.dpToPxInt(100));
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(final ImageEditViewHolder holder, int position) {
        // Captured for the click listener; a rebind replaces the listener with the new position.
        final int thisPosition = position;
        final ImageVideoTransferModel item = (ImageVideoTransferModel) getItem(position);
        if (item.getGalleryObject().getType() == ListItemType.PHOTO_ENTRY) {
            PhotoEntry photoEntry = (PhotoEntry) item.getGalleryObject();
            int size = FileUtils.thumbnailSize;

            if (requestCache.containsKey(photoEntry.path)) {
                imageLoader.load(requestCache.get(photoEntry.path), holder.thumbnail, R.drawable.file_not_found);
            } else {
                // Requests 4× the thumbnail size, e.g. a `thumbnailSize` of 100 gives 400×400;
                // `file_not_found` is the fallback drawable.
                ImageRequest request = new ImageRequest(photoEntry.path, size * 4, size * 4);
                requestCache.put(photoEntry.path, request);
                imageLoader.load(request, holder.thumbnail, R.drawable.file_not_found);
            }
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the activity is in draw state.
                    if (!activity.getIsInDrawState()) {
                        // Checks the pager's current page, not the tapped one, so a playing video
                        // is paused before the page changes.
                        if (((ImageVideoTransferModel) (getItem(activity.getMyViewPager().getCurrentItem())))
                                .getGalleryObject().getType() == ListItemType.VIDEO_ENTRY) {
                            activity.getViewParAdapter().pauseVideo(thisPosition, activity.getMyViewPager());
                        }

                        activity.getMyViewPager().setCurrentItem(thisPosition);
                        activity.getImageEditRecyclerAdapter().setSelectedPosition(thisPosition);
                    }
                }
            });

            if (firstItemPending && position == 0) {
                firstItemPending = false;
                holder.thumbnailMask.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
            }
        } else if (item.getGalleryObject().getType() == ListItemType.VIDEO_ENTRY) {
            VideoEntry videoEntry = (VideoEntry) item.getGalleryObject();
            int size = FileUtils.thumbnailSize;
            Bitmap bmThumbnail = null;
            // Queried synchronously on the main thread during binding; the bitmap may be null,
            // leaving the thumbnail empty.
            bmThumbnail = videoEntry != null
                    ? MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoEntry.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null)
                    : ThumbnailUtils.createVideoThumbnail(videoEntry.path, MediaStore.Images.Thumbnails.MINI_KIND);
            holder.thumbnail.setImageBitmap(bmThumbnail);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activity.getIsInDrawState()) {
                        if (((ImageVideoTransferModel) (getItem(activity.getMyViewPager().getCurrentItem()))).getGalleryObject()
                                .getType() == ListItemType.VIDEO_ENTRY) {
                            activity.getViewParAdapter().pauseVideo(thisPosition, activity.getMyViewPager());
                        }

                        activity.getMyViewPager().setCurrentItem(thisPosition);
                        activity.getImageEditRecyclerAdapter().setSelectedPosition(thisPosition);
                    }
                }
            });

            if (firstItemPending && position == 0) {
                firstItemPending = false;
                holder.thumbnailMask.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public ImageEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_edit_recycler_item, parent, false);
        return new ImageEditViewHolder(v);
    }

    /**
     * Redraws the thumbnail at position, after its picture was edited.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public void setItems(List<ImageVideoTransferModel> list) {
        this.items = list;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewAttachedToWindow(ImageEditViewHolder holder) {
        // Recycled holders can carry mask state from another position, so it is reset from
        // `selectedPosition` on every attach.
        if (holder.getAdapterPosition() != selectedPosition) {
            holder.thumbnailMask.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.thumbnailMask.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        }
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Only laid-out holders change here; off-screen ones get the right state in
     * `onViewAttachedToWindow`. Passing the current position hides the mask and then shows it
     * again.
     */
    public void setSelectedPosition(int position) {
        int prevPosition = this.selectedPosition;
        setItemMaskVisibility(prevPosition, View.GONE);
        setItemMaskVisibility(position, View.VISIBLE);
        this.selectedPosition = position;
    }

    public void setItemMaskVisibility(int position, int visibility) {
        // Returns null for positions that are not laid out, in which case nothing changes.
        ImageEditViewHolder holder = (ImageEditViewHolder) activity.getMyRecyclerView().findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.thumbnailMask.setVisibility(visibility);
            holder.removeButton.setVisibility(visibility);
        }
    }

    public class ImageEditViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private ImageView thumbnailMask;
        private ImageView removeButton;

        public ImageEditViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail_imageView);
            thumbnailMask = (ImageView) itemView.findViewById(R.id.thumbnail_imageView_mask);
            removeButton = (ImageView) itemView.findViewById(R.id.remove_btn);
            // Every remove button shares the activity's click listener.
            removeButton.setOnClickListener(activity.getMClickListener());
        }
    }
}
