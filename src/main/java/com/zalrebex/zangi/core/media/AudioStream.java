/*
 * Plays received call audio in three steps: prepare sizes and creates a voice-call AudioTrack from
 * the AudioCapture's rate, start begins playback and launches the thread that pulls frames from
 * the capture, and stop tears both down. start does nothing unless prepare ran first, and stop
 * clears prepared, so a restart needs prepare again. pause, resume and setMuted only change flags
 * that the thread reads on each frame, so the track keeps receiving data at the same pace.
 */
package com.zalrebex.zangi.core.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.AudioCapture;

/**
 * Plays the call audio that the engine receives: a thread reads 20 ms frames through the
 * AudioCapture and writes them to a voice-call AudioTrack. Paused or muted, silence is played.
 */
public class AudioStream extends MediaComponent {
    private static final String LOG_TAG = AudioStream.class.getCanonicalName();

    private final AudioCapture capture;
    private String sessionId;
    private AudioTrack track;
    private Thread playThread;
    private volatile boolean muted;
    /**
     * Bytes per 20 ms frame, set in prepare and used by the play thread.
     */
    private int frameSize;

    public AudioStream(AudioCapture capture) {
        super(capture);
        this.capture = capture;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized void prepare() {
        if (prepared) return;
        int rate = capture.getAudioRate() > 0 ? capture.getAudioRate() : 16000;
        // e.g. 16000 Hz gives 16000 / 50 * 2 = 640 bytes; a capture rate of zero or below falls
        // back to 16000.
        frameSize = rate / 50 * 2;
        int minSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, frameSize * 4), AudioTrack.MODE_STREAM);
        prepared = true;
    }

    public synchronized void start() {
        if (!prepared || started) return;
        started = true;
        // Clears a pause left over from an earlier session so playback starts audible.
        paused = false;
        track.play();
        playThread = new Thread("AudioStream " + sessionId) {
            @Override
            public void run() {
                byte[] frame = new byte[frameSize];
                byte[] silence = new byte[frameSize];
                while (started) {
                    // readAudio gets frameSize as its limit, and the write below also caps the
                    // length at frameSize.
                    int read = capture.readAudio(frame, frameSize);
                    AudioTrack current = track;
                    // stop() sets track to null, which ends the loop here.
                    if (current == null) break;
                    if (read > 0) {
                        current.write(paused || muted ? silence : frame, 0, Math.min(read, frameSize));
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                Logger.debug(LOG_TAG, "play thread ended " + sessionId);
            }
        };
        playThread.start();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public synchronized void stop() {
        started = false;
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
        // Makes prepare() build a new track before the next start().
        prepared = false;
    }
}
