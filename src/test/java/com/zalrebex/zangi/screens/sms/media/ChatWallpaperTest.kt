/*
 * Sets a chat background through the system document picker. The test opens chat settings from the
 * More tab, opens ScreenChooseBackground and taps its gallery button. It answers the
 * ACTION_OPEN_DOCUMENT request with a FileProvider uri to a jpeg written in the app's files
 * directory. Finally it reads the stored DEFAULT_BACKGROUND_PATH value and requires a non-empty
 * file under the temp directory.
 */
package com.zalrebex.zangi.screens.sms.media

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.zalrebex.zangi.core.services.impl.StoragePaths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** More, chat settings, chat background: a photo picked from the device's documents becomes every chat's wallpaper. */
@RunWith(RobolectricTestRunner::class)
class ChatWallpaperTest : MediaChat() {
    @Test
    fun aPhotoPickedInChatSettingsBecomesTheWallpaperOfAllChats() {
        home = SignedInApp.signUp("ann_lee")
        val settings = openFromMoreTab(home, R.string.chat_settings)
        settings.findViewById<android.view.View>(R.id.chat_background).performClick()
        val screen = SignedInApp.launch<ScreenChooseBackground>(shadowOf(settings).nextStartedActivity)
        screen.findViewById<android.view.View>(R.id.openGalleryButton).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)

        val file = File(screen.filesDir, "sea.jpg").apply { writeBytes(jpeg()) }
        // The authority must match a FileProvider the app declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(screen, "com.zalrebex.elloapp.provider", file)
        // The shadow resolver hands this stream over when the app opens the uri; being a single
        // stream, it can be read only once.
        shadowOf(screen.contentResolver).registerInputStream(uri, file.inputStream())
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        SignedInApp.settle()

        val wallpaper = NotificationHelper.getInstance().getStorageService().getGroupName("DEFAULT_BACKGROUND_PATH", "")
        // startsWith requires the picture to be copied into the temp directory rather than kept as
        // the picker's uri, and length > 0 rejects an empty copy.
        assertTrue(wallpaper.startsWith(StoragePaths.instance.getTempDir()) && File(wallpaper).length() > 0)
    }
}
