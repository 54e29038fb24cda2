/*
 * Creates missed calls from BOB and CARL, then exercises the recents tab's search and both kinds
 * of deletion. Each step is checked both in the laid-out rows and in RecentServiceImpl's stored
 * recents.
 */
package com.zalrebex.zangi.screens.recent

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.services.impl.RecentServiceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The recents tab's search keeps the rows that match; a long press deletes one entry, the menu's clear deletes all. */
@RunWith(RobolectricTestRunner::class)
class RecentSearchDeleteTest : Recents() {
    @Test
    fun searchNarrowsTheRowsThenOneAndAllEntriesAreDeleted() {
        missedCallsFrom(BOB, CARL)
        // One row per caller: BOB and CARL give two.
        assertEquals(2, rows().size)
        // The options menu is rebuilt after the recents tab was selected, so the search item
        // exists on the menu read next.
        home.invalidateOptionsMenu()
        SignedInApp.settle()
        val search = shadowOf(home).optionsMenu.findItem(R.id.search_calls).actionView as SearchView
        // false leaves the query unsubmitted; the list narrows as it is typed.
        search.setQuery("bob", false)
        SignedInApp.settle()
        assertEquals(1, rows().size)
        assertTrue(texts(rows().single()).toString(), texts(rows().single()).contains("Bob Stone"))
        // An empty query brings back every row before the long press.
        search.setQuery("", false)
        SignedInApp.settle()

        // The long press opens a confirmation dialog; its positive button deletes the entry.
        row("Bob Stone").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
        // The store itself must keep just CARL's entry, not only the list's view of it.
        assertTrue(RecentServiceImpl.getInstance().recents.single().number.contains(CARL))
        assertEquals(1, rows().size)

        // Clear also asks for confirmation, answered positive below.
        shadowOf(home).clickMenuItem(R.id.clear_calls)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
        assertTrue(RecentServiceImpl.getInstance().recents.isEmpty())
        assertEquals(0, rows().size)
    }
}
