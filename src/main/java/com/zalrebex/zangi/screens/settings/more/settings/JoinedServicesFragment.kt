/*
 * Shows the services the user has joined and lets the user join a new one from a token passed to
 * the hosting activity. onCreateView first draws the list cached as JSON under the SERVISES_OBJECT
 * configuration key. onStart then asks the server for the current list, rebuilds joinedServices
 * from the raw maps, rewrites the cache and redraws. A token in the intent extra "id" goes through
 * lookupServiceByToken, the confirm dialog in showJoinConfirmation and joinService2, which reloads
 * the list on success. Views and joinedServices are only set in onCreateView, and tapping an item
 * opens ServiceDetailFragment with that item under "SERVICES_OBJECT".
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.SimpleTextView
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.HashMap

class JoinedServicesFragment : BaseZangiFragment(), ScreenTabSelectionListener {

    private var serviceFragmentView: ServiceFragmentView? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ServicesAdapter? = null
    private var notJoinedText: TextView? = null
    private var joinedDesc: SimpleTextView? = null
    /**
     * Raw maps from the last server response, one per service, read by the keys serviceId,
     * description, label and nickname; an empty list means no joined services.
     */
    private var services:ArrayList<LinkedTreeMap<String, String>>? = null
    /**
     * Typed list built from services. It is created empty in onCreateView, and this same instance
     * is passed to the adapter by showServiceList.
     */
    private var joinedServices:ArrayList<ServiceItem>? = null
    private var needsRefresh = false
    private var progressBar: ProgressBar? = null
    /**
     * Set in onCreateView from the fragment context, falling back to the application context, and
     * used for dialogs and toasts raised from callbacks.
     */
    private var mContext: Context? = null
    private var viewCache: HashMap<Any, Any>? = null

    fun getAppContext(): Context? {
        return mContext
    }

    fun getJoinedServices(): ArrayList<ServiceItem>? {
        return joinedServices
    }

    /**
     * When offline it only shows a not-connected toast. Otherwise it shows the spinner, and
     * onFinish hides it again whatever the result.
     */
    private fun loadJoinedServices() {
        if (ZangiEngine.getInstance().networkService.isConnected) {
            progressBar?.visibility = View.VISIBLE
            ZangiEngine.getInstance().serviceApi.requestGetJoinedServiceList(object : ResultCallback{
                override fun onResult(result: ServiceResult<*>?): Any? {
                    if (result!!.isOk) {
                        // A null body still counts as success when the message is USER_SERVICES or
                        // SERVICES_NOT_EXIST. For example, SERVICES_NOT_EXIST with no body becomes
                        // an empty list and takes the empty-state path below.
                        if (result.body != null || result.message == "USER_SERVICES" || result.message == "SERVICES_NOT_EXIST") {
                            setServices((result.body as ArrayList<LinkedTreeMap<String, String>>?) ?: ArrayList())

                            if(services != null && services!!.isEmpty()){
                                var jsonObject = Gson().toJson(joinedServices)
                                // Writing null under the cache key means the next onCreateView
                                // finds no list and starts in the empty state.
                                ZangiEngine.getInstance().configurationService.putString("SERVISES_OBJECT", null, true)
                                showEmptyState()
                                return null
                            }
                            // joinedServices stays null until onCreateView runs, so a response
                            // arriving before then is stored in services but is not shown or
                            // cached.
                            if(services != null && getJoinedServices() != null){
                                joinedServices?.clear()
                                // Each raw map becomes one ServiceItem; a key missing from the map
                                // leaves that field null.
                                for (i in 0 until services!!.size) {
                                    val serviceItem = ServiceItem()
                                    serviceItem.serviceId = services!![i]["serviceId"]

                                    serviceItem.description = services!![i]["description"]

                                    serviceItem.label = services!![i]["label"]

                                   serviceItem.nickname = services!![i]["nickname"]
                                    getJoinedServices()?.add(serviceItem)
                                }
                                // Cached as JSON so the next onCreateView can draw this list
                                // before the server answers.
                                val jsonObject = Gson().toJson(getJoinedServices())
                                ZangiEngine.getInstance().configurationService
                                    .putString("SERVISES_OBJECT", jsonObject, true)
                                showServiceList(getJoinedServices())
                            }
                        } else {
                            // This branch is reached only with a null body and a message other
                            // than the two above, so the toast always shows here.
                            if (result.body == null || result.message == "UNKNOWN") {
                                showCustomToastRes(
                                    MainApplication.getMainContext(), R.string.not_connected)
                            }
                        }
                    } else {
                        showCustomToastRes(MainApplication.getMainContext(),
                            R.string.not_connected)
                    }
                    return null
                }
                override fun onFinish(): Any? {
                    progressBar?.visibility = View.GONE
                    return null
                }

            })
        } else {
            showCustomToastRes(MainApplication.getMainContext(),
                R.string.not_connected)
        }
    }

    /**
     * A body holding serviceId and label leads to the join confirmation. The three listed
     * messages, or a failed result with no message, show the join error dialog. Any other message
     * shows nothing.
     */
    private fun lookupServiceByToken(token: String) {
        if (ZangiEngine.getInstance().networkService.isConnected) {
            ZangiEngine.getInstance().serviceApi.requestGetServicesByToken(token, object :
                ResultCallback {
                override fun onResult(result: ServiceResult<*>?): Any? {
                    if (result!!.isOk) {
                        if (result.body == null) {
                            when (result.message) {
                                "UNKNOWN", "CUSTOMER_NOT_FOUND", "VALIDATION_ERROR" -> {
                                    AlertDialogHelper.showMessageDialog(getAppContext(),
                                        R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                                }
                            }
                        } else  {
                            if (result.body != null) {
                                val body = result.body as Map<String, String>
                                val serviceId = body["serviceId"]
                                val label = body["label"]
                                showJoinConfirmation(serviceId, label)
                            }
                        }
                    } else {
                        if (result.message != null) {
                            when (result.message) {
                                "UNKNOWN", "CUSTOMER_NOT_FOUND", "VALIDATION_ERROR" -> {
                                    AlertDialogHelper.showMessageDialog(getAppContext(),
                                        R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                                }
                            }
                        } else {
                            AlertDialogHelper.showMessageDialog(getAppContext(),
                                R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                        }
                    }
                    return null
                }

                override fun onFinish(): Any? {
                    return null
                }

            })
        }else {
            showCustomToastRes(mContext, R.string.not_connected)
        }
    }

    /**
     * On success it refetches the whole list instead of adding the item locally. ALREADY_JOINED
     * gets its own dialog, and the listed failures share the unable-to-connect dialog.
     */
    private fun joinService2(serviceId: String?) {
        if (ZangiEngine.getInstance().networkService.isConnected) {
            ZangiEngine.getInstance().serviceApi.joinService(serviceId, object : ResultCallback {
                override fun onResult(result: ServiceResult<*>?): Any? {
                    if (result!!.isOk) {
                        if (result.body == null) {
                            when (result.message) {
                                "UNKNOWN", "INVITATION_NOT_EXIST", "BILLING_ERROR" -> {
                                    AlertDialogHelper.showMessageDialog(getAppContext(),
                                        R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                                }
                                "ALREADY_JOINED" -> {
                                    AlertDialogHelper.showMessageDialog(getAppContext(),
                                        R.string.already_connect_dialog_title, R.string.already_connect_dialog_desc, true)
                                }
                            }
                        } else if (result.body != null) {
                            loadJoinedServices()
                            // This redraws the current adapter at once. The refreshed list arrives
                            // later through loadJoinedServices, which installs a new adapter.
                            adapter?.notifyDataSetChanged()
                        } else {
                            AlertDialogHelper.showMessageDialog(context,
                                R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                        }
                    } else {
                        AlertDialogHelper.showMessageDialog(context,
                            R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                    }
                    return null
                }

                override fun onFinish(): Any? {
                    return null
                }

            })

        }else {
            showCustomToastRes(mContext, R.string.not_connected)
        }

    }

    /**
     * This fragment is registered as the adapter's listener in showServiceList; a null item is
     * ignored.
     */
    override fun onItemSelected(item: ServiceItem?) {
        if (item != null) {
            openServiceDetails(item)
        }
    }

    private fun openServiceDetails(item: ServiceItem) {
        val bundle = Bundle()
        // putSerializable requires ServiceItem to implement Serializable.
        bundle.putSerializable("SERVICES_OBJECT", item)
        getNavigator().showFragmentWithArgs(ServiceDetailFragment::class.java, bundle)
    }

    private fun showJoinConfirmation(serviceId: String?, label: String?) {
        // No context yet while the activity is still running: skip the dialog
        if (mContext == null && activity?.isFinishing == false) {
            return
        }
        // The label fills the format placeholder; a null label is formatted as the text "null".
        val desc = String.format(mContext!!.getString(R.string.connect_service_dialog_desc),
                label)
        AlertDialogHelper.showConfirmDialog(mContext, R.string.connect_service_dialog_title, desc, R.string.confirm, R.string.cancel,
            DialogInterface.OnClickListener { _, _ ->
                if (!TextUtils.isEmpty(serviceId)) {
                    joinService2(serviceId!!)
                }
            },
            DismissClickListener.INSTANCE, false)

    }

    /**
     * Each call builds a fresh adapter over the given list and registers this fragment as its item
     * listener.
     */
    private fun showServiceList(list: ArrayList<ServiceItem>?) {
        progressBar?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE
        joinedDesc?.visibility = View.VISIBLE
        notJoinedText?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        adapter = ServicesAdapter(list)
        adapter?.listener = this
        recyclerView?.adapter = adapter
    }

    private fun showEmptyState() {
        notJoinedText?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        recyclerView?.visibility = View.GONE
        joinedDesc?.visibility = View.GONE
        progressBar?.visibility = View.GONE
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mContext = context ?: MainApplication.getMainContext()
        serviceFragmentView = ServiceFragmentView(mContext!!)
        // This lets the home action reach onOptionsItemSelected.
        setHasOptionsMenu(true)
        notJoinedText = serviceFragmentView?.notJoinedService
        recyclerView = serviceFragmentView?.joinedServiceRecyclerView
        joinedDesc = serviceFragmentView?.joinedDesc
        progressBar = serviceFragmentView?.progressBar
        joinedServices = ArrayList()
        // A missing key yields null here, and Gson returns null for null input. So both a missing
        // cache and an empty cached list lead to the empty state.
        val jsonObject = ZangiEngine.getInstance().configurationService.getString("SERVISES_OBJECT", null)
        val t = object : TypeToken<ArrayList<ServiceItem>>() {}.type
        val list = Gson().fromJson<ArrayList<ServiceItem>>(jsonObject, t)
        if (list == null || list.size == 0) {
            showEmptyState()
        } else {
           // The cached list is shown directly, while joinedServices stays empty until
           // loadJoinedServices fills it from the server.
           showServiceList(list)
        }

        return  serviceFragmentView
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Home reloads only while needsRefresh is set. The flag is cleared first, so each time
            // it is set gives one reload.
            android.R.id.home -> if (needsRefresh) {
                needsRefresh = false
                loadJoinedServices()
            }
        }
        // Returning true for every item marks all menu selections as handled here.
        return true
    }

    override fun onStart() {
        // This runs on every start, so returning to this screen refetches the list from the
        // server.
        loadJoinedServices()
        super.onStart()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            // The hosting activity's extra "id" is taken as a service token and looked up at once.
            val intent: Intent? = activity?.intent
            val extras: Bundle? = intent!!.extras
            var id: String? = null
            if (extras != null) {
                id = extras.getString("id")
                if (!TextUtils.isEmpty(id)) {
                    lookupServiceByToken(id ?: "")
                }
            }
        }
    }

    fun setServices(services: ArrayList<LinkedTreeMap<String, String>>?) {
        this.services = services
    }

    fun getServices(): ArrayList<LinkedTreeMap<String, String>>? {
        return services
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
