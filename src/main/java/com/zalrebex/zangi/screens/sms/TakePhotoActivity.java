package com.zalrebex.zangi.screens.sms;

import android.os.Bundle;

/**
 * The camera screen opened from a chat. The live instance is kept so that leaving the chat closes
 * it too.
 */
public class TakePhotoActivity extends AppModeNotifierActivity {

    private static TakePhotoActivity instance;

    public static TakePhotoActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
