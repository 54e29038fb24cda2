/*
 * Works the account screen's photo twice: once through the camera app and once through the
 * gallery. Each time the photo is cropped, and the test checks that the uploaded avatar has the
 * expected middle colour and that the icon shows a bitmap. Threads named "pool-" are snapshotted
 * before the first transfer, and the test requires that no new ones are still alive once both
 * uploads have finished.
 */
package com.zalrebex.zangi.screens.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.host.media.ShadowDeviceBitmapFactory
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** On my account, a photo from the camera app, then one from the gallery, each through the crop, reaches the back end and shows, and the transfers leave no thread behind. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceBitmapFactory::class, ShadowDeviceBitmapFactory.RegionDecoder::class])
class MyProfilePhotoTest {

    @Test
    fun aPhotoFromTheCameraThenOneFromTheGalleryReachTheBackEndAndShow() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("bea_photo", "Bea", "Moss")
        val app = RuntimeEnvironment.getApplication()
        // The camera option is taken below, so the permission is granted up front to keep a
        // permission prompt out of the flow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Registers an activity for ACTION_IMAGE_CAPTURE; without it the package manager resolves
        // no camera app for the capture intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.camera"; name = "Camera" }
        })
        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        // Tapping my account starts the account screen on the application, which is then launched
        // from that recorded intent.
        home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView().findViewById<View>(R.id.my_accaunt).performClick()
        val account = SignedInApp.launch<FragmentActivity>(shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        val number = AppUtils.getIdentityDisplayName()!!
        // Returns the stored avatar's rounded middle colour, or null while nothing is stored yet.
        fun uploaded() = BackendServer.storedFile("elloprofile", "$number/avatar")?.let { PhotoSteps.middleColor(it) }
        fun shown() = account.findViewById<ImageView>(R.id.account_icon_id).drawable is BitmapDrawable
        // Executors' default thread factory names its threads "pool-N-thread-M", so this lists
        // threads from such executors.
        fun pools() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("pool-") }
        // Snapshot taken before any transfer, so pools that already existed are not blamed on the
        // uploads.
        val before = pools()

        // the camera app writes its photo where it was asked to, then answers OK
        account.findViewById<View>(R.id.account_icon_id).performClick()
        // Item 0 of the photo options dialog is take a photo.
        PhotoSteps.chooseInDialog(0)
        val capture = shadowOf(account).nextStartedActivityForResult
        // The app names where the photo must go through EXTRA_OUTPUT; the bytes are written
        // straight to that Uri.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val taken = PhotoSteps.photo(File(app.cacheDir, "shot.jpg"), Color.BLUE)
        account.contentResolver.openOutputStream(output)!!.apply { write(taken.readBytes()); flush() }
        // The result carries no data intent, so the app must find the photo at the Uri it gave,
        // not in the result.
        shadowOf(account).receiveResult(capture.intent, Activity.RESULT_OK, null)
        SignedInApp.settle()
        PhotoSteps.crop(account)
        // The blue upload is awaited before the gallery round so the two uploads cannot be
        // confused.
        SignedInApp.settleUntil { uploaded() == Color.BLUE }
        assertEquals(Color.BLUE, uploaded())
        assertTrue(shown())

        // edit mode, edit photo, choose one from the gallery, done
        shadowOf(account).clickMenuItem(R.id.edit_profile)
        // The photo button is tapped once edit mode is on.
        account.findViewById<View>(R.id.edit_photo).performClick()
        PhotoSteps.chooseInDialog(1)
        PhotoSteps.pickInGallery(account, PhotoSteps.photo(File(app.filesDir, "DCIM/me.jpg"), Color.RED))
        PhotoSteps.crop(account)
        // The same menu item toggles edit mode off again, ending the edit.
        shadowOf(account).clickMenuItem(R.id.edit_profile)
        // The red photo replaces the blue one under the same key, so waiting for red proves the
        // second upload landed.
        SignedInApp.settleUntil { uploaded() == Color.RED }
        assertEquals(Color.RED, uploaded())
        assertTrue(shown())
        // the transfers are over: none leaves its event thread running
        SignedInApp.settleUntil(10_000) { (pools() - before).isEmpty() }
        // The set difference lists any pool thread still alive that was not there before; it must
        // be empty.
        assertEquals(emptyList<Thread>(), pools() - before)
    }
}
