package com.zalrebex.zangi.core.media.routing;

/**
 * The wired-headset side of the audio router, as the router hands it out (getRecorder).
 */
public interface CallSoundController {
}
