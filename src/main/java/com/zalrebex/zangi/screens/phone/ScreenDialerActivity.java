/*
 * Sets up the toolbar with an up arrow and the title, adds the dial pad fragment once, and
 * publishes the activity through the static weak reference sInstance. The up arrow finishes the
 * activity. onDestroy clears sInstance only when it still points to this instance.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.lang.ref.WeakReference;

/**
 * Hosts the dial pad (DialerFragment) under the app's toolbar. sInstance lets other screens close
 * it, e.g. when every screen is closed for an incoming call.
 */
public class ScreenDialerActivity extends AppModeNotifierActivity {

    public static WeakReference<ScreenDialerActivity> sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.titel_zangi);
        }
        // On recreation the fragment manager restores DialerFragment itself, and replacing it
        // again would discard the restored one.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_layout_general, new DialerFragment(), DialerFragment.class.getCanonicalName());
            transaction.commit();
        }
        // The reference is weak, so the static field does not keep a destroyed activity alive.
        sInstance = new WeakReference<>(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have taken over the reference. Clearing it only when it
        // points here leaves the newer one reachable.
        if (sInstance != null && sInstance.get() == this) {
            sInstance = null;
        }
    }
}
