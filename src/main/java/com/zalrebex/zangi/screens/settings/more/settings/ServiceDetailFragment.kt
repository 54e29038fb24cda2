/*
 * Shows one service's description and lets the user leave that service. The service is read as a
 * serializable extra "SERVICES_OBJECT" from the hosting activity's intent, and its name becomes
 * the action bar title. Tapping leave opens a confirmation dialog. Confirming calls
 * requestLeaveService, which checks the network and sends the request through the HTTP service. A
 * successful response without a message shows a dialog whose OK button navigates back, while
 * failures show a not-connected toast.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AlertDialogHelper

class ServiceDetailFragment : BaseZangiFragment() {

    private var serviceObject: ServiceItem? = null
    /**
     * Holds the fragment's context, or the application context if there is none at view creation.
     * The dialog methods check this field before building their messages.
     */
    private var context: Context? = null
    private var serviceItemView: ServiceItemView? = null
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        context = this.getContext() ?: MainApplication.getContext()
        serviceItemView = ServiceItemView(context!!)
        setHasOptionsMenu(true)
        val serviceDesctiption = serviceItemView?.serviceDesctiption
        val leaveService = serviceItemView?.leaveService
        // When extras are present, the non-null cast requires them to hold a ServiceItem under
        // this key.
        if (activity != null && activity?.intent != null && activity?.intent?.extras != null) {
            serviceObject = activity?.intent?.extras?.getSerializable("SERVICES_OBJECT") as ServiceItem
            serviceDesctiption?.text = serviceObject?.description
            // The host must be an AppCompatActivity, because the title is set on its support
            // action bar.
            val appCompatActivity = activity as AppCompatActivity
            appCompatActivity.supportActionBar?.title = serviceObject?.name
        }
        // The dialog opens only when the service has both an id and a name; otherwise the tap does
        // nothing.
        leaveService?.setOnClickListener {
            serviceObject?.apply {
                if (this.serviceId != null && this.name != null) {
                    showLeaveServiceDialog(this.serviceId!!, this.name!!)
                }
            }
        }
        return serviceItemView
    }

    /**
     * When there is no connection, no request is sent and only the toast appears.
     */
    private fun requestLeaveService(serviceId: String, name: String) {
        val mConnState = NotificationHelper.getInstance().networkService
        if (mConnState.isConnected) {
            NotificationHelper.getInstance().httpService.liveService(serviceId, name, object :
                    ResultCallback {
                override fun onResult(result: ServiceResult<*>?): Any? {
                    result as ServiceResult<Any>
                    // A response that is not ok, or that has an empty body, gets the same toast as
                    // a missing connection.
                    if (!result.isOk || result.body == null) showCustomToastRes(getContext(), R.string.not_connected)
                    else {
                        // A non-null message that is not one of the listed codes falls through and
                        // gives no feedback. A null message is treated as a successful leave.
                        if (result.message != null) {
                            // Error codes reported by the server for the leave request
                            when(result.message) {
                                "USER_NOT_JOINED", "BILLING_ERROR", "UNKNOWN" -> showCustomToastRes(context, R.string.not_connected)
                            }
                        } else {
                            showDisconnectedDialog(name)
                        }
                    }
                    return null
                }

                // A transport failure gets the same toast as a missing connection.
                override fun onError(): Any? {
                    showCustomToastRes(getContext(), R.string.not_connected)
                    return null
                }
            })
        } else {
            showCustomToastRes(getContext(), R.string.not_connected)
        }
    }

    /**
     * Puts the service name into the resource string. The OK button triggers the activity's back
     * handling, so the screen closes after the service has been left.
     */
    private fun showDisconnectedDialog(serviceName: String) {
        if (context == null) return
        val message = String.format(context?.getString(R.string.diconnect_service_dialog_descc)!!, serviceName)
        AlertDialogHelper.showMessageOneButtonDialog(context!!, 0, message, R.string.ok,  DialogInterface.OnClickListener { _, _ ->
            this.activity!!.onBackPressed()
        }, false)
    }

    /**
     * The confirm button sends the leave request, while cancel uses DismissDialogListener, which
     * only closes the dialog.
     */
    private fun showLeaveServiceDialog(serviceId: String, name: String) {
        if (context == null) return
        val message = String.format(context?.getString(R.string.leave_service_dialog_desc)!!, name)
        AlertDialogHelper.showMessageTwoButtonDialog(getContext(), R.string.leave_service_dialog_tiltle, message, R.string.confirm, R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
            requestLeaveService(serviceId, name)
        },
        DismissDialogListener, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This listener keeps no state, so one shared instance serves every dialog.
     */
    private object DismissDialogListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
