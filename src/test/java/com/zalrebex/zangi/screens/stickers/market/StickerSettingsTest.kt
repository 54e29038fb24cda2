/*
 * Runs the sticker store end to end on Robolectric against BackendServer. install puts each
 * package and its archive from pack on the back end, opens the store from the More tab, and
 * downloads each package through its preview screen. openSettings opens the settings list from the
 * store's toolbar. panelTabs reads the pack titles from the chat's sticker panel. The test hides
 * the first row with one tap and shows it again with a second, and each step is followed by settle
 * so queued work is done before its checks.
 */
package com.zalrebex.zangi.screens.stickers.market

import android.app.Activity
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.StickerMarketActivity
import com.zalrebex.zangi.bottomPanel.BottomPanelPagerAdapter
import com.zalrebex.zangi.core.services.impl.StickerManager
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import com.zalrebex.zangi.screens.settings.more.StickerStoreTest.Companion.openStickerPanel
import com.zalrebex.zangi.screens.sms.smile.model.SmileItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The store's settings list the installed packs; a tap hides one, and the chat's sticker panel no longer offers it; a second tap brings it back in its place. */
@RunWith(RobolectricTestRunner::class)
class StickerSettingsTest {
    @Test
    fun aPackHiddenInTheStickerSettingsLeavesTheChatPanel() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_packs")
        val settings = openSettings(install(home, 601 to "Owls", 602 to "Cats"))
        val rows = settings.findViewById<ListView>(R.id.drag_list_view)
        // Each title is looked up in StickerManager by the row's item id, so the adapter's ids
        // must be the package ids; the set comparison holds whatever order the rows come in.
        val titles = (0 until rows.adapter.count).map { StickerManager.getInstance().getStickerById(rows.adapter.getItemId(it).toInt()).title }
        assertEquals(setOf("Owls", "Cats"), titles.toSet())
        // A freshly built row view and performItemClick fire the list's click listener for
        // position 0 as a tap would.
        rows.performItemClick(rows.adapter.getView(0, null, rows), 0, rows.adapter.getItemId(0))
        SignedInApp.settle()

        // Position 0 is read again after the tap, so this check needs the hidden pack to stay in
        // the first row.
        assertFalse(StickerManager.getInstance().getStickerById(rows.adapter.getItemId(0).toInt()).isEnabled)
        assertFalse(titles[0] in panelTabs(home))
        // shown again, the pack keeps its place
        rows.performItemClick(rows.adapter.getView(0, null, rows), 0, rows.adapter.getItemId(0))
        SignedInApp.settle()
        // The filter drops any other tab the panel has, so only the two packs' relative order is
        // compared against the settings order.
        assertEquals(titles, panelTabs(home).filter { it in titles })
    }

    companion object {
        /** Puts the packs on the back end and installs each from the store's preview; returns the store. */
        fun install(home: FragmentActivity, vararg packs: Pair<Int, String>): Activity {
            for ((id, title) in packs) {
                BackendServer.addStickerPackage(id, title, "WORLD WIDE", true)
                // The archive path joins the package id and the locale tag from FileUtils, so only
                // a request built with the same tag finds it.
                BackendServer.putFile("zangistickersnew", "android/$id${FileUtils.getLocaleTag(home)}/stickers.zip", pack())
            }
            val store = openFromMoreTab(home, R.string.stickers_store_text)
            val list = find(store.window.decorView) { it is ListView } as ListView
            for ((id, _) in packs) {
                // The ?. calls keep the condition false while StickerManager has no such package
                // yet, so the wait covers both the download of the list and the manager's load.
                SignedInApp.settleUntil { (0 until list.adapter.count).any { list.adapter.getItemId(it) == StickerManager.getInstance().getStickerById(id)?.id?.toLong() } }
                // No ?. here: the wait above proved the package is listed.
                val position = (0 until list.adapter.count).first { list.adapter.getItemId(it) == StickerManager.getInstance().getStickerById(id).id.toLong() }
                // A null view is enough for the click listener; the screen it starts is recorded
                // by Robolectric and taken with nextStartedActivity.
                list.performItemClick(null, position, list.adapter.getItemId(position))
                val preview = SignedInApp.launch<Activity>(shadowOf(store).nextStartedActivity)
                SignedInApp.settle()
                (find(preview.window.decorView) { it is Button } as Button).performClick()
                SignedInApp.settleUntil { StickerManager.getInstance().getStickerById(id).isDownloaded }
                // The preview is closed so the next package starts again from the store.
                preview.finish()
            }
            return store
        }

        fun openSettings(store: Activity): StickerMarketActivity {
            // The menu item's id is a string resource id, and the settings screen is the next
            // activity the store starts.
            store.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.string.title_stickers_settings, 0)
            val settings = SignedInApp.launch<StickerMarketActivity>(shadowOf(store).nextStartedActivity)
            SignedInApp.settle()
            return settings
        }

        /** The titles of the packs in the chat's sticker panel, in tab order (the recent tab left out). */
        fun panelTabs(home: FragmentActivity): List<String> {
            val panel = openStickerPanel(home, "37455000333")
            // The index starts at 1, so the first pager page is skipped, and every later item is
            // cast to SmileItem, so a page of another kind fails the cast.
            return (1 until panel.adapter!!.count).map { ((panel.adapter as BottomPanelPagerAdapter).items[it] as SmileItem).bucket.title }
        }

        /** A package archive: one sticker, its layout box and the pack's avatar. */
        fun pack(): ByteArray {
            val out = ByteArrayOutputStream()
            // use closes the ZipOutputStream, which writes the archive's directory before
            // toByteArray reads the bytes; directory entries get no data, and the box file places
            // one sticker named owl at cell 0,0, one cell wide and high.
            ZipOutputStream(out).use { zip ->
                val box = """{"1.txt":[{"name":"owl","startX":0,"startY":0,"xCount":1,"yCount":1}]}""".toByteArray()
                for ((name, data) in listOf("owl.png" to PNG, "other/" to null, "other/avatar.png" to PNG, "boxes/" to null, "boxes/1.txt" to box)) {
                    zip.putNextEntry(ZipEntry(name)); data?.let { zip.write(it) }; zip.closeEntry()
                }
            }
            return out.toByteArray()
        }

        private val PNG = byteArrayOf(-119, 80, 78, 71)
    }
}
