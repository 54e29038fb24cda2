package com.zalrebex.zangi.screens.stikers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.endpoints.ApiEndpoint;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/**
 * Shares the app's link for the free sticker pack through the system share sheet, then closes.
 * The pack's id (a String extra) is the last segment of the shared link.
 */
public class ShareGetFreeStickerPakActivity extends AppCompatActivity {

    private static final int SHARE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        String stickerId = getIntent().getStringExtra(AppConstants.sharingStickerIdKey);
        String link = ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal()) + "/s/" + (stickerId == null ? "" : stickerId);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sticker_invite_message_text) + " " + link);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.invite)), SHARE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
