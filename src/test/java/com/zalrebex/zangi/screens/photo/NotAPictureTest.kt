/*
 * Signs up a fresh account whose profile step picks a text file named like a JPEG from the
 * gallery. The step then checks the refusal toast and that no crop activity was started.
 */
package com.zalrebex.zangi.screens.photo

import android.view.View
import com.soundcloud.android.crop.CropImageActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.host.media.ShadowDeviceBitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A file that is no picture, chosen for my photo at first login, is refused with the app's message, and no crop starts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceBitmapFactory::class, ShadowDeviceBitmapFactory.RegionDecoder::class])
class NotAPictureTest {

    @Test
    fun aFileThatIsNoPictureIsRefused() {
        EngineStandIn.reset()
        // The file holds plain text under a .jpg name. generateSequence drains every activity
        // started for result until none is left, and fails if any one targets CropImageActivity.
        SignedInApp.signUp("ida_notes", profileStep = { login ->
            SignedInApp.fragmentView(login, "screenMyAccount").findViewById<View>(R.id.account_icon_id).performClick()
            PhotoSteps.chooseInDialog(1)
            PhotoSteps.pickInGallery(login, File(login.filesDir, "DCIM/notes.jpg").apply { parentFile!!.mkdirs(); writeText("milk, bread") })
            assertEquals(login.getString(R.string.not_supported_image_type), ShadowToast.getTextOfLatestToast())
            assertTrue(generateSequence { shadowOf(login).nextStartedActivityForResult }.none { it.intent.component?.className == CropImageActivity::class.java.name })
        })
    }
}
