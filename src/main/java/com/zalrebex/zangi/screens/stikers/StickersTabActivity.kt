/*
 * An activity that holds StickersListFragment under a toolbar with an up arrow and the sticker
 * store title. It adds one menu item that opens StickerMarketActivity in settings state. Up closes
 * the activity.
 */
package com.zalrebex.zangi.screens.stikers

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.StickerMarketActivity
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * The sticker store opened from the More tab: the list of packs under the app's toolbar.
 */
class StickersTabActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_fragment_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.stickers_store_text)
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the one it had, so adding again would stack a second list.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_layout_general, StickersListFragment(), StickersListFragment::class.java.canonicalName)
                .commit()
        }
    }

    /** The toolbar's settings item opens the sticker settings (enable and order the installed packs). */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The string resource id also serves as the menu item id, and onOptionsItemSelected
        // matches on that same value.
        menu.add(Menu.NONE, R.string.title_stickers_settings, Menu.NONE, R.string.title_stickers_settings)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up finishes this activity rather than navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == R.string.title_stickers_settings) {
            // Writes the same screen-state key that StickersListFragment.openPack writes, but with
            // the settings state, and then starts StickerMarketActivity.
            NotificationHelper.getInstance().getScreenService().getStateBundle()
                .putInt("com.zalrebex.elloapp.STICKERS_SCREEN_STATE", StickerMarketActivity.STATE_STICKERS_SETTINGS)
            startActivity(Intent(this, StickerMarketActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
