package com.zalrebex.zangi.core.services.impl;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * A registration request run on its own thread: the callback hears onStart and then onResult on
 * the main thread, with null when the server could not be reached.
 */
abstract class ResultCallbackTask implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ResultCallback callback;

    ResultCallbackTask(ResultCallback callback) {
        this.callback = callback;
    }

    /** The request itself, made on the task's thread. */
    protected abstract ServiceResult<?> request();

    @Override
    public void run() {
        if (callback != null) {
            handler.post(callback::onStart);
        }
        final ServiceResult<?> result = request();
        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }
}
