package com.zalrebex.zangi.screens.settings.prefs

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** More tab, chat settings: left-handed layout, saving received media to the gallery, chat sounds and GIF autoplay, each turned over, are kept when the screen opens again. */
@RunWith(RobolectricTestRunner::class)
class ChatSettingsTest {

    private fun open(home: FragmentActivity) = MoreTabRows.open(home, R.string.chat_settings)

    private fun switch(screen: FragmentActivity, id: Int) = MoreTabRows.switchOn(screen, id)

    @Test
    fun chatSettingsAreKept() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_chats")
        val first = open(home)
        assertFalse(switch(first, R.id.check_switch_save_to_gallery))
        assertTrue(switch(first, R.id.check_box_for_gifs))
        for (row in listOf(R.id.switch_left_right, R.id.autosave_to_gallery_layout, R.id.chat_in_app_sounds_chat_settings, R.id.gifs_autoPlay)) {
            first.findViewById<View>(row).performClick()
        }
        SignedInApp.settle()
        first.finish()

        val again = open(home)
        assertTrue(switch(again, R.id.check_switch_left_right))
        assertTrue(switch(again, R.id.check_switch_save_to_gallery))
        assertTrue(switch(again, R.id.check_box_chat_in_app_sounds_chat_settings))
        assertFalse(switch(again, R.id.check_box_for_gifs))
    }
}
