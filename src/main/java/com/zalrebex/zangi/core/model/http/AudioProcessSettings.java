package com.zalrebex.zangi.core.model.http;

/**
 * Audio processing options handed to the native engine; public fields, as the engine reads them.
 */
public class AudioProcessSettings {
    /**
     * When set, audio stays on the app's own route while a wired headset is plugged in.
     */
    public boolean headsetOff;
}
