/*
 * Declares hooks for routing outgoing and ended calls, getters for a BluetoothControl, a
 * CallSoundController, an AudioRoutingNotifier and an AudioRoute, and player-style controls and
 * state checks. Start and stop come from Startable, whose defaults report success.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.media.routing.AudioRoutingNotifier;
import com.zalrebex.zangi.core.media.routing.BluetoothControl;
import com.zalrebex.zangi.core.media.routing.CallSoundController;
import com.zalrebex.zangi.core.services.impl.AudioRoute;

/**
 * The call audio service: routes the call's sound and plays its ringing and tones, with the
 * controls of a player.
 */
public interface AudioRoutingService extends Startable {

    void initialize();

    void routeOutgoing();

    void routeTerminated();

    BluetoothControl getPlayer();

    CallSoundController getRecorder();

    AudioRoutingNotifier getRenderer();

    AudioRoute getCallback();

    void prepare();

    void pause();

    void seek(int msec);

    void stopPlayback();

    void startRecording();

    void stopRecording();

    /**
     * This returns a boxed Boolean, so an implementation may return null, unlike the primitive
     * checks below.
     */
    Boolean isRecording();

    void mute();

    void unmute();

    void setVolume(int resId);

    void setSpeed(int resId);

    void setLooping(boolean looping);

    boolean isLooping();

    boolean isPlaying();

    boolean isPaused();

    boolean isStopped();

    boolean isMuted();

    boolean isReady();

    void release();

    void reset();

    void destroy();
}
