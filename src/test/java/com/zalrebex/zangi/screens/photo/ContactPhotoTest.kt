package com.zalrebex.zangi.screens.photo

import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.EditText
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.host.media.ShadowDeviceBitmapFactory
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.contacts.manage.ManagedContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** On a contact's edit form, a tap on the avatar, a photo chosen in the gallery and cropped, then save: the back end holds the contact's photo, the 250×250 avatar made from the crop, and keeps it when the name alone is edited later. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceBitmapFactory::class, ShadowDeviceBitmapFactory.RegionDecoder::class])
class ContactPhotoTest : ManagedContact() {
    @Test
    fun aPhotoGivenOnAContactsFormReachesTheBackEnd() {
        addDan()
        val form = editForm("Dan Reed")
        val id = ContactsManagerHelper.getCurrentContact()!!.identifire!!
        form.findViewById<android.view.View>(R.id.add_contact_avatar_layout).performClick()
        PhotoSteps.chooseInDialog(1)
        PhotoSteps.pickInGallery(form, PhotoSteps.photo(File(form.filesDir, "DCIM/dan.jpg"), Color.RED))
        PhotoSteps.crop(form)
        shadowOf(form).clickMenuItem(R.id.confirm_contact)
        SignedInApp.settleUntil { BackendServer.storedFile("ellocontactavatar", "$id/image.png") != null }
        val stored = BackendServer.storedFile("ellocontactavatar", "$id/image.png")!!
        assertEquals(250 to 250, BitmapFactory.decodeByteArray(stored, 0, stored.size).let { it.width to it.height })

        // a later edit of the name alone keeps the photo
        val again = editForm("Dan Reed")
        again.findViewById<EditText>(R.id.add_contact_first_name_id).setText("Daniel")
        shadowOf(again).clickMenuItem(R.id.confirm_contact)
        SignedInApp.settleUntil { BackendServer.savedNumbers(EngineStandIn.appAccount())[DAN]?.get("firstName") == "Daniel" }
        assertNotNull(BackendServer.storedFile("ellocontactavatar", "$id/image.png"))
    }
}
