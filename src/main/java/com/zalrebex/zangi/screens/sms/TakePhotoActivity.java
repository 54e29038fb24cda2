package com.zalrebex.zangi.screens.sms;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.utils.ImageCaptureHelper;
import com.zalrebex.zangi.utils.MediaFileUtils;

import java.io.File;

/**
 * The camera screen opened from a chat: it has the camera app take a photo (or, with the
 * IS_VIDEO extra, a video) and sends it to the open conversation. The live instance is kept so
 * that leaving the chat closes it too.
 */
public class TakePhotoActivity extends AppModeNotifierActivity {

    private static TakePhotoActivity instance;

    public static TakePhotoActivity getInstance() {
        return instance;
    }

    public static final String IS_VIDEO = "com.zalrebex.elloapp.IS_VIDEO";
    private static final int CAPTURE_PHOTO = 1101;
    private static final int CAPTURE_VIDEO = 1102;
    private File videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (savedInstanceState != null) {
            String videoPath = savedInstanceState.getString("video_file");
            if (videoPath != null) {
                videoFile = new File(videoPath);
            }
            return;
        }
        String dir = StoragePaths.instance.getTempDirCopy();
        String name = "capture_" + System.currentTimeMillis();
        if (getIntent().getBooleanExtra(IS_VIDEO, false)) {
            new File(dir).mkdirs();
            videoFile = new File(dir, name + ".mp4");
            Uri output = Build.VERSION.SDK_INT <= 23 ? Uri.fromFile(videoFile)
                    : FileProvider.getUriForFile(this, "com.zalrebex.elloapp.provider", videoFile);
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAPTURE_VIDEO);
        } else {
            new ImageCaptureHelper(this).captureImage(CAPTURE_PHOTO, dir, name);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (videoFile != null) {
            outState.putString("video_file", videoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Conversation conversation = ZangiConversationManager.INSTANCE.getCurrentConversation();
        if (resultCode == RESULT_OK && conversation != null) {
            if (requestCode == CAPTURE_PHOTO && ImageCaptureHelper.CropHelper.getCapturedImagePath() != null) {
                MediaFileUtils.sendImageMessage(conversation, ImageCaptureHelper.CropHelper.getCapturedImagePath());
            } else if (requestCode == CAPTURE_VIDEO && videoFile != null && videoFile.exists()) {
                MediaFileUtils.sendVideoMessage(conversation, videoFile.getAbsolutePath());
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
