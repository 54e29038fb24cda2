/*
 * Seeds two sticker packages in the back end, one free and one paid, each with a small zip archive
 * built by pack. The test then walks the store: the list's titles, each package's preview screen,
 * and the label its button shows after a press. Finally openStickerPanel opens a chat's sticker
 * panel, and the test reads the pager's tabs to see which package was installed. openStickerPanel
 * registers and signs in a second user before opening the chat with them.
 */
package com.zalrebex.zangi.screens.settings.more

import android.app.Activity
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import androidx.viewpager.widget.ViewPager
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.bottomPanel.BottomPanelPagerAdapter
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import com.zalrebex.zangi.screens.sms.smile.model.SmileItem
import com.zalrebex.zangi.core.filetransfer.tapSmileTab
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The sticker store lists the back end's packages; a free one installs, a paid one stays locked. */
@RunWith(RobolectricTestRunner::class)
class StickerStoreTest {

    @Test
    fun theStoreListsTheBackEndPackagesAndInstallsOnlyTheFreeOne() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_stickers")
        // The locale tag is appended to the package id in the archive path; for id 501 and tag T
        // the path is "android/501T/stickers.zip".
        val tag = FileUtils.getLocaleTag(home)
        // Each Triple is destructured into the package id, its name and whether it is free.
        for ((id, name, free) in listOf(Triple(501, "Cats", true), Triple(502, "Dogs", false))) {
            BackendServer.addStickerPackage(id, name, "WORLD WIDE", free)
            // Both packages get the same archive; the four bytes only stand as the image file's
            // content.
            BackendServer.putFile("zangistickersnew", "android/$id$tag/stickers.zip", pack("cat", byteArrayOf(-119, 80, 78, 71)))
        }
        val store = openFromMoreTab(home, R.string.stickers_store_text)
        val list = find(store.window.decorView) { it is ListView } as ListView
        // getView with no view to reuse builds a fresh row; its child at index 1 is read as the
        // title, and the cast fails if it is not a TextView.
        val titles = (0 until list.adapter.count).map { ((list.adapter.getView(it, null, list) as android.view.ViewGroup).getChildAt(1) as TextView).text.toString() }
        assertEquals(listOf("Cats", "Dogs"), titles)

        // For each package in list order, the test opens its preview, presses the first Button
        // found and records the label it then shows.
        val states = titles.indices.map { position ->
            list.performItemClick(null, position, list.adapter.getItemId(position))
            val preview = SignedInApp.launch<Activity>(shadowOf(store).nextStartedActivity)
            SignedInApp.settle()
            val button = find(preview.window.decorView) { it is Button } as Button
            button.performClick()
            SignedInApp.settle(40)
            button.text.toString()
        }
        // The free package's button ends on the completed-download label, while the paid one keeps
        // the download label.
        assertEquals(listOf(home.getString(R.string.download_complete), home.getString(R.string.download_button_txt)), states)

        // The chat's sticker panel: after the recent stickers' tab, the installed packages.
        val panel = openStickerPanel(home, "37455000333")
        // Each page after the first is cast to SmileItem and read by its bucket title.
        val tabs = (1 until panel.adapter!!.count).map { ((panel.adapter as BottomPanelPagerAdapter).items[it] as SmileItem).bucket.title }
        // The tab list is the failure message, so a failing run shows which packages were
        // installed.
        assertTrue(tabs.toString(), "Cats" in tabs && "Dogs" !in tabs)
    }

    companion object {
        /** A package archive: one sticker image, [name].png, and the box that lays it out. */
        fun pack(name: String, image: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            // use closes the stream, which finishes the archive; reading out before the close
            // would give an incomplete zip.
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("$name.png")); zip.write(image); zip.closeEntry()
                // A directory entry for boxes/ comes before the layout file inside it.
                zip.putNextEntry(ZipEntry("boxes/")); zip.closeEntry()
                zip.putNextEntry(ZipEntry("boxes/1.txt"))
                // The layout lists one sticker under the key "1.txt", named like the image, at
                // column 0 and row 0, spanning one cell each way.
                zip.write("""{"1.txt":[{"name":"$name","startX":0,"startY":0,"xCount":1,"yCount":1}]}""".toByteArray()); zip.closeEntry()
            }
            return out.toByteArray()
        }

        /** Opens the chat with [contact], another app user, and its emoji panel on the stickers' tab (smile button, then the tab). */
        fun openStickerPanel(home: FragmentActivity, contact: String): ViewPager {
            BackendServer.register(contact, "Bob", "Stone")
            EngineStandIn.signIn(contact)
            ZangiConversationManager.openChat(contact, null, home)
            SignedInApp.settle()
            // last() takes the most recently added conversation screen, which is the chat just
            // opened.
            val sheet = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last().bottomSheet!!
            // The sticker tab is picked out by its unselected drawable.
            tapSmileTab(sheet, DrawableCache.unselectedStickerDrawable)
            // The stickers' pages are the ViewPager inside the smiles view, and the cast fails if
            // none is found.
            return find(sheet.chatSmilesView!!) { it is ViewPager } as ViewPager
        }
    }
}
