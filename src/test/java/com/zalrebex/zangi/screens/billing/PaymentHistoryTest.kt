/*
 * Seeds the back end with two charged calls and a charge card, then redeems the card through the
 * promo screen so that a payment exists. The test opens the history pane (PairCreditFragment) and
 * reads row titles per pager tab: tab 0 holds calls and tab 1 holds payments. It then types into
 * the search field, which filters the tab that is open. `titles` forces a measure and layout each
 * time so the RecyclerView has created its rows.
 */
package com.zalrebex.zangi.screens.billing

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.PairCreditFragment
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The credit screen's history: the back end's charged calls and payments, one tab each, and the search that filters the open tab. */
@RunWith(RobolectricTestRunner::class)
class PaymentHistoryTest {

    @Test
    fun theHistoryTabsListTheBackEndsCallsAndPaymentsAndSearchFiltersThem() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_history")
        // The calls are added in this order, which is also the order the assertion below expects.
        BackendServer.addPaidCall(EngineStandIn.appAccount(), "37491000001", "Armenia", "Ucom")
        BackendServer.addPaidCall(EngineStandIn.appAccount(), "14155550100", "United States", "AT&T")
        BackendServer.setBalance(EngineStandIn.appAccount(), 1.0)
        BackendServer.addChargeCard("CARD-2", 2.0)
        // A charge card paid in through the promo screen is the payment on record.
        val credit = openFromMoreTab(home, R.string.title_balance_more)
        credit.findViewById<View>(R.id.promo_code).performClick()
        val promo = SignedInApp.launch<FragmentActivity>(org.robolectric.Shadows.shadowOf(credit).nextStartedActivity)
        SignedInApp.settle()
        (find(promo.window.decorView) { it is EditText } as EditText).setText("CARD-2")
        // Redeeming the 2.0 card through the promo screen is what creates the payment entry.
        find(promo.window.decorView) { it is android.widget.Button && it.text == promo.getString(R.string.done_btn) }!!.performClick()
        SignedInApp.settle()

        credit.findViewById<View>(R.id.paid_credit_layout).performClick()
        SignedInApp.settle()
        val history = (credit as FragmentActivity).supportFragmentManager.fragments.first { it is PairCreditFragment }
        val root = history.requireView() as ViewGroup
        assertEquals(listOf("37491000001", "14155550100"), titles(root, 0))
        // The payment row's title is "card", not the card's code.
        assertEquals(listOf("card"), titles(root, 1))

        val search = find(root) { it is EditText } as EditText
        // Lowercase "armenia" matches the call whose country is "Armenia".
        search.setText("armenia")
        assertEquals(listOf("37491000001"), titles(root, 0))
        (find(root) { it is ViewPager } as ViewPager).currentItem = 1
        search.setText("paypal")
        // No payment matches "paypal", so the tab has no rows.
        assertEquals(emptyList<String>(), titles(root, 1))
    }

    /** The row titles of tab [page]. */
    private fun titles(root: ViewGroup, page: Int): List<String> {
        // A RecyclerView creates its child rows only during layout, so the whole pane is laid out
        // on a 1000 × 2000 px area before it is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1000, 2000)
        val pager = find(root) { it is ViewPager } as ViewPager
        // The pager's child at index `page` is taken to be that tab's page.
        val list = find(pager.getChildAt(page)) { it is RecyclerView } as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // Each row's title is its first TextView found by `find`.
        return (0 until list.childCount).map { (find(list.getChildAt(it)) { v -> v is TextView } as TextView).text.toString() }
    }
}
