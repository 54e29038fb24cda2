/*
 * Signs up a fresh account whose profile step sets a photo. It taps the account icon, chooses the
 * gallery option, picks a red photo and crops it. It then waits for the avatar upload and checks
 * its colour. Finally it opens home's More tab and checks that the header's avatar holds a bitmap.
 */
package com.zalrebex.zangi.screens.photo

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.host.media.ShadowDeviceBitmapFactory
import com.zalrebex.zangi.items.ScreenTabMoreItem
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** A photo chosen from the gallery and cropped on the profile step at first login reaches the back end, and home's More tab shows a photo, not the default avatar. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceBitmapFactory::class, ShadowDeviceBitmapFactory.RegionDecoder::class])
class FirstProfilePhotoTest {

    @Test
    fun aPhotoGivenAtFirstLoginReachesTheBackEndAndHome() {
        // Clears the engine's state so accounts and messages from earlier tests don't leak in.
        EngineStandIn.reset()
        // The profile step runs on the login activity. Its order matters: each step answers the
        // activity the step before it started, so the icon tap comes first, then the dialog, then
        // the gallery and finally the crop.
        val home = SignedInApp.signUp("ida_photo", "Ida", "Ek", profileStep = { login ->
            SignedInApp.fragmentView(login, "screenMyAccount").findViewById<View>(R.id.account_icon_id).performClick()
            PhotoSteps.chooseInDialog(1)
            PhotoSteps.pickInGallery(login, PhotoSteps.photo(File(login.filesDir, "DCIM/me.jpg"), Color.RED))
            PhotoSteps.crop(login)
        })
        // The identity's display name keys the avatar in the "elloprofile" store, as
        // "<number>/avatar".
        val number = AppUtils.getIdentityDisplayName()!!
        // The upload happens after sign-up finishes, so this polls until the store holds the file.
        SignedInApp.settleUntil { BackendServer.storedFile("elloprofile", "$number/avatar") != null }
        // middleColor rounds each channel to 0 or 255, so JPEG drift still yields exactly
        // Color.RED.
        assertEquals(Color.RED, PhotoSteps.middleColor(BackendServer.storedFile("elloprofile", "$number/avatar")!!))

        // Tab 3 is the one that hosts ScreenTabMore, looked up below.
        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        // The header item is searched for anywhere under the More fragment's view and cast, so a
        // missing header fails with a cast error.
        val header = find(home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView()) { it is ScreenTabMoreItem } as ScreenTabMoreItem
        // Any drawable type other than BitmapDrawable fails this check.
        assertTrue(header.getUserAvatarImageView().drawable is BitmapDrawable)
    }
}
