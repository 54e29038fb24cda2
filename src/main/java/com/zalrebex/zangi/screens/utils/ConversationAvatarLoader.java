/*
 * Supplies conversation avatars to the base image loader. The key is a conversation identifier
 * string, used both to build the path of an avatar.png file under the storage root and to look up
 * the conversation. A file that exists and decodes is returned. Otherwise, a conversation whose
 * group has a non-empty name gets a circular letter tile drawn from that name. Anything else,
 * including any exception, yields null.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.utils.UiHelper;

import java.io.File;

public class ConversationAvatarLoader extends ImageLoader {

    private final String logTag = ConversationAvatarLoader.class.getSimpleName();

    /**
     * Turns on caching and cross-fading, then loads the placeholder bitmap from defaultImage.
     */
    public ConversationAvatarLoader(Context context, int defaultImage) {
        super(context, true);
        setFadeEnabled(true);
        loadDefaultBitmap(defaultImage);
        AppUtils.getIdentityZipCode();
    }

    /**
     * Only the first two space-separated words are used: "Team Alpha Beta" gives "Team" and
     * "Alpha", and a single word leaves the last name empty. The conversation's file id reaches
     * the tile drawer as text.
     */
    private Bitmap createBitmapFromName(String name, long fileId) {
        LetterTileDrawer ltd = new LetterTileDrawer(context, true);
        String[] names = name.split(" ");
        String firstName = names[0];
        String lastName = "";
        if (names.length > 1) {
            lastName = names[1];
        }
        return UiHelper.toCircleBitmapNoScale(ltd.drawLetter(firstName, lastName, String.valueOf(fileId)));
    }

    @Override
    protected Bitmap decodeImage(Object key) {
        String data = (String) key;
        Bitmap bitmap = null;
        try {
            String imagePath = StoragePaths.instance.getRootPath() + data + "/avatar.png";
            // If this lookup yields null, the next line throws and the catch returns null.
            Conversation c = NotificationHelper.getInstance().getStorageService().getConversation(data);
            ZangiGroup group = c.getZangiGroup();

            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap photoBitmap = BitmapFactory.decodeFile(imagePath, options);
                photoBitmap = FileUtils.rotateBitmap(photoBitmap, 0);

                // A file that exists but fails to decode falls back to the letter tile, just like
                // a missing file.
                if (photoBitmap != null) {
                    bitmap = photoBitmap;
                } else {
                    if (group != null && !StringUtils.isEmpty(group.getFiledName())) {
                        bitmap = createBitmapFromName(group.getFiledName(), c.getConversationFildId());
                    }
                }
            } else {
                if (group != null && !StringUtils.isEmpty(group.getFiledName())) {
                    bitmap = createBitmapFromName(group.getFiledName(), c.getConversationFildId());
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
        }
        return bitmap;
    }
}
