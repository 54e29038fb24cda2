package com.zalrebex.zangi.screens.sms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.screens.ZangiConversationManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Sends where the device is to the open chat, as a location message ("latitude*longitude"). The
 * position is the device's last known one, followed while the screen is open. A reply the chat
 * handed over (pendingForwardMessage) goes with it.
 */
public class MapLocationPicker extends AppModeNotifierActivity implements LocationListener {

    private static final int LOCATION_REQUEST_CODE = 1013;

    private TextView positionView;
    private Button sendButton;
    private Location location;
    private LocationManager locationManager;
    private boolean permissionAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZangiConversationManager.INSTANCE.setMapLocationPickerRef(new WeakReference<>(this));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        positionView = new TextView(this);
        positionView.setGravity(Gravity.CENTER);
        layout.addView(positionView);
        sendButton = new Button(this);
        sendButton.setText(R.string.send_location_message);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(v -> sendLocation());
        layout.addView(sendButton);
        setContentView(layout);
        setTitle(R.string.send_location_message);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        if (locationManager == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // onResume runs again once the answer is in; a refusal is not asked again.
            if (permissionAsked) return;
            permissionAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            return;
        }
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                onLocationChanged(last);
            }
            locationManager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
        positionView.setText(String.format(Locale.US, "%.5f, %.5f", newLocation.getLatitude(), newLocation.getLongitude()));
        sendButton.setEnabled(true);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void sendLocation() {
        Conversation conversation = ZangiConversationManager.INSTANCE.getCurrentConversation();
        if (location == null || conversation == null) {
            return;
        }
        String position = location.getLatitude() + "*" + location.getLongitude();
        ZangiEngine.getInstance().getMessagingService().createMessage(conversation.getConversationJid(), position, conversation.isGroup(), "", ZangiConversationManager.INSTANCE.getPendingForwardMessage());
        ZangiConversationManager.INSTANCE.setPendingForwardMessage(null);
        setResult(RESULT_OK);
        finish();
    }
}
