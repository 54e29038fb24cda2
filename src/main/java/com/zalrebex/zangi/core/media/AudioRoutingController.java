/*
 * Captures microphone audio on its own thread and writes it frame by frame into the
 * AudioProcessor, and turns the speakerphone on or off on both the Android AudioManager and the
 * engine. start opens a voice-communication AudioRecord at the processor's rate and launches the
 * capture loop; stop ends the loop, then releases the recorder and the processor. The paused flag
 * from MediaComponent and inputMuted are read on every frame, so muting swaps in a silent buffer
 * without stopping capture, and the engine keeps getting frames at the same pace. setRoute and
 * isEnabled share the route field under the object's lock.
 */
package com.zalrebex.zangi.core.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.services.impl.AudioRoute;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.AudioProcessor;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/**
 * Sends the microphone to the engine through the AudioProcessor and routes the call audio to the
 * speaker or away from it. Paused or with the input muted, silence is sent.
 */
public class AudioRoutingController extends MediaComponent {
    private static final String LOG_TAG = AudioRoutingController.class.getCanonicalName();

    private final AudioProcessor processor;
    private String sessionId;
    /**
     * Starts as ROUTING_UNKNOWN, so isEnabled returns false until a route is set.
     */
    private int route = AudioRoute.ROUTING_UNKNOWN.getValue();
    /**
     * volatile because the capture thread reads it on every frame while setInputMuted runs on
     * another thread.
     */
    private volatile boolean inputMuted;
    private AudioRecord record;
    private Thread recordThread;

    public AudioRoutingController(AudioProcessor processor) {
        super(processor);
        this.processor = processor;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setInitialRoute(int route) {
        setRoute(route);
    }

    public synchronized void setRoute(int route) {
        this.route = route;
        // Any route other than ROUTING_SPEAKER turns the speakerphone off, and the Android audio
        // manager and the engine get the same value.
        boolean speaker = route == AudioRoute.ROUTING_SPEAKER.getValue();
        SystemServiceManager.INSTANCE.getAudioManager().setSpeakerphoneOn(speaker);
        ZangiWrapper.setSpeakerphoneOn(speaker);
    }

    /**
     * True while the call audio goes to the speaker.
     */
    public synchronized boolean isEnabled() {
        return route == AudioRoute.ROUTING_SPEAKER.getValue();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setInputMuted(boolean muted) {
        inputMuted = muted;
    }

    public void setOutputMuted(boolean muted) {
        // Flag 0 mutes or unmutes the voice-call stream without showing the system volume UI.
        SystemServiceManager.INSTANCE.getAudioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    public synchronized void start() {
        if (started) return;
        // A processor rate of zero or below falls back to 16000 Hz.
        final int rate = processor.getAudioRate() > 0 ? processor.getAudioRate() : 16000;
        processor.init(1, rate);
        // Bytes in 20 ms of mono 16-bit audio: rate / 50 samples times 2 bytes, e.g. 16000 / 50 *
        // 2 = 640.
        final int frameSize = rate / 50 * 2;
        int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // The buffer holds at least four frames, e.g. 2560 bytes at 16000 Hz, or the platform
            // minimum if that is larger.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, frameSize * 4));
            record.startRecording();
        } catch (RuntimeException e) {
            // no microphone (or no permission): the call goes on without outgoing audio
            Logger.error(LOG_TAG, "microphone unavailable " + e.getMessage());
            // started stays false on this path, so a later start() tries to open the microphone
            // again.
            record = null;
            return;
        }
        started = true;
        recordThread = new Thread("AudioRoutingController " + sessionId) {
            @Override
            public void run() {
                byte[] frame = new byte[frameSize];
                byte[] silence = new byte[frameSize];
                while (started) {
                    // Read on every pass, so once stop() sets record to null the loop ends at the
                    // next check.
                    AudioRecord current = record;
                    if (current == null) break;
                    int read = current.read(frame, 0, frameSize);
                    if (read > 0) {
                        // Only the bytes read are passed on, and silence is as long as frame, so a
                        // short read sends that many bytes of silence.
                        processor.writeAudio(paused || inputMuted ? silence : frame, read);
                    } else {
                        try {
                            // Nothing was read; the short sleep keeps the loop from spinning.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        };
        recordThread.start();
    }

    public synchronized void stop() {
        // Cleared before the interrupt so the loop exits at its next check even if the interrupt
        // arrives outside the sleep.
        started = false;
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
        processor.release();
    }
}
