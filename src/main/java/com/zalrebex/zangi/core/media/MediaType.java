/*
 * Kinds of media a session can carry, with a test for the three involving audio or video.
 */
package com.zalrebex.zangi.core.media;

import java.io.Serializable;

public enum MediaType implements Serializable {
    None,
    Audio,
    Video,
    AudioVideo,
    SMS,
    Chat,
    FileTransfer;

    public static boolean hasAudioOrVideo(MediaType media) {
        return media == Audio || media == AudioVideo || media == Video;
    }
}
