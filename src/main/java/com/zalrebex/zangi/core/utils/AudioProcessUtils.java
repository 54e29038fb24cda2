package com.zalrebex.zangi.core.utils;

import com.zalrebex.zangi.core.model.http.AudioProcessSettings;

/**
 * The one set of audio processing settings that the engine starts with and calls route by.
 */
public final class AudioProcessUtils {

    private static final AudioProcessSettings settings = new AudioProcessSettings();

    private AudioProcessUtils() {
    }

    public static AudioProcessSettings getAudioProcessSettings() {
        return settings;
    }

    public static AudioProcessSettings getSettings() {
        return settings;
    }
}
