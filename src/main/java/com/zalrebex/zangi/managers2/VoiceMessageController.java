/*
 * Contract for recording voice messages and playing them back with one recorder and one player. It
 * exposes the recorded amplitude samples, a current path that marks which message is loaded for
 * playback, and separate record and play states for the UI.
 */
package com.zalrebex.zangi.managers2;

import android.media.MediaRecorder;
import android.view.View;

import com.zalrebex.zangi.navigation.VoiceMessagePlayer;

import java.io.IOException;

public interface VoiceMessageController {

    MediaRecorder getRecorder();

    boolean deleteFile(String path);

    String getDurationText();

    void handleInvite();

    int getFileDuration(String path);

    void seekPlayback(String path, String name, View view, int position);

    VoiceMessagePlayer.RecorderState getRecordState();

    boolean isPaused();

    void pausePlayback();

    VoiceMessagePlayer.RecorderState getPlayState();

    boolean startRecordingIfAllowed();

    void stopAndRun(Runnable callback);

    /**
     * Reduces the recorded amplitude samples to count values.
     */
    byte[] getWaveform(int count);

    void stopPlayback();

    void setCurrentPath(String path);

    String getCurrentPath();

    /**
     * The name the playing message was started under, its msgId.
     */
    default String getPlayingMsgId() { return getCurrentPath(); }

    void setTextView(View view, boolean simple);

    void setProgressView(View view);

    int getPlaybackStatus(String path);

    void playFile(String path, String name, View view) throws IOException;

    byte[] getAmplitudes();

    String getRecordingPath();
}
