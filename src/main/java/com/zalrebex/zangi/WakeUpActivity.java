/*
 * Briefly brings the screen up. On create it sets window flags and schedules finish() on a named
 * timer 1500 ms later, and any touch finishes it sooner. The static sInstance refers to the
 * activity from onCreate until onDestroy.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.zalrebex.zangi.core.utils.NamedTimer;

import java.util.TimerTask;

public class WakeUpActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static WakeUpActivity sInstance = null;
    public static String TAG = WakeUpActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        // window flags that wake the screen and show the activity over the lock screen
        getWindow().addFlags(6848696);


        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Closes the activity 1500 ms after creation even if nobody touches it.
                finish();
            }
        };

        NamedTimer namedTimer = new NamedTimer("WakeUpActivity close timer");
        namedTimer.schedule(timerTask, 1500);

    }

    @Override
    protected void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event closes the activity at once, before the superclass handles the event.
        finish();
        return super.onTouchEvent(event);
    }
}
