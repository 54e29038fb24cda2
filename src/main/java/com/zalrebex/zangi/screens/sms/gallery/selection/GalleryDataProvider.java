/*
 * Contract for a gallery content source that can be started and stopped and hands out mixed media
 * items, photo albums, and video albums typed as VideoFilesFoldersFragment.AlbumEntry rather than
 * the model AlbumEntry.
 */
package com.zalrebex.zangi.screens.sms.gallery.selection;

import com.zalrebex.zangi.core.utils.GalleryObject;
import com.zalrebex.zangi.screens.sms.gallery.VideoFilesFoldersFragment;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;

import java.util.ArrayList;
import java.util.List;

public interface GalleryDataProvider {
    void stopLoading();
    void startLoading();

    List<GalleryObject> getMedia();

    ArrayList<AlbumEntry> getAlbums();

    ArrayList<VideoFilesFoldersFragment.AlbumEntry> getVideoAlbums();
}
