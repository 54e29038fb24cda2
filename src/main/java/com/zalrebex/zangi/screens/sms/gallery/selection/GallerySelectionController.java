/*
 * Contract for the screen that opens the gallery and tracks what the user picks: callers add and
 * remove photos and videos, update the selection bar and title with the current count, read the
 * destination and selection limit, and register gallery update listeners that have a matching
 * unregister call.
 */
package com.zalrebex.zangi.screens.sms.gallery.selection;

import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.utils.GalleryObject;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests.GalleryArgKey;
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests.GalleryDestinationType;
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests.GalleryOpenRequest;

import java.util.HashMap;
import java.util.List;

public interface GallerySelectionController {
    void show(GalleryOpenRequest openRequest, HashMap<GalleryArgKey, Object> params);

    boolean addSelectedImage(PhotoEntry selectedItem);
    /**
     * Removal accepts any GalleryObject, while addSelectedImage takes only a PhotoEntry.
     */
    void removeSelectedImage(GalleryObject selectedItem);
    void setBottomSelectionViewVisibility(boolean show);

    void setActionBarTitle(int selectedItemsCount);

    List<ImageVideoTransferModel> getSelectedVideos();
    boolean addSelectedVideo(VideoEntry videoEntry);
    void removeSelectedVideo(VideoEntry videoEntry);
    void registerUpdateEvent(GalleryUpdateEvent event);
    void unregisterUpdateEvent(GalleryUpdateEvent event);
    GalleryDestinationType getDestinationType();
    int getMaxSelectionCount();
}
