/*
 * Holds two tests of the group's shared media screen, each run after one photo is picked and sent
 * in a group with the contact. The first opens the screen from the group-info row and checks that
 * the thumbnail grid holds one item whose click starts the gallery browser. The second builds the
 * screen through an ActivityController so it can be recreated as on rotation. It then long-clicks
 * the cell to pick it and presses back.
 */
package com.zalrebex.zangi.screens.sms.media

import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A photo sent in a group is in the group's shared media (group info); a tap there opens it full screen. */
@RunWith(RobolectricTestRunner::class)
class SharedMediaTest : MediaChat() {
    @Test
    fun aPhotoSentInAGroupIsInItsSharedMediaAndOpensFromThere() {
        openGroupWithBob()
        pickAndSend("beach.jpg", jpeg())

        val info = tapGroupInfoRow(R.string.shared_media_text)
        val shared = SignedInApp.launch<SharedMediaActivity>(shadowOf(info).nextStartedActivity)
        SignedInApp.settle()
        val grid = lay(shared.findViewById(R.id.items_tumbnails_recycle))
        // Exactly one thumbnail is expected, the photo just sent.
        assertEquals(1, grid.adapter!!.itemCount)
        grid.getChildAt(0).performClick()
        assertEquals(ApplicationGalleryBrowser::class.java.name, shadowOf(shared).nextStartedActivity.component!!.className)
    }
}

/** After the phone turns, a photo picked in shared media is let go by back: its cell shows unpicked again. */
@RunWith(RobolectricTestRunner::class)
class SharedMediaTurnedTest : MediaChat() {
    @Test
    fun backLetsGoOfAPhotoPickedAfterThePhoneTurned() {
        openGroupWithBob()
        pickAndSend("beach.jpg", jpeg())

        val info = tapGroupInfoRow(R.string.shared_media_text)
        val controller = Robolectric.buildActivity(SharedMediaActivity::class.java, shadowOf(info).nextStartedActivity).setup()
        SignedInApp.settle()
        // recreate destroys the activity and builds a new one, so controller.get() below returns
        // the new instance.
        controller.recreate()
        SignedInApp.settle()
        val shared = controller.get()
        // A local function rather than a value, so each call reads the grid's current first cell
        // instead of one held from before.
        fun cell() = lay(shared.findViewById<RecyclerView>(R.id.items_tumbnails_recycle)).getChildAt(0)
        cell().performLongClick()
        // The title shows how many items are picked, so one picked cell gives 1.
        assertEquals("1", shared.title.toString())
        shared.onBackPressed()
        // The cell's background returning to the white colour is what marks it as unpicked.
        assertEquals(ContextCompat.getColor(shared, R.color.color_white), (cell().background as ColorDrawable).color)
    }
}
