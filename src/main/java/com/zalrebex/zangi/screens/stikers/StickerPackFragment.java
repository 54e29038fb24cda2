/*
 * Builds the pack preview in code from the pack id stored in preferences, with the banner read
 * from that pack's folder in sticker storage. The button's text and enabled state come only from
 * refreshState, which combines the bucket's downloaded flag with the local downloading flag.
 * refreshState runs when the view is built, when a download starts, when the download callback
 * finishes and when STICKER_DOWNLOAD_COMPLETE is posted. The observer registered in onCreateView
 * is removed in onDestroyView, keyed by this fragment.
 */
package com.zalrebex.zangi.screens.stikers;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.services.impl.StickerManager;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.utils.UiHelper;

import kotlin.Unit;

/**
 * Preview of the sticker pack chosen in the store (its id is stored under stickersGroupIdKey):
 * banner, name and a download button, which becomes "installed" once the pack's archive has been
 * fetched and unpacked by the sticker manager.
 */
public class StickerPackFragment extends BaseZangiFragment {

    /**
     * Name of the pack archive passed to the sticker manager.
     */
    private static final String PACKAGE_FILE = "stickers.zip";

    private int bucketId;
    private Button downloadButton;
    private ProgressBar progressBar;
    /**
     * Held only by this fragment instance, so a recreated fragment starts out not downloading.
     */
    private boolean downloading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to 0 when no id was stored.
        bucketId = getPreferences().getInt(AppConstants.stickersGroupIdKey, 0);
        StickerBucket bucket = StickerManager.getInstance().getStickerById(bucketId);
        // The pack's id followed by the locale tag, the same string packageId returns, inside the
        // stickers directory.
        String folder = StoragePaths.instance.getStickersDir() + bucketId + FileUtils.getLocaleTag(getActivity());

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = UiHelper.dpToPxInt(16);
        root.setPadding(padding, padding, padding, padding);

        ImageView banner = new ImageView(getActivity());
        banner.setAdjustViewBounds(true);
        // decodeFile gives null when there is no decodable preview, which leaves the banner empty.
        banner.setImageBitmap(BitmapFactory.decodeFile(folder + "/preview.jpg"));
        root.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(getActivity());
        title.setTextSize(18);
        title.setPadding(0, padding, 0, padding);
        // An id the sticker manager does not know shows an empty title.
        title.setText(bucket != null ? bucket.getTitle() : "");
        root.addView(title);

        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        downloadButton = new Button(getActivity());
        downloadButton.setOnClickListener(view -> download());
        root.addView(downloadButton);

        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.STICKER_DOWNLOAD_COMPLETE, data -> {
            // The posted notice also ends the in-progress state, so the button updates even
            // without the callback.
            downloading = false;
            refreshState();
            return Unit.INSTANCE;
        });
        refreshState();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    private String packageId() {
        return bucketId + FileUtils.getLocaleTag(getActivity());
    }

    private void refreshState() {
        // Skips the update before the view is built or once the fragment has no activity, since
        // download callbacks can arrive at either time.
        if (downloadButton == null || getActivity() == null) {
            return;
        }
        StickerBucket bucket = StickerManager.getInstance().getStickerById(bucketId);
        boolean installed = bucket != null && bucket.isDownloaded();
        // Installed outranks downloading, which outranks the plain download label.
        downloadButton.setText(installed ? R.string.download_complete : (downloading ? R.string.downloading_sticker : R.string.download_button_txt));
        // Disabled while a download runs or after install, so another tap cannot start a second
        // download.
        downloadButton.setEnabled(!installed && !downloading);
        progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
    }

    private void download() {
        // Set before the request so the refresh right after it already shows the in-progress
        // state.
        downloading = true;
        StickerManager.getInstance().downloadSticker(packageId(), PACKAGE_FILE, "", bucketId, getActivity(), new SendCallback() {
            @Override
            public void onProgress(int transferId, long transferred) {
                // The bar is revealed on the first progress report, and the transferred count is
                // cast to int for setProgress.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress((int) transferred);
            }

            @Override
            public void onFinished(int transferId, String path) {
                downloading = false;
                refreshState();
            }
        });
        refreshState();
    }
}
