package com.zalrebex.zangi.screens.sms.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.VideoFilesFoldersAdapter;
import com.zalrebex.zangi.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.selection.GallerySelectionController;

import java.util.ArrayList;

/**
 * The gallery page of video albums. A tap on an album shows its videos in the same grid; a tap on
 * a video picks it, or drops it if picked, through the gallery screen that holds this page.
 */
public class VideoFilesFoldersFragment extends Fragment {

    private GridView grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = new GridView(requireContext());
        grid.setNumColumns(2);
        grid.setBackgroundColor(Color.WHITE);
        grid.setOnItemClickListener((parent, view, position, id) -> openAlbum((AlbumEntry) parent.getItemAtPosition(position)));
        MainApplication.Companion.getExecutor().execute(() -> {
            ArrayList<AlbumEntry> albums = MediaGalleryLoader.getInstance().getVideoAlbums();
            grid.post(() -> grid.setAdapter(new VideoFilesFoldersAdapter(getContext(), albums)));
        });
        return grid;
    }

    private void openAlbum(AlbumEntry album) {
        GallerySelectionController controller = (GallerySelectionController) requireActivity();
        VideoFilesThumbnailsAdapter videos = new VideoFilesThumbnailsAdapter(getContext(), album.videos, controller, grid);
        grid.setNumColumns(3);
        grid.setAdapter(videos);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            VideoEntry video = videos.getItem(position);
            if (GalleryTransferManager.INSTANCE.isTransferring(video)) {
                controller.removeSelectedVideo(video);
            } else {
                controller.addSelectedVideo(video);
            }
            videos.updateItem(video);
        });
    }

    /**
     * A bucket of videos: its id, its name, the video shown on its cover and all its videos.
     */
    public static class AlbumEntry {
        public int bucketId;
        public String name;
        public VideoEntry coverVideo;
        public ArrayList<VideoEntry> videos = new ArrayList<>();

        public AlbumEntry(int bucketId, String name, VideoEntry coverVideo) {
            this.bucketId = bucketId;
            this.name = name;
            this.coverVideo = coverVideo;
        }

        public void addVideo(VideoEntry videoEntry) {
            videos.add(videoEntry);
        }
    }
}
