package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.screens.camera.CameraFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/**
 * Hosts CameraFragment under the web desk scan title.
 */
public class CaptureCameraActivity extends AppModeNotifierActivity {

    // Pops one back stack entry; returns true when the back stack is empty
    public boolean back() {
        int count = this.getSupportFragmentManager().getBackStackEntryCount();
        if(count >= 1) {
            this.getSupportFragmentManager().popBackStack();
        }
        count = this.getSupportFragmentManager().getBackStackEntryCount();
        return count == 0;
    }

     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_fragment_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.web_desk_scan_title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        CameraFragment cameraFragment = new CameraFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_layout_general, cameraFragment);
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean processKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed while entries remain; once back() empties the stack this returns
            // false.
            return !back();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // Up pops one entry per press and finishes only when none remain.
            if(back()){
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


}
