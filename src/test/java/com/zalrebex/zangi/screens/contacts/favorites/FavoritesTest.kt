package com.zalrebex.zangi.screens.contacts.favorites

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.ContactTabAdapterItem
import android.app.Activity
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The contacts tab's favourites: a contact picked from its "add to favourites" row is listed as a favourite. */
abstract class Favorites {

    protected fun lay(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1000, 4000)
    }

    protected fun rows(home: Activity): List<ContactTabAdapterItem> {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        SignedInApp.settle()
        val list = home.findViewById<RecyclerView>(R.id.rv_contacts)
        lay(list)
        return (0 until list.childCount).map { list.getChildAt(it) as ContactTabAdapterItem }
    }

    protected fun favorites(home: Activity) =
        rows(home).filter { it.viewType == 1 }.map { row -> (find(row) { it is TextView && it.visibility == View.VISIBLE && it.text.isNotEmpty() } as TextView).text.toString() }

    /** Ann signed up with Bob, an app user, among her contacts; the contacts tab's row adds him to favourites. */
    protected fun addBobToFavorites(): Activity {
        val home = SignedInApp.signUpWithBob(bobSignedIn = false)
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        assertEquals(emptyList<String>(), favorites(home))
        toggleFirstInPicker(home)
        settleUntilFavorites(home, listOf("Bob Stone"))
        return home
    }

    /** The tab refreshes a second after a change (the app's debounce): waits until it shows [names]. */
    protected fun settleUntilFavorites(home: Activity, names: List<String>) = SignedInApp.settleUntil { favorites(home) == names }

    /** The "add to favourites" row opens the picker; its first contact is tapped and the choice saved. */
    protected fun toggleFirstInPicker(home: Activity) {
        rows(home).first { it.viewType == 8 }.performClick()
        SignedInApp.pickFirstInPicker(home)
    }
}

@RunWith(RobolectricTestRunner::class)
class FavoritesTest : Favorites() {
    @Test
    fun aContactAddedToFavoritesIsListedAsOne() {
        val home = addBobToFavorites()
        assertEquals(listOf("Bob Stone"), favorites(home))
    }
}

/** A favourite's long press offers its removal: it leaves the list, and the back end is told. */
@RunWith(RobolectricTestRunner::class)
class FavoriteRemoveTest : Favorites() {
    @Test
    fun aFavoriteRemovedByLongPressLeavesTheList() {
        val home = addBobToFavorites()
        rows(home).first { it.viewType == 1 }.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settleUntil { BackendServer.favorites(EngineStandIn.appAccount()).isNotEmpty() }
        settleUntilFavorites(home, emptyList())

        assertEquals(emptyList<String>(), favorites(home))
        assertEquals(false, (BackendServer.favorites(EngineStandIn.appAccount()).single() as Map<*, *>)["favorite"])
    }
}

/** The picker shows the favourites checked, so unchecking one there and saving ends it. */
@RunWith(RobolectricTestRunner::class)
class FavoritePickerTest : Favorites() {
    @Test
    fun aFavoriteUncheckedInThePickerStopsBeingOne() {
        val home = addBobToFavorites()
        toggleFirstInPicker(home)
        settleUntilFavorites(home, emptyList())
        assertEquals(emptyList<String>(), favorites(home))
    }
}
