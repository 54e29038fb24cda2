/*
 * Opens a group chat, reaches the background screen through the group-info row, and hands back a
 * JPEG file from the gallery picker. The file arrives as a FileProvider URI whose stream is
 * registered on the shadow resolver. The group's stored conversation must then have a background
 * path to a non-empty file. That path must also differ from the one stored as the default
 * background.
 */
package com.zalrebex.zangi.screens.sms.media.more

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.content.FileProvider
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Group info, chat background: a photo picked from the device's documents becomes that group's wallpaper, not every chat's. */
@RunWith(RobolectricTestRunner::class)
class GroupWallpaperTest : MediaChat() {
    @Test
    fun aPhotoPickedInGroupInfoBecomesThatGroupsWallpaper() {
        // The group id returned here is the key used to read the conversation back.
        val group = openGroupWithBob()
        val info = tapGroupInfoRow(R.string.chat_bg)
        val screen = SignedInApp.launch<ScreenChooseBackground>(shadowOf(info).nextStartedActivity)

        screen.findViewById<View>(R.id.openGalleryButton).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        val file = File(screen.filesDir, "sea.jpg").apply { writeBytes(jpeg()) }
        val uri = FileProvider.getUriForFile(screen, "com.zalrebex.elloapp.provider", file)
        shadowOf(screen.contentResolver).registerInputStream(uri, file.inputStream())
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        SignedInApp.settle()

        val storage = NotificationHelper.getInstance().getStorageService()
        val wallpaper = storage.getConversation(group)!!.backgroundPath!!
        assertTrue(File(wallpaper).length() > 0)
        // The default path is read through getGroupName under the DEFAULT_BACKGROUND_PATH key;
        // equal paths would mean the pick became the default for every chat.
        assertNotEquals(wallpaper, storage.getGroupName("DEFAULT_BACKGROUND_PATH", ""))
    }
}
