/*
 * Builds the pages of a ViewPager that shows the chosen gallery photos and videos for editing.
 * `instantiateItem` inflates a video or photo layout according to the gallery object's type.
 * Photos are decoded on the application executor and posted back to the main handler, where
 * `showImage` applies EXIF rotation. On the page at `currentPosition` only, it then replays
 * drawing actions or starts cropping. The activity sets `currentPosition`, the edit flags and the
 * drawing actions through setters; because `getItemPosition` returns `POSITION_NONE`, a data-set
 * change rebuilds every page, so the new values take effect. Caption edits on either page type are
 * written back into both the gallery entry and the transfer model.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel;
import com.zalrebex.zangi.core.enums.ListItemType;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageEditPagerAdapter extends PagerAdapter {

    /**
     * Source list for the pages; `getCount` reads its size, and `setItems` swaps it without
     * notifying the pager.
     */
    private List<ImageVideoTransferModel> items;
    private ZangiImageEditActivity activity;
    /**
     * Index of the page the edit flags apply to; pages at other positions render without hiding
     * the caption, drawing or cropping.
     */
    private int currentPosition;
    /**
     * Strokes replayed on the current page in draw mode, each scaled from its own source width to
     * the view's width.
     */
    private List<DrawingAction> drawingActions;
    private boolean editEnabled;
    private boolean drawMode;
    private boolean cropRequested;
    /**
     * Video holders keyed by page position; a recreated page overwrites its key, and `destroyItem`
     * leaves the entry in place.
     */
    private Map<Integer, VideoPageHolder> videoHolders = new HashMap<>();
    private VideoPageHolder currentVideoHolder;
    /**
     * Caption field of the most recently instantiated photo page, which may be a neighbouring page
     * rather than the one on screen.
     */
    public EditText descriptionEdit;
    private View currentView;
    private LinearLayout fileNotFoundContainer;
    /**
     * Replaced each time a video page is built; play buttons read this field at click time, so
     * they attach whichever controller is current then.
     */
    private MediaController mediaController;

    public ImageEditPagerAdapter(List<ImageVideoTransferModel> items, ZangiImageEditActivity activity, View.OnTouchListener touchListener) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * Runs on the main thread. Drawing layers are sized to the view's current width and height.
     * Draw mode wins over cropping only when there is at least one action; with an empty list and
     * `cropRequested` set, cropping starts instead.
     */
    private void showImage(CropImageView imageView, Bitmap result, String path, int position, RelativeLayout drawingLayout) {
        imageView.setRotatedBitmap(result, getExifRotation(path));
        if (drawMode && currentPosition == position && (drawingActions != null && !drawingActions.isEmpty())) {
            int height = imageView.getHeight();
            int width = imageView.getWidth();

            for (DrawingAction action : drawingActions) {
                DrawingImageView drawingImageView = new DrawingImageView(activity, action.type, action.color, new ViewGroup.LayoutParams(width, height));
                drawingLayout.addView(drawingImageView);
                // Example: view width 1080 and action `sourceWidth` 540 give scale 2.0, doubling
                // the recorded path.
                float scale = (float) width / action.sourceWidth;
                drawingImageView.drawByPath(action.getPath(), scale);
            }
        } else if ((cropRequested) && currentPosition == position) {
            activity.startCropping(false);
        }
    }

    /**
     * Called on an executor thread. Decoding is bounded by the helper's max image size, and the
     * result is posted to the main handler because views may only be touched there. On
     * `IOException` nothing is posted, so the image view stays empty.
     */
    private void loadImageAsync(String path, CropImageView imageView, int position, RelativeLayout drawingLayout) {
        try {
            Bitmap result = FileUtils.loadBitmap(path, ZangiImageEditActivity.ImageFileHelper.getMaxImageSize());
            MainApplication.Companion.getMainHandler().post(() -> showImage(imageView, result, path, position, drawingLayout));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees; a missing tag defaults to 1 (normal).
     * Mirrored orientations and read failures give 0.
     */
    public int getExifRotation(String path) {
        int rotate = 0;
        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            Logger.info("RotateImage", "Exif orientation: " + orientation);
            Logger.info("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    public void setDrawingActions(List<DrawingAction> drawingActions) {
        this.drawingActions = drawingActions;
    }

    public void setEditEnabled(boolean editEnabled) {
        this.editEnabled = editEnabled;
    }

    public void setCropRequested(boolean cropRequested) {
        this.cropRequested = cropRequested;
    }

    public void setDrawMode(boolean drawMode) {
        this.drawMode = drawMode;
    }

    public void setItems(List<ImageVideoTransferModel> list) {
        items = list;
    }

    /**
     * Forces the ViewPager to destroy and recreate every page on `notifyDataSetChanged`, so
     * changed flags and edited paths are read again.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Looks up the holder for the pager's current item. It hides the controller, pauses, shows the
     * play button again and detaches the controller so it no longer appears on taps. The second
     * branch covers a view that reports it cannot pause but is still playing.
     */
    public void pauseVideo(int position, ViewPager myViewPager) {
        if (myViewPager != null) {
            if (items != null && items.get(myViewPager.getCurrentItem()) instanceof VideoTransferModel) {
                currentVideoHolder = videoHolders.get(myViewPager.getCurrentItem());
                if (mediaController.isShowing()) {
                    mediaController.hide();
                }
                if (currentVideoHolder != null && currentVideoHolder.videoView.canPause()) {
                    currentVideoHolder.videoView.pause();
                    currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                    currentVideoHolder.videoView.setMediaController(null);
                } else if (currentVideoHolder != null && currentVideoHolder.videoView.isPlaying()) {
                    currentVideoHolder.videoView.pause();
                    currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                    currentVideoHolder.videoView.setMediaController(null);
                }
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast expects both page layouts to have a `RelativeLayout` root.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // `instantiateItem` returns the page view itself as the key, so identity comparison is
        // enough.
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageVideoTransferModel transferModel = (ImageVideoTransferModel) getItem(position);
        if (transferModel.getGalleryObject().getType() == ListItemType.VIDEO_ENTRY) {
            currentView = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_video_layout, container, false);
            final VideoEntry obj = (VideoEntry) transferModel.getGalleryObject();
            mediaController = new MediaController(activity);
            currentVideoHolder = new VideoPageHolder(currentView, obj.path);
            // When the file is missing, the caption and player are hidden and only the not-found
            // container is shown; the entry's `fileExist` flag records the result.
            if (new File(obj.path).exists()) {
                obj.setFileExist(true);
                currentVideoHolder.bindCaption(obj, transferModel);
                // A freshly inflated VideoView is not playing, so the play button starts visible.
                if (!currentVideoHolder.videoView.isPlaying()) {
                    currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                }
                currentVideoHolder.videoView.setVideoPath(obj.path);
                currentVideoHolder.setPlayClickListener(obj.path);

                Bitmap bmThumbnail = null;
                if (obj != null) {
                    // Fetches the `MINI_KIND` thumbnail by media id; a null result makes
                    // `setThumbnail` clear the background.
                    bmThumbnail = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), obj.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
                } else {
                    bmThumbnail = ThumbnailUtils.createVideoThumbnail(obj.path, MediaStore.Images.Thumbnails.MINI_KIND);
                }
                currentVideoHolder.setThumbnail(bmThumbnail);
                // The same bitmap is kept so it can be restored as the background when playback
                // ends.
                currentVideoHolder.setCompletionListener(bmThumbnail);
            } else {
                obj.setFileExist(false);
                currentVideoHolder.videoDescriptionEdit.setVisibility(View.GONE);
                currentVideoHolder.fileExistContainer.setVisibility(View.GONE);
                currentVideoHolder.fileNotFoundVideoContainer.setVisibility(View.VISIBLE);
            }
            // Registered under this position so `pauseVideo` can find the holder through the
            // pager's current item.
            videoHolders.put(position, currentVideoHolder);
            container.addView(currentView);
        } else if (transferModel.getGalleryObject().getType() == ListItemType.PHOTO_ENTRY) {
            currentView = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_image_layout, container, false);
            final CropImageView imageView = currentView.findViewById(R.id.image_view);
            // Lets the crop view report back to the activity.
            imageView.delegate = activity;

            descriptionEdit = currentView.findViewById(R.id.description_edit_text);

            fileNotFoundContainer = currentView.findViewById(R.id.file_not_found_container);
            final RelativeLayout drawingLayout = currentView.findViewById(R.id.drawing_layout);
            final PhotoEntry photoEntry = (PhotoEntry) transferModel.getGalleryObject();

            descriptionEdit.setText(photoEntry.getDescription());
            descriptionEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is copied into both the transfer model's caption and the photo
                    // entry's description.
                    transferModel.setCaption(s.toString());
                    photoEntry.setDescription(s.toString());
                }
            });
            // `INVISIBLE` hides the caption while keeping its space; this happens only on the
            // current page while drawing, cropping or editing.
            if ((drawMode || cropRequested || editEnabled) && currentPosition == position) {
                descriptionEdit.setVisibility(View.INVISIBLE);
            }

            // The edited file takes priority, so a page rebuilt after an edit shows the edited
            // picture.
            final String path;
            if (!TextUtils.isEmpty(photoEntry.editedPath)) {
                path = photoEntry.editedPath;
            } else {
                path = photoEntry.path;
            }
            if (!new File(path).exists()) {
                photoEntry.setFileExist(false);
                descriptionEdit.setVisibility(View.GONE);
                fileNotFoundContainer.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            } else {
                photoEntry.setFileExist(true);
                imageView.setVisibility(View.VISIBLE);
                descriptionEdit.setVisibility((drawMode || cropRequested || editEnabled) && currentPosition == position ? View.INVISIBLE : View.VISIBLE);
                fileNotFoundContainer.setVisibility(View.GONE);
                // Decoding runs off the main thread; `showImage` later finishes on the main
                // handler.
                MainApplication.Companion.getExecutor().execute(() -> loadImageAsync(path, imageView, position, drawingLayout));
            }
            container.addView(currentView);
            // Tags the page with the helper's prefix followed by its position, e.g. prefix + "3"
            // for the fourth page.
            currentView.setTag(ZangiImageEditActivity.ImageFileHelper.getViewPageTag() + position);
        }
        return currentView;
    }

    /**
     * Holds the views of one video page and wires its play, completion and caption listeners.
     */
    public class VideoPageHolder {
        VideoView videoView;
        Button playButton;
        EditText videoDescriptionEdit;
        RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundVideoContainer;

        public VideoPageHolder(View v, final String path) {
            videoView = v.findViewById(R.id.video_view);
            playButton = v.findViewById(R.id.play_button_video_view);
            videoDescriptionEdit = v.findViewById(R.id.description_edit_text_video);
            fileExistContainer = v.findViewById(R.id.file_exist_container);
            fileNotFoundVideoContainer = v.findViewById(R.id.file_not_found_container);
        }

        /**
         * On tap, clears the thumbnail background so it does not cover video frames, attaches the
         * shared controller, hides the button and starts playback.
         */
        public void setPlayClickListener(final String path) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setThumbnail(null);
                    videoView.setMediaController(mediaController);
                    playButton.setVisibility(View.GONE);
                    if (!new File(path).exists()) {
                        videoView.setVideoPath(path);
                    }
                    videoView.start();
                }
            });
        }

        /**
         * Uses `setBackground` on API 16 and above and `setBackgroundDrawable` below that. A null
         * bitmap clears the background, and the layout is requested again afterwards.
         */
        public void setThumbnail(Bitmap bmThumbnail) {
            if (bmThumbnail != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(new BitmapDrawable(bmThumbnail));
                    videoView.requestLayout();
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(bmThumbnail));
                    videoView.requestLayout();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                    videoView.requestLayout();
                } else {
                    videoView.setBackgroundDrawable(null);
                    videoView.requestLayout();
                }
            }
        }

        /**
         * Returns the page to its state before playback: thumbnail back, controller detached, play
         * button visible.
         */
        public void setCompletionListener(final Bitmap bmThumbnail) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setThumbnail(bmThumbnail);
                    videoView.setMediaController(null);
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Fills the video caption, then copies every later edit into both the entry and the
         * transfer model.
         */
        public void bindCaption(final VideoEntry entry, final ImageVideoTransferModel transferModel) {
            videoDescriptionEdit.setText(entry.getDescription());
            videoDescriptionEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    entry.setDescription(s.toString());
                    transferModel.setCaption(s.toString());
                }
            });
        }
    }

}
