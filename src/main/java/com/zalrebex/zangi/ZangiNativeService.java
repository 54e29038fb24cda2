package com.zalrebex.zangi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's long-running service. It is only started, never bound.
 */
public abstract class ZangiNativeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
