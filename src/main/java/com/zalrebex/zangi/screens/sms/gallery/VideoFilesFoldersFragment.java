package com.zalrebex.zangi.screens.sms.gallery;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;

/**
 * The gallery page of video albums.
 */
public class VideoFilesFoldersFragment extends Fragment {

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
