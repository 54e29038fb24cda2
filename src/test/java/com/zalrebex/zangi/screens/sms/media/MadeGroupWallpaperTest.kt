/*
 * Covers the chat background of a group made with the createGroup helper after a clean engine and
 * a fresh sign-up. In the info screen, the row whose text matches the chat_bg string is clicked.
 * On the background screen, the gallery button is pressed, and a real JPEG is handed back as the
 * picker's result through a FileProvider URI. The test passes when the stored conversation for the
 * new group has a background path pointing at a non-empty file.
 */
package com.zalrebex.zangi.screens.sms.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.screens.sms.groupchat.manage.GroupInfo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A group made in the app gets its own wallpaper from its group info, as one made elsewhere does. */
@RunWith(RobolectricTestRunner::class)
class MadeGroupWallpaperTest : GroupInfo() {
    @Test
    fun aPhotoPickedInTheInfoOfAGroupMadeInTheAppBecomesItsWallpaper() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_lee")
        val uid = createGroup(home, "Friends")
        val infoView = openInfo(home)
        val info = infoView.requireActivity()
        val title = info.getString(R.string.chat_bg)
        // The row is matched by being a clickable LinearLayout that holds a TextView with the
        // chat_bg text, not by an id.
        find(infoView.requireView()) { it is LinearLayout && it.hasOnClickListeners() && find(it) { t -> t is TextView && t.text.toString() == title } != null }!!.performClick()
        val screen = SignedInApp.launch<ScreenChooseBackground>(shadowOf(info).nextStartedActivity)

        screen.findViewById<View>(R.id.openGalleryButton).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        val file = File(screen.filesDir, "sea.jpg")
        // A 64×48 bitmap compressed to JPEG at quality 90 gives valid image bytes rather than
        // arbitrary ones.
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = FileProvider.getUriForFile(screen, "com.zalrebex.elloapp.provider", file)
        // Registers this stream as the data the shadow content resolver returns when the URI is
        // opened.
        shadowOf(screen.contentResolver).registerInputStream(uri, file.inputStream())
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        SignedInApp.settle()

        // The path is read from the app's storage service by the group uid that createGroup
        // returned.
        val wallpaper = NotificationHelper.getInstance().getStorageService().getConversation(uid)?.backgroundPath
        assertTrue(File(wallpaper ?: "").length() > 0)
    }
}
