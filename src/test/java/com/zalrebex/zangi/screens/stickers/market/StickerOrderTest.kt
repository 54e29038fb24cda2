package com.zalrebex.zangi.screens.stickers.market

import android.view.DragEvent
import android.view.View
import android.widget.ListView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.stickers.market.StickerSettingsTest.Companion.install
import com.zalrebex.zangi.screens.stickers.market.StickerSettingsTest.Companion.openSettings
import com.zalrebex.zangi.screens.stickers.market.StickerSettingsTest.Companion.panelTabs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.util.ReflectionHelpers

/** The sticker settings' rows are dragged with a long press and dropped on the list. */
@RunWith(RobolectricTestRunner::class)
class StickerOrderTest {
    /** A pack dragged in the settings list drops to its end; the chat's sticker panel and the reopened settings keep that order. */
    @Test
    fun aPackDraggedInTheStickerSettingsKeepsItsPlaceInTheChatPanel() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_order")
        val store = install(home, 601 to "Owls", 602 to "Cats")
        val settings = openSettings(store)
        val rows = settings.findViewById<ListView>(R.id.drag_list_view)
        val before = (0 until rows.adapter.count).map { rows.adapter.getItemId(it) }
        assertEquals(setOf(601L, 602L), before.toSet())
        val row = rows.getChildAt(0)
        rows.onItemLongClickListener.onItemLongClick(rows, row, 0, before[0])
        // the long press starts the drag; its payload stays with the window until the drop
        val payload = ReflectionHelpers.getField<Any>(row.rootView.parent, "mLocalDragState")
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP)) {
            settings.findViewById<View>(R.id.list_panel).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(payload).build())
        }
        SignedInApp.settle()

        val after = listOf(before[1], before[0])
        val titles = mapOf(601L to "Owls", 602L to "Cats")
        assertEquals(after.map { titles[it] }, panelTabs(home).filter { it in titles.values })
        val again = openSettings(store).findViewById<ListView>(R.id.drag_list_view)
        assertEquals(after, (0 until again.adapter.count).map { again.adapter.getItemId(it) })
    }
}
