/*
 * Keeps the paid and credit lists behind a two-tab payment screen and filters each list by a
 * search query. init creates both adapters, gives them the starting query and starts two requests.
 * Each request callback stores its list as the unfiltered source, hands it to its adapter and
 * tells the listener which tab (0 or 1) is ready. onFilterChanged rebuilds an adapter's items from
 * that stored source, so a new query never narrows an already filtered list. The adapters are
 * lateinit, so init must run before any filter call.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import androidx.lifecycle.ViewModel
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.CreditListAdapter
import com.zalrebex.zangi.adapter.PaidAndCreditPagerAdapter
import com.zalrebex.zangi.adapter.PaidListAdapter
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import java.lang.ref.WeakReference
import java.util.Locale

class PaymentListViewModel : ViewModel() {

    /**
     * Nullable, so a request that finishes before a listener is set just skips the notification.
     */
    var listener: TabCallback? = null
    val tag = "PaymentListViewModel"

    lateinit var mContext: Context
    lateinit var pagerAdapter: PaidAndCreditPagerAdapter
    lateinit var recyclerAdapterPag1: PaidListAdapter
    lateinit var recyclerAdapterPag2: CreditListAdapter

    /**
     * These hold the unfiltered results of the last successful load. Filters read from them, and
     * an empty query restores them. Each stays null until its request returns a body.
     */
    private var paidList: List<PaidListInfoItem>? = null
    private var creditList: List<CreditListInoItem>? = null

    // Told which tab (0 = paid, 1 = credit) has finished loading
    interface TabCallback {
        fun onPageSelected(position: Int)
    }

    // The reference is not kept
    fun setActivityReference(reference: WeakReference<AppModeNotifierActivity>) {

    }

    /**
     * A null context falls back to the application context. Both requests start only after the
     * adapters exist, because their callbacks write straight into them.
     */
    fun init(c: Context?, query: String?) {
        mContext = c ?: MainApplication.context
        pagerAdapter = PaidAndCreditPagerAdapter(mContext)
        recyclerAdapterPag1 = PaidListAdapter(mContext)
        recyclerAdapterPag2 = CreditListAdapter(mContext)
        recyclerAdapterPag1.searchQuery = query
        recyclerAdapterPag2.highlightText = query
        loadPaidData()
        loadCreditData()
    }

    fun onFilterChanged(position: Int, query: String?) {
        // A null query leaves both tabs untouched, while an empty string resets the chosen tab;
        // positions other than 0 and 1 are ignored.
        if (query == null) return

        when (position) {
            0 -> filterPaid(query)
            1 -> filterCredit(query)
            else -> { }
        }
    }

    private fun filterPaid(query: String) {
        val original = paidList
        // An empty query clears the label and shows the full list. A non-empty query against a
        // missing or empty list changes nothing, so the adapter keeps what it shows.
        if (original == null || original.isEmpty() || query.length == 0) {
            if (query.length == 0) {
                recyclerAdapterPag1.defaultLabel = ""
                recyclerAdapterPag1.items = paidList
            }
            return
        }

        val filtered = ArrayList<PaidListInfoItem>()
        // The match is a case-insensitive substring test on "country (operator)" or on callee. For
        // example, countryName "Chile" with operator "Movil" gives "chile (movil)", which the
        // query "IL" matches once it is lowercased to "il".
        original.forEach { item ->
            val displayText = (item.countryName + " (" + item.operator + ")").lowercase(Locale.getDefault())
            val phoneSearchText = item.callee?.lowercase(Locale.getDefault())

            if (displayText.contains(query.lowercase(Locale.getDefault()))) {
                filtered.add(item)
            } else if (phoneSearchText?.contains(query.lowercase(Locale.getDefault())) == true && !filtered.contains(item)) {
                filtered.add(item)
            }
        }

        recyclerAdapterPag1.defaultLabel = query
        recyclerAdapterPag1.items = filtered
    }

    private fun filterCredit(query: String) {
        val original = creditList
        if (original == null || original.isEmpty() || query.length == 0) {
            if (query.length == 0) {
                recyclerAdapterPag2.filterText = ""
                recyclerAdapterPag2.items = creditList
            }
            return
        }

        val filtered = ArrayList<CreditListInoItem>()
        original.forEach { item ->
            if (item.method?.lowercase(Locale.getDefault())?.contains(query.lowercase(Locale.getDefault())) == true) {
                filtered.add(item)
            }
        }

        recyclerAdapterPag2.filterText = query
        recyclerAdapterPag2.items = filtered
    }

    private fun loadPaidData() {
        ZangiEngine.getInstance().serviceApi.requestPaidData(object : ResultCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                // Unchecked cast: the body is taken as a list of paid items.
                val response = result as ServiceResult<MutableList<PaidListInfoItem>>
                if (!response.isOk) {
                    Logger.info(tag, "response is not successfull")
                    // The listener hears about tab 0 on failure too, and paidList keeps its
                    // previous value.
                    listener?.onPageSelected(0)
                } else {
                    // An OK response with a null body updates nothing and notifies no one.
                    response.body?.let { list ->
                        paidList = list
                        recyclerAdapterPag1.items = list
                        listener?.onPageSelected(0)
                    }
                }
                return null
            }

            override fun onFinish(): Any? {
                return null
            }
        })
    }

    private fun loadCreditData() {
        ZangiEngine.getInstance().serviceApi.requestCreditData(object : ResultCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                // The credit tab follows the same rules as the paid tab: tab 1 is reported on
                // failure and on a non-null body, but not on a null body.
                val response = result as ServiceResult<MutableList<CreditListInoItem>>
                if (!response.isOk) {
                    Logger.info(tag, "response is not successfull")
                    listener?.onPageSelected(1)
                } else {
                    response.body?.let { list ->
                        creditList = list
                        recyclerAdapterPag2.items = list
                        listener?.onPageSelected(1)
                    }
                }
                return null
            }

            override fun onFinish(): Any? {
                return null
            }
        })
    }
}
