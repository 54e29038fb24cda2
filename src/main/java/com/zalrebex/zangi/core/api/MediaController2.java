/*
 * Controls one player and recorder: playback, seeking, recording, volume, speed, looping and mute.
 * It has getters for the BluetoothControl player, the CallSoundController recorder, the Renderer
 * and the AudioRoute callback.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.media.routing.BluetoothControl;
import com.zalrebex.zangi.core.media.routing.CallSoundController;
import com.zalrebex.zangi.core.media.control.Renderer;
import com.zalrebex.zangi.core.services.impl.AudioRoute;

public interface MediaController2 extends Startable {

    void initialize();

    BluetoothControl getPlayer();

    void start2();

    void pause();

    void resume();

    void stopPlayback();

    boolean isLooping();

    boolean isPlaying();

    boolean isMuted();

    void release();

    boolean isPaused();

    void setLooping(boolean looping);

    void mute();

    void unmute();

    AudioRoute getCallback();

    void seek(int position);

    void startRecording();

    void stopRecording();

    CallSoundController getRecorder();

    Renderer getRenderer();

    boolean isReady();

    boolean isStopped();

    void setVolume(int volume);

    void setSpeed(int speed);

    void prepare();

    /**
     * Unlike the other state queries, which return boolean, this returns a boxed Boolean, so it
     * can be null and needs a check before unboxing.
     */
    Boolean isRecording();

    void destroy();

    void reset();
}
