package com.zalrebex.zangi.screens.sms;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

/**
 * Shows the place of a location message. There is no map inside the app: the place is handed to
 * the device's map app as a geo: link, and this screen closes.
 */
public class ScreenMap extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float latitude = getIntent().getFloatExtra("latitude", 0f);
        float longitude = getIntent().getFloatExtra("longitude", 0f);
        Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // No map app on the device: nothing can show the place.
        }
        finish();
    }
}
