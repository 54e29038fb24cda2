package com.google.android.youtube.player;

/** Stand-in for the YouTube player API (not served): why a player could not start. */
public enum YouTubeInitializationResult {
    SUCCESS, INVALID_APPLICATION_SIGNATURE, SERVICE_MISSING
}
