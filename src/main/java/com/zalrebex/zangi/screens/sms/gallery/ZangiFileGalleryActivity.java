/*
 * Builds the picker in code: a three-column grid of media, a Videos button, an empty container for
 * the albums page, and a floating send button, then fills the grid from a background thread. Which
 * items are picked is never stored here; it is read from GalleryTransferManager each time a cell
 * is bound. Every pick, from the grid or from the albums page through the
 * GallerySelectionController methods, goes through toggleSelection, which renumbers the badges,
 * redraws the grid and shows or hides the send button. A static weak reference lets other code
 * close the open screen.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.bottomPanel.ConversationGalleryItem;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.utils.GalleryObject;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.selection.GallerySelectionController;
import com.zalrebex.zangi.screens.sms.gallery.selection.GalleryUpdateEvent;
import com.zalrebex.zangi.utils.UiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The device's pictures and videos, newest first, to pick from. For a profile picture one tap
 * picks the picture and hands its path back (extra com.zalrebex.elloapp.PHOTO_URI). For a chat,
 * taps pick several items (kept in GalleryTransferManager) and the send button opens them in the
 * editor, or hands them back to the editor that opened this screen. The Videos button opens the
 * page of video albums (VideoFilesFoldersFragment), whose picks join the same selection.
 */
public class ZangiFileGalleryActivity extends AppModeNotifierActivity implements GallerySelectionController {

    private static final int COLUMNS = 3;

    /**
     * Weak so that the static field does not keep a finished activity in memory; onDestroy clears
     * it.
     */
    private static WeakReference<ZangiFileGalleryActivity> instance;

    private GalleryRequests.GalleryDestinationType destinationType;
    private String destinationNumber;
    private boolean isForGroup;
    private final List<GalleryObject> items = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private ImageView sendButton;

    /**
     * Closes the gallery if it is open.
     */
    public static void finishInstance() {
        // The reference is null before any gallery has been created and after onDestroy, and get()
        // returns null once the activity has been collected.
        ZangiFileGalleryActivity activity = instance != null ? instance.get() : null;
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        ZangiConversationManager.INSTANCE.setFileGalleryRef(instance);
        Intent intent = getIntent();
        destinationType = (GalleryRequests.GalleryDestinationType) intent.getSerializableExtra("DESTINATION_ENUM_KEY");
        destinationNumber = intent.getStringExtra("DESTINATION_NUMBER_KEY");
        isForGroup = intent.getBooleanExtra("IS_FOR_GROUP", false);
        // An earlier selection is kept only when the caller says one was handed over; otherwise a
        // chat gallery starts empty. Profile mode never starts transfers, so it leaves existing
        // ones alone.
        if (!intent.getBooleanExtra("HAVE_SELECTED_LIST", false) && !isForProfile()) {
            GalleryTransferManager.INSTANCE.cancelAll();
        }

        FrameLayout root = new FrameLayout(this);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        // Cells are square and fill the screen width; for example a 1080 px wide screen gives 1080
        // / 3 = 360 px cells. Integer division drops any remainder.
        final int itemSize = UiHelper.getScreenSize()[0] / COLUMNS;
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(new ConversationGalleryItem(ZangiFileGalleryActivity.this, itemSize)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ConversationGalleryItem cell = (ConversationGalleryItem) holder.itemView;
                GalleryObject item = items.get(position);
                // The picked state is read at bind time, so notifyDataSetChanged is enough to
                // refresh every badge.
                cell.configureItem(item, GalleryTransferManager.INSTANCE.isTransferring(item));
                // The listener is set again on every bind because a recycled cell may now show a
                // different item.
                cell.setOnClickListener(v -> onItemClick(item));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        grid.setAdapter(adapter);
        root.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (!isForProfile()) {
            TextView albumsButton = new TextView(this);
            albumsButton.setText(R.string.videos);
            albumsButton.setPadding(UiHelper.dpToPxInt(16), UiHelper.dpToPxInt(16), UiHelper.dpToPxInt(16), UiHelper.dpToPxInt(16));
            albumsButton.setOnClickListener(v -> getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new VideoFilesFoldersFragment()).addToBackStack(null).commit());
            root.addView(albumsButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        }
        // Added after the grid and the Videos button, so a fragment placed here is drawn on top of
        // both.
        FrameLayout albumsPage = new FrameLayout(this);
        albumsPage.setId(R.id.fragment_container);
        root.addView(albumsPage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The send button is added last, so it stays above the albums page and the chat's picks
        // can be sent from there too.
        sendButton = new ImageView(this);
        sendButton.setImageResource(R.drawable.ic_send_blue);
        sendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        sendButton.setOnClickListener(v -> onSendClick());
        int size = UiHelper.dpToPxInt(56);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        buttonParams.setMargins(0, 0, UiHelper.dpToPxInt(16), UiHelper.dpToPxInt(16));
        root.addView(sendButton, buttonParams);
        setContentView(root);
        // The button starts hidden unless an earlier selection was handed over. This call must
        // come after sendButton has been created.
        updateSendButton();
        loadMedia();
    }

    private boolean isForProfile() {
        return destinationType == GalleryRequests.GalleryDestinationType.SELECT_IMAGE_FOR_PROFILE;
    }

    private void loadMedia() {
        // Reading the device's media happens off the main thread; only the final swap into items
        // runs on it.
        MainApplication.Companion.getExecutor().execute(() -> {
            MediaGalleryLoader provider = (MediaGalleryLoader) MediaGalleryLoader.getInstance();
            provider.startLoading();
            List<GalleryObject> media = new ArrayList<>();
            for (GalleryObject item : provider.getMedia()) {
                // A profile picture can only be a photo.
                if (!isForProfile() || item instanceof PhotoEntry) {
                    media.add(item);
                }
            }
            // items is changed only on the UI thread, where the adapter also reads it, so the list
            // and the item count always match.
            runOnUiThread(() -> {
                items.clear();
                items.addAll(media);
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void onItemClick(GalleryObject item) {
        if (isForProfile()) {
            Intent result = new Intent();
            // In profile mode loadMedia kept only PhotoEntry items, so this cast holds.
            result.putExtra("com.zalrebex.elloapp.PHOTO_URI", ((PhotoEntry) item).path);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        toggleSelection(item);
    }

    private void toggleSelection(GalleryObject item) {
        if (GalleryTransferManager.INSTANCE.isTransferring(item)) {
            GalleryTransferManager.INSTANCE.cancelTransferFor(item);
        } else {
            // An empty string stands in when the intent carried no destination number.
            GalleryTransferManager.INSTANCE.startTransfer(item, destinationNumber != null ? destinationNumber : "");
        }
        // The order matters: numbers are worked out after the manager has changed, and cells are
        // rebound after the numbers are set.
        renumberSelection();
        adapter.notifyDataSetChanged();
        updateSendButton();
    }

    /**
     * Picks the item or drops it, unless it already stands so.
     */
    private void setSelected(GalleryObject item, boolean selected) {
        // Calls repeated from the albums page therefore have no effect; for example adding a video
        // that is already picked does not drop it.
        if (GalleryTransferManager.INSTANCE.isTransferring(item) != selected) toggleSelection(item);
    }

    /**
     * Each picked item's badge shows its place in the selection.
     */
    private void renumberSelection() {
        // An item's number is its 1-based position in the transfer list, found by identity (==)
        // rather than equals. For example, the item behind the third transfer shows 3, and an item
        // not in the list gets -1. Only items shown in the main grid are renumbered.
        for (GalleryObject item : items) {
            int number = -1;
            for (int i = 0; i < GalleryTransferManager.getAllTransfers().size(); i++) {
                if (GalleryTransferManager.getAllTransfers().get(i).getGalleryObject() == item) {
                    number = i + 1;
                }
            }
            if (item instanceof PhotoEntry) ((PhotoEntry) item).selectedItemsCount = number;
            if (item instanceof VideoEntry) ((VideoEntry) item).selectedItemsCount = number;
        }
    }

    private void updateSendButton() {
        // Shown only in chat mode and only while at least one transfer exists.
        sendButton.setVisibility(!isForProfile() && !GalleryTransferManager.getAllTransfers().isEmpty() ? ImageView.VISIBLE : ImageView.GONE);
    }

    private void onSendClick() {
        // getCallingActivity is non-null only when this screen was started for a result.
        if (getCallingActivity() != null) {
            // The editor that opened the gallery reads the new selection itself.
            setResult(RESULT_OK);
        } else {
            Intent intent = new Intent(this, ZangiImageEditActivity.class);
            intent.putExtra("DESTINATION_NUMBER_KEY", destinationNumber);
            intent.putExtra("IS_FOR_GROUP", isForGroup);
            startActivity(intent);
        }
        // The gallery closes in both cases; the picks stay in GalleryTransferManager.
        finish();
    }

    @Override
    public void show(GalleryRequests.GalleryOpenRequest openRequest, HashMap<GalleryRequests.GalleryArgKey, Object> params) {
    }

    @Override
    public boolean addSelectedImage(PhotoEntry selectedItem) {
        setSelected(selectedItem, true);
        return true;
    }

    @Override
    public void removeSelectedImage(GalleryObject selectedItem) {
        setSelected(selectedItem, false);
    }

    @Override
    public void setBottomSelectionViewVisibility(boolean show) {
        // This ignores the selection; the next updateSendButton call sets the visibility from the
        // transfers again.
        sendButton.setVisibility(show ? ImageView.VISIBLE : ImageView.GONE);
    }

    @Override
    public void setActionBarTitle(int selectedItemsCount) {
    }

    @Override
    public List<ImageVideoTransferModel> getSelectedVideos() {
        // The video picks come straight from the manager as transfer models, in the manager's
        // order.
        return GalleryTransferManager.INSTANCE.getVideoTransfers();
    }

    @Override
    public boolean addSelectedVideo(VideoEntry videoEntry) {
        setSelected(videoEntry, true);
        return true;
    }

    @Override
    public void removeSelectedVideo(VideoEntry videoEntry) {
        setSelected(videoEntry, false);
    }

    @Override
    public void registerUpdateEvent(GalleryUpdateEvent event) {
    }

    @Override
    public void unregisterUpdateEvent(GalleryUpdateEvent event) {
    }

    @Override
    public GalleryRequests.GalleryDestinationType getDestinationType() {
        return destinationType;
    }

    /**
     * The gallery sets no limit on the number of picked items.
     */
    @Override
    public int getMaxSelectionCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected void onDestroy() {
        // The identity check keeps an older gallery, destroyed late, from clearing the reference
        // to a newer one that has already opened.
        if (instance != null && instance.get() == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
