/*
 * Loads chat-message image thumbnails keyed by message id. It reads a cached JPEG from the temp
 * copy directory and otherwise asks the stored message for its thumbnail. Above API level 19 the
 * bitmap is returned as decoded, after a bounds-only size check; at 19 and below it goes through
 * createRoundedThumbnail with sizes derived from the screen. Each result is also kept in a field
 * that getThumbnail exposes.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.utils.UiHelper;

import java.io.File;

public class MessageThumbnailLoader extends ImageLoader {

    private final int thumbWidth;
    private final int thumbHeight;
    private final int smallWidth;
    private final int smallHeight;
    private int cornerRadius;
    private Bitmap thumbnail;

    public MessageThumbnailLoader(Context context) {
        super(context, true, true);

        int[] screenDim = UiHelper.getScreenSize();

        // Integer division runs before the multiplication. On a 1080x1920 screen: thumbWidth is
        // 810 and thumbHeight is 810/16*11 = 550; smallWidth is 604 and smallHeight is 604/12*16 =
        // 800.
        thumbWidth = Math.min(screenDim[0], screenDim[1]) * 75 / 100;
        thumbHeight = thumbWidth / 16 * 11;

        smallWidth = Math.min(screenDim[0], screenDim[1]) * 56 / 100;
        smallHeight = smallWidth / 12 * 16;

        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.corner_radius);
    }

    @Override
    protected Bitmap decodeImage(Object messageId) {
        File image = new File(StoragePaths.instance.getTempDirCopy() + (String) messageId + ".jpg");
        if (Build.VERSION.SDK_INT > 19) {
            if (image.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions. The full decode happens only if
                // FileUtils.isValidSize accepts them; otherwise the result is null.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(image.getAbsolutePath(), options);
                boolean flag = FileUtils.isValidSize(options);
                if (flag) {
                    thumbnail = BitmapFactory.decodeFile(image.getAbsolutePath());
                } else {
                    thumbnail = null;
                }
                return thumbnail;
            } else {
                // With no cached file, the message's own thumbnail is used; an unknown message id
                // gives null.
                ZangiMessage message = ZangiEngine.getInstance().getStorageService().getMessage((String) messageId);
                thumbnail = message != null ? message.getThumbnail(context) : null;
                return thumbnail;
            }
        } else {
            if (image.exists()) {
                thumbnail = FileUtils.createRoundedThumbnail(BitmapFactory.decodeFile(image.getAbsolutePath()), thumbWidth, thumbHeight, smallWidth, smallHeight, cornerRadius);
            } else {
                ZangiMessage message = ZangiEngine.getInstance().getStorageService().getMessage((String) messageId);
                thumbnail = message != null ? FileUtils.createRoundedThumbnail(message.getThumbnail(context), thumbWidth, thumbHeight, smallWidth, smallHeight, cornerRadius) : null;
            }
            return thumbnail;
        }
    }

    /**
     * Returns whatever bitmap the most recent decodeImage call stored, or null.
     */
    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
