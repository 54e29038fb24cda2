/*
 * Builds the settings "More" tab: a fragment that lists menu rows in a RecyclerView, shows the
 * user's name and avatar, and passes each tapped row's title to onItemClicked, which opens the
 * matching screen, activity, dialog or web page. onCreateView builds ScreenTabMoreItem and the
 * rows from createMenuItems, and registers a profile-picture receiver that onDestroy unregisters.
 * onResume registers the log-upload receiver and onPause unregisters it. Low bandwidth mode and
 * VoIP blocking bypass are cached in fields, written through serviceHandler, and kept from both
 * being on at once. Logs can be uploaded on a worker thread, sent by email or cleared, and upload
 * results are posted back to the main thread.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.DisplayMetrics
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.BuyCreditActivity
import com.zalrebex.zangi.GroupAndChannelHistoryActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.WhyZangiFragmentActivity
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferModel
import com.zalrebex.zangi.core.FileWorker.FileTransferModelParametrs
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NetUtils
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.utils.VirtualNetworkState
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.items.AnimationControl
import com.zalrebex.zangi.items.ScreenTabMoreItem
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.roaming.RoamingNumbersFragment
import com.zalrebex.zangi.screens.settings.premium.PremiumActivity
import com.zalrebex.zangi.screens.stikers.StickersTabActivity
import com.zalrebex.zangi.utils.AlertDialogHelper

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * Implements ItemClickListener so the adapter can hand it row taps. The host is kept in the
 * activity field, set in onCreateView, and most UI work checks that field for null first.
 */
class ScreenTabMore : BaseZangiFragment(), ItemClickListener {
    private var accountView: TextView? = null
    private var profileReceiver: BroadcastReceiver? = null
    private var logUploadReceiver: BroadcastReceiver? = null
    /**
     * Made visible when a server upload starts. It is hidden by logUploadReceiver on success or by
     * onLogUploadFailed. It stays null until onCreateView runs with an activity, hence the safe
     * calls.
     */
    private var logUploadProgressView: LinearLayout? = null
    private var avatarView: ImageView? = null
    private var accountIdView: TextView? = null
    private var adapter: ScreenTabAdapter? = null
    /**
     * Replaced with a new list on every createMenuItems call; the adapter receives the list that
     * call returns.
     */
    private var menuItems: ArrayList<ScreenTabData> = ArrayList<ScreenTabData>()
    private var screenRecycler: RecyclerView? = null
    /**
     * Cached from getActivity() in onCreateView. It stays null if there was no host then, and the
     * receiver registration in onResume and onPause is then skipped.
     */
    private var activity: Activity? = null
    private val logTag: String = ScreenTabMore::class.java.canonicalName
    /**
     * These flags are nullable but read with !! in createMenuItems and the mode toggles. Each
     * starts as false.
     */
    private var showLowBandwidthItem: Boolean? = false
    private var showVoipBlockingItem: Boolean? = false
    private var voipBlockingMode: Boolean? = false
    private var lowBandwidthMode: Boolean? = false
    /**
     * Identity display name, with an empty-string default. It is the key for the avatar lookup,
     * and it is compared, after parsing, with the user number carried by profile-picture
     * broadcasts.
     */
    private var profileKey: String? = null

    /**
     * Runs first; the next init block overwrites what it sets.
     */
    init {
        Handler(Looper.getMainLooper())
        showLowBandwidthItem = false
        showVoipBlockingItem = false
        voipBlockingMode = false
        lowBandwidthMode = false
        WeakReference<ScreenTabMore>(null)
    }

    /**
     * Tags the screen and marks it as the MORE_T screen type. It reads both mode flags through
     * serviceHandler.setLocked with false as the second argument, the same read that onResume
     * repeats, so a change made on another screen shows on return.
     */
    init {

        showLowBandwidthItem = Constants.LOW_BANDWIDTH_MODE_ENABLED
        showVoipBlockingItem = false
        setScreenTag(logTag)
        currentScreen = BaseZangiFragment.ScreenType.MORE_T
        profileKey = AppUtils.getIdentityDisplayNameOrDefault("")
        showLowBandwidthItem = Constants.LOW_BANDWIDTH_MODE_ENABLED
        showVoipBlockingItem = false
        voipBlockingMode = serviceHandler.setLocked(Constants.TURN_ON_VOIP_BLOCKING, false)
        lowBandwidthMode = serviceHandler.setLocked(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        val aBoolean = Constants.ENCRYPTION_SWITCH_ENABLED
    }

    /**
     * Needs a connection; offline it only shows R.string.not_connected. A stored sticker share
     * flag that is true is reset to false before the store opens.
     */
    private fun openStickersStore() {
        val service = ZangiEngine.getInstance().getNetworkService()
        if (service.isConnected()) {
            val isFacebookShare = ZangiEngine.getInstance().getSettings().getBoolean(Constants.IS_FACEBOOK_SHARE_COMPLETE_FOR_STICKER_KEY, false)
            if (isFacebookShare) {
                ZangiEngine.getInstance().getSettings().putBoolean(Constants.IS_FACEBOOK_SHARE_COMPLETE_FOR_STICKER_KEY, false, true)
            }
            // Uses request code 1007. When the call returns true, the activity opens at once
            // below. Otherwise the callback opens it only after every requested permission was
            // allowed, and nothing happens on a denial.
            val result = PermissionHelper.requestPermissions(getActivity(), 1007, true, object : PermissionHelper.PermissionCallback {
                override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, isAllAllowed: Boolean) {
                    if (isAllAllowed) {
                        openStickersActivity()
                    }
                }
            })
            if (result) {
                openStickersActivity()
            }
        } else {
            showInfoMessage(R.string.not_connected)
        }
    }

    /**
     * When connected, opens text as a URI with ACTION_VIEW. Any exception from parsing or starting
     * the activity, such as no app able to handle it, is only logged. Offline, a toast appears
     * only if activity is set.
     */
    private fun openWebPage(text: String) {
        try {
            val service = ZangiEngine.getInstance().getNetworkService()
            if (service.isConnected()) {
                val webpage = Uri.parse(text)
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(intent)
            } else {
                if (activity != null) {
                    showCustomToastRes(activity, R.string.not_connected)
                }
            }
        } catch (e: Exception) {
            Logger.info(logTag, "openWebPage error = " + e.message)
        }

    }

    /**
     * With WHY_ZANGI_ENABLED it starts WhyZangiFragmentActivity, but only when a host activity is
     * cached. Otherwise it opens the APPLICATION_LINK URL from ZangiWrapper through openWebPage.
     */
    private fun openAboutZangi() {
        if (Constants.WHY_ZANGI_ENABLED) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                val intent = Intent(activity, WhyZangiFragmentActivity::class.java)
                startActivity(intent)
            }
        } else {
            val url = ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal)
            openWebPage(url)
        }
    }

    /**
     * The index passed to the click callback follows the array order: 0 starts the server upload
     * and 1 builds the email intent. Reordering the array means reordering the when branches too.
     */
    private fun showLogSendDialog() {
        val alertDialogBuilder = AlertDialogHelper.createAlertBuilder(activity)
        alertDialogBuilder.setCancelable(true)
        val choisesArray = arrayOf<CharSequence>("send server log", "send email")
        alertDialogBuilder.setItems(choisesArray) { dialog, which ->
            when (which) {
                0 -> {
                    // The progress view stays visible until logUploadReceiver gets the
                    // "log_upload_intent_filter" broadcast, or the upload fails, and it is hidden again.
                    logUploadProgressView?.visibility = View.VISIBLE
                    sendLogsToChat()
                }
                1 -> sendLogsByEmail()
            }
        }
        val d = alertDialogBuilder.create()
        d.setCanceledOnTouchOutside(true)
        d.show()
        AlertDialogHelper.setCurrentDialog(d)
    }

    /**
     * All file and message work runs on a new thread, so the UI is not held up. Every failure path
     * goes through onLogUploadFailed, which moves back to the main thread.
     */
    private fun sendLogsToChat() {
        Thread(object : Runnable {
            override fun run() {

                try {
                    // Uploads a copy named with "tmp" instead of the live log file, so lines
                    // written during the upload do not change the file being sent. A failed copy
                    // ends the job here.
                    FileUtils.copy(File(Logger.getLogFilePath()), File(Logger.getNamedLogFilePath("tmp")))
                } catch (e: IOException) {
                    Logger.info(logTag, "IOException!!!!")
                    onLogUploadFailed()
                    return
                }

                val file = File(Logger.getNamedLogFilePath("tmp"))
                val message = MessagingService.createFileMessage(file.absolutePath, file.name, "", false, "")
                // createFileMessage can return null, and in that case nothing is queued. The message
                // names no chat, so its file goes to the server's file store only, as a transfer
                // outside any chat; the upload's end tells logUploadReceiver.
                if (message != null) {
                    val model = FileTransferModel()
                    // msgId is asserted non-null; a null value would throw on this worker thread.
                    model.msgId = message.msgId!!
                    model.fileParametrs = FileTransferModelParametrs().apply { fileUrl = message.filePath; fileName = file.name; fileSize = file.length() }
                    // The remote path is the sender, a slash and the message id: for from "A" and
                    // msgId "B" it is "A/B".
                    model.fileRemotePath = message.from + "/" + message.msgId
                    model.isConversationTransfer = false
                    model.isCompress = false
                    // On success the callback sends a plain broadcast, which logUploadReceiver
                    // gets only while the fragment is between onResume and onPause. On failure it
                    // calls onLogUploadFailed.
                    model.completition = { done, _ -> if (done) MainApplication.getMainContext().sendBroadcast(Intent("log_upload_intent_filter")) else onLogUploadFailed() }
                    model.createMessageToDBAndSendFile()
                } else {
                    onLogUploadFailed()
                }

            }
        }).start()
    }

    /**
     * Can be reached from the worker thread or from the transfer callback, so it posts to the main
     * looper before it touches the view or shows the dialog.
     */
    private fun onLogUploadFailed() {
        Handler(Looper.getMainLooper()).post {
            logUploadProgressView?.visibility = View.GONE
            AlertDialogHelper.showZangiStringDialog(activity, "log upload failed", true)
        }
    }

    /**
     * Builds an ACTION_SEND intent addressed to the DEVELOPER_EMAIL endpoint. The subject is a
     * fixed prefix, the current Calendar time and DeviceManager's model string. It attaches the
     * live log file, not the tmp copy.
     */
    private fun sendLogsByEmail() {
        val emailIntent = Intent(android.content.Intent.ACTION_SEND)
        emailIntent.type = "text/html"
        val url = ZangiWrapper.getUrlByType(ApiEndpoint.DEVELOPER_EMAIL.ordinal)
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, Array<String>(1, { i -> url }))
        val calendar = Calendar.getInstance()
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ZANGI LOG_" + calendar.time + " " + DeviceManager.getModelSDKString())
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("zangi log"))
        val myFile: Uri?
        if (android.os.Build.VERSION.SDK_INT <= 23) {
            myFile = Uri.parse("file://" + Logger.getLogFilePath())
        } else {
            if (activity != null) {
                val photoURI = FileProvider.getUriForFile(getActivity()!!, "com.zalrebex.elloapp.provider", File(Logger.getLogFilePath()))
                myFile = photoURI
            } else {
                myFile = null
            }
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, myFile)
        startActivity(emailIntent)
    }

    /**
     * Returns null and builds nothing when there is no host activity. The VirtualNetworkState
     * observer below is attached in either case, with this fragment as the lifecycle owner.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        activity = getActivity()
        var lResult: View? = null
        if (activity != null) {
            // ScreenTabMoreItem is the whole tab view. The account, progress and id views are
            // found inside it by id, so those ids must exist in its layout or the casts throw.
            val screenMore = ScreenTabMoreItem(activity!!)
            avatarView = screenMore.getUserAvatarImageView()
            lResult = screenMore
            setHasOptionsMenu(true)
            accountView = screenMore.findViewById<View>(R.id.account) as TextView
            logUploadProgressView = screenMore.findViewById<View>(R.id.log_upload_progress) as LinearLayout
            val account = screenMore.findViewById<View>(R.id.my_accaunt) as RelativeLayout
            accountIdView = screenMore.findViewById<View>(R.id.account_id) as TextView
            // Filled before the receivers exist, so the first display does not wait for a
            // broadcast.
            updateProfileInfo()
            account.setOnClickListener(AccountClickListener.instance)
            // Created here but registered only in onResume.
            logUploadReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    logUploadProgressView?.visibility = View.GONE
                    AlertDialogHelper.showZangiStringDialog(activity, "log uploaded successfully to amazon", true)
                }
            }

            // Refreshes the header only for a broadcast about this user. The number extra must
            // equal profileKey parsed without a plus sign using the identity zip code, and the
            // intent must also carry a picture URI.
            profileReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val userNumber = intent.getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER")
                    if (userNumber != null && userNumber == AppUtils.parsePhoneNumberWithoutPlus(profileKey, AppUtils.getIdentityZipCode(), false)) {
                        if (intent.hasExtra("com.zalrebex.elloapp.PROFILE_PICTURE_URI")) {
                            updateProfileInfo()
                        }
                    }
                }
            }

            // Stays registered for the fragment's lifetime and is unregistered in onDestroy, not
            // in onPause.
            activity!!.registerReceiver(profileReceiver, IntentFilter("com.zalrebex.elloapp.PROFILE_PICTURE_INTENT"))
            this.screenRecycler = screenMore.getScreenRecycler()

            adapter = ScreenTabAdapter(activity!!, createMenuItems())
            screenRecycler?.setAdapter(adapter)
            // Set after the adapter is attached; row taps reach onItemClicked with the row's
            // title.
            adapter!!.listener = this
            // Posted to the view's queue, so it runs later on the main thread, not inside
            // onCreateView.
            screenMore.post(object : Runnable {
                override fun run() {
                    registerMoreScreen(this@ScreenTabMore)
                }
            })
        }

        VirtualNetworkState.getCurrentNetwork().observe(this, object : Observer<VirtualNetwork> {
            override fun onChanged(vitualNetwork: VirtualNetwork?) {
                updateVirtualNetwork(vitualNetwork)
            }
        })
        return lResult
    }

    /**
     * Unregisters profileReceiver from the current activity. This assumes onCreateView registered
     * it with a host, because unregistering a receiver that was never registered throws.
     */
    override fun onDestroy() {
        super.onDestroy()
        registerMoreScreen(null)
        super.onDestroyView()
        val activity = getActivity()
        if (activity != null) {
            activity.unregisterReceiver(profileReceiver)
        }
    }

    /**
     * Reads the profile and both mode flags again each time the tab returns, so changes made on
     * other screens show here.
     */
    override fun onResume() {
        super.onResume()
        updateProfileInfo()
        voipBlockingMode = serviceHandler.setLocked(Constants.TURN_ON_VOIP_BLOCKING, false)
        lowBandwidthMode = serviceHandler.setLocked(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        // Shows the identity email only when an identity exists and SHOW_IDENTITY_EMAIL is set;
        // otherwise it shows the username.
        accountView?.text = if (UserAccount.hasIdentity() && Constants.SHOW_IDENTITY_EMAIL) UserAccount.identityEmail else UserAccount.username.toString()
        // In builds with server switching, a long press on the account text shows the username in
        // a dialog.
        if (Constants.DYNAMICALLY_SERVER_FUNCTIONALITY_ON) {
            accountView?.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {
                    val s = UserAccount.username
                    AlertDialogHelper.showZangiStringDialog(activity, s, true)
                    return true
                }
            })
        }
        if (activity != null) {
            // Paired with the unregister in onPause. Both calls use the cached activity, so
            // registering and unregistering target the same context.
            activity!!.registerReceiver(logUploadReceiver, IntentFilter("log_upload_intent_filter"))
        }
        if (VirtualNetworkState.getCurrentNetwork().getValue() == null) {
            updateVirtualNetwork(null)
        } else {
            updateVirtualNetwork(VirtualNetworkState.getCurrentNetwork().getValue())
        }
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            activity!!.unregisterReceiver(logUploadReceiver)
        }
    }

    /**
     * Each time the tab stops, calls BaseZangiFragment.enableShareActivity on the attached host
     * activity, if there is one.
     */
    override fun onStop() {
        super.onStop()
        val activity = getActivity()
        if (activity != null) {
            BaseZangiFragment.enableShareActivity(activity)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Returns an empty list when there is no cached activity or its resources are null. Rows are
     * appended in display order, each under its own Constants flag, except invite, group channels,
     * premium and the five settings rows, which are always added. Rows with a description pass 0
     * (View.VISIBLE) as the fourth argument; the others pass 8.
     */
    fun createMenuItems(): ArrayList<ScreenTabData> {

        menuItems = ArrayList<ScreenTabData>()
        var rs: Resources? = null
        if (activity != null) {
            rs = activity!!.resources
            if (rs == null) {
                return menuItems
            }
        } else {
            return menuItems
        }
        var menuListItem: String? = null
        menuListItem = rs.getString(R.string.title_invite_to_zangi)
        menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_invite_friends, 8, 0))

        if (Constants.WEB_DESK_ENABLED) {
            menuListItem = rs.getString(R.string.web_desk_text)
            menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_desktop, 8, 0))
        }

        // Controlled by showLowBandwidthItem, which the constructor takes from
        // Constants.LOW_BANDWIDTH_MODE_ENABLED.
        if (showLowBandwidthItem!!) {
            menuListItem = rs.getString(R.string.low_bandwidch_mode_title)
            val descr = rs.getString(R.string.low_bandwidch_mode_text)
            menuItems.add(ScreenTabData(menuListItem, descr, R.drawable.menu_low_data_usage, View.VISIBLE, 0))
        }

        menuListItem = rs.getString(R.string.my_group_channels)
        menuItems.add(ScreenTabData(menuListItem, "", R.drawable.ic_group_channel_history_menu_item, 8, 0))

        if (Constants.BALANCE_ENABLED) {
            menuListItem = rs.getString(R.string.title_balance_more)
            menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_balance, 8, 0))
        }
        menuListItem = rs.getString(R.string.premium)
        // Listed in every build, reusing the balance icon.
        menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_balance, 8, 0))

        // onItemClicked runs logOut for this row's title.
        if (Constants.MY_NOTES_ENABLED) {
            menuListItem = rs.getString(R.string.my_notes)
            menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_personal, 8, 0))
        }

        if (showVoipBlockingItem!!) {
            menuListItem = rs.getString(R.string.bypass_voip_blocking_title)
            val descr = rs.getString(R.string.bypass_voip_blocking_text)
            menuItems.add(ScreenTabData(menuListItem, descr, R.drawable.voip_icon, View.VISIBLE, 0))
        }


        if (Constants.STICKERS_ENABLED) {
            menuListItem = rs.getString(R.string.stickers_store_text)
            menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_stickers, 8, 0))
        }

        menuListItem = rs.getString(R.string.chat_settings)
        menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_chats, 8, 0))
        menuListItem = rs.getString(R.string.privacy_settings)
        menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_privacy, 8, 0))
        menuListItem = rs.getString(R.string.notification_settings)
        menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_notifications, 8, 0))
        menuListItem = rs.getString(R.string.data_storage)
        menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_data_storage, 8, 0))
        menuListItem = rs.getString(R.string.font_scale_size_alert_title)
        menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_text_size, 8, 0))

        if (Constants.LANGUAGE_SELECTION_ENABLED) {
            menuListItem = rs.getString(R.string.zangi_language)
            menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_languages, 8, 0))
        }

        if (Constants.FREE_ROAMING_ENABLED) {
            menuListItem = rs.getString(R.string.my_free_Roamings)
            menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_call_forwarding, 8, 0))
        }
        // Both encryption rows have fixed English titles that onItemClicked matches literally, and
        // both share the same description text.
        if (Constants.ENCRYPTION_SWITCH_ENABLED) {
            menuListItem = rs.getString(R.string.servics_desc)
            menuItems.add(ScreenTabData("Encryption turnOff", menuListItem, R.drawable.ic_settings_services, 0, 0))
            menuListItem = rs.getString(R.string.servics_desc)
            menuItems.add(ScreenTabData("Encryption turnOn", menuListItem, R.drawable.ic_settings_services, 0, 0))
        }
        if (Constants.WHY_ZANGI_ENABLED) {
            menuListItem = rs.getString(R.string.why_zangi_title)
            menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_why, 8, 0))
        }
        if (Constants.FAQ_ENABLED) {
            menuListItem = rs.getString(R.string.faq_title)
            menuItems.add(ScreenTabData(menuListItem, "", R.drawable.menu_faq, 8, 0))
        }

        if (Constants.HOW_TO_USE_ENABLED) {
            menuListItem = rs.getString(R.string.how_to_use_zangi_text)
            menuItems.add(ScreenTabData(menuListItem, "", R.drawable.ic_how_to_use_in_settings_info_icon, 8, 0))
        }


        // Developer rows, all under DYNAMICALLY_SERVER_FUNCTIONALITY_ON. Their literal titles must
        // stay in step with the literal comparisons in onItemClicked.
        if (Constants.DYNAMICALLY_SERVER_FUNCTIONALITY_ON) {
            menuItems.add(ScreenTabData("Functionality Switcher", "", R.drawable.default_contact_avatar, 8, 0))
        }

        if (Constants.DYNAMICALLY_SERVER_FUNCTIONALITY_ON) {
            // titled with the media server's host, as onItemClicked matches it
            menuItems.add(ScreenTabData(configService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(ApiEndpoint.SERVER.ordinal)), "", R.drawable.default_contact_avatar, 8, 0))
        }

        if (Constants.DYNAMICALLY_SERVER_FUNCTIONALITY_ON) {
            menuItems.add(ScreenTabData("send_logs", "", R.drawable.default_contact_avatar, 8, 0))
        }

        if (Constants.DYNAMICALLY_SERVER_FUNCTIONALITY_ON) {
            menuItems.add(ScreenTabData("remove_logs", "", R.drawable.default_contact_avatar, 8, 0))
        }

        if (Constants.DYNAMICALLY_SERVER_FUNCTIONALITY_ON) {
            // The version text here is a fixed string, not read from the package.
            menuItems.add(ScreenTabData("Debug Version", "Version Name    2.3.6 (236)", R.drawable.default_contact_avatar, 0, 0))
        }
        return menuItems
    }

    /**
     * Rows are told apart only by their title text. Each branch compares it with a string from rs,
     * so the titles must be built from the same resources as in createMenuItems. The first
     * matching branch wins, so two rows with equal titles both run that branch. A null text does
     * nothing.
     */
    override fun onItemClicked(text: String?, control: AnimationControl?) {

        if (text == null) {
            return
        }
        // With no cached activity, strings come from the application context and intents use
        // ZangiEngine's current activity.
        val rs: Resources
        val fragmentActivity: Activity?
        if (activity != null) {
            rs = activity!!.resources
        } else {
            rs = MainApplication.getMainContext().resources
        }
        if (activity != null) {
            fragmentActivity = activity
        } else {
            fragmentActivity = ZangiEngine.getInstance().getCurrentActivity()
        }
        if (text == rs.getString(R.string.my_notes)) {
            logOut()
        } else if (text == rs.getString(R.string.why_zangi_title)) {
            openAboutZangi()
        } else if (text == rs.getString(R.string.about_zangi)) {
            openAboutZangi()
        } else if (text == rs.getString(R.string.low_bandwidch_mode_title)) {
            navigator.openScreen(LowDataUsageFragment::class.java)
        } else if (text == rs.getString(R.string.bypass_voip_blocking_title)) {
            // Toggles from the cached flag. With voipBlockingMode false this calls
            // onVoipBlockingChanged(true), which also turns low bandwidth mode off if it was on.
            onVoipBlockingChanged(!isVoipBlockingModeOn()!!)
        } else if (text == rs.getString(R.string.stickers_store_text)) {
            openStickersStore()
        } else if (text == rs.getString(R.string.web_desk_text)) {
            navigator.openScreen(WebDeskFragment::class.java)
        } else if (text == rs.getString(R.string.my_group_channels)) {
            val intent = Intent(fragmentActivity, GroupAndChannelHistoryActivity::class.java)
            startActivity(intent)
        } else if (text == rs.getString(R.string.title_balance_more)) {
            val intent = Intent(fragmentActivity, BuyCreditActivity::class.java)
            startActivity(intent)
        } else if (text == rs.getString(R.string.title_invite_to_zangi)) {
            shareAppInvitation(getContext(), "")
        } else if (text == rs.getString(R.string.premium)) {
            val intent = Intent(fragmentActivity, PremiumActivity::class.java)
            startActivity(intent)
        } else if (text == rs.getString(R.string.faq_title)) {
            // The FAQ page is the APPLICATION_LINK URL with "/faq" appended.
            openWebPage(ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal) + "/faq")
        } else if (text == rs.getString(R.string.how_to_use_zangi_text)) {
            navigator.openScreen(HowToUseAppFragment::class.java)
        } else if (text == rs.getString(R.string.my_free_Roamings)) {
            // Roaming numbers open inside a BaseFragmentActivity host through
            // openActivityAnimated, not through openScreen.
            navigator.openActivityAnimated(RoamingNumbersFragment::class.java, Intent(MainApplication.getMainContext(), BaseFragmentActivity::class.java), activity, true)
        } else if (text == rs.getString(R.string.chat_settings)) {
            navigator.openScreen(ChatSettingsFragment::class.java)
        } else if (text == rs.getString(R.string.privacy_settings)) {
            navigator.openScreen(PrivacySettingsFragment::class.java)
        } else if (text == rs.getString(R.string.notification_settings)) {
            navigator.openScreen(NotificationSettingsFragment::class.java)
        } else if (text == rs.getString(R.string.data_storage)) {
            val intent = Intent(fragmentActivity, DataStorageActivity::class.java)
            startActivity(intent)
        } else if (text == rs.getString(R.string.font_scale_size_alert_title)) {
            showFontScaleDialog()
        } else if (text == rs.getString(R.string.zangi_language)) {
            navigator.openScreen(LanguageChooserFragment::class.java)
        } else if (text == rs.getString(R.string.virtual_network)) {
            navigator.openScreen(VirtualNetworkFragment::class.java)
        } else if (text == rs.getString(R.string.servics)) {
            navigator.openScreen(JoinedServicesFragment::class.java)
        } else if (text == "Functionality Switcher") {
            navigator.openScreen(FunctionalitySwitcherFragment::class.java)
        } else if (text == configService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(ApiEndpoint.SERVER.ordinal))) {
            navigator.openScreen(ServerSettingsFragment::class.java)
        } else if (text == "send_logs") {
            showLogSendDialog()
        } else if (text == "remove_logs") {
            showRemoveLogsDialog()
        } else if (text == "Encryption turnOff") {
            turnOffEncryption()
        } else if (text == "Encryption turnOn") {
            turnOnEncryption()
        }
    }

    /**
     * Holds no state, so one shared instance serves every account header; each click opens
     * ScreenMyAccount through navigator.
     */
    private class AccountClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            navigator.openScreen(ScreenMyAccount::class.java)
        }

        companion object {
            val instance = AccountClickListener()
        }
    }

    /**
     * Shared instance that only dismisses its dialog; it backs the Cancel button.
     */
    private class DismissClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {
            val instance = DismissClickListener()
        }
    }

    /**
     * The Remove button starts a new thread on each click, reusing one stateless runnable, so the
     * dialog callback on the main thread returns at once.
     */
    private class RemoveLogsClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            Thread(ClearLogsRunnable.instance).start()
        }

        private class ClearLogsRunnable : Runnable {
            override fun run() {
                Logger.clearUpcomingLogs()
            }

            companion object {
                val instance = ClearLogsRunnable()
            }
        }

        companion object {
            val instance = RemoveLogsClickListener()
        }
    }

    /**
     * Confirmation for remove_logs. Back, a touch outside and Cancel all close it, and only Remove
     * clears anything. After show, the dialog goes to AlertDialogHelper.setCurrentDialog, as the
     * send dialog does.
     */
    private fun showRemoveLogsDialog() {
        val alertDialogBuilder = AlertDialogHelper.createAlertBuilder(activity)
        alertDialogBuilder.setCancelable(true)
        alertDialogBuilder.setTitle("Remove Logs")
        alertDialogBuilder.setPositiveButton("Remove", RemoveLogsClickListener.instance)
        alertDialogBuilder.setNegativeButton("Cancel", DismissClickListener.instance)
        val d = alertDialogBuilder.create()
        d.setCanceledOnTouchOutside(true)
        d.show()
        AlertDialogHelper.setCurrentDialog(d)
    }

    /**
     * Sets the name to the profile's display name, falling back to R.string.your_name. The avatar
     * is the default drawable when there is no profile or img is empty. It is a decoded file when
     * zangiProfileService.setBooleanField(profileKey, true) returns true. Otherwise the code asks
     * for an "avatar" profile update, only when state is 1, 2 or 5.
     */
    private fun updateProfileInfo() {
        val contactService = zangiProfileService
        val profile = contactService.getCurrentProfile()
        if (profile != null) {
            accountIdView?.text = ProfileService.profileDisplayName(profile, getString(R.string.your_name))
            val mainNotifierActivity = ZangiEngine.getInstance().getZangiProfileService()
            val path = mainNotifierActivity.getAvatarPath(profileKey)
            if (profile.img == null || profile.img!!.length == 0) {
                if (avatarView != null) {
                    avatarView!!.setImageResource(R.drawable.ic_default_contact_avatar)
                }
            } else {
                val isExist = zangiProfileService.setBooleanField(profileKey, true)
                if (isExist) {
                    val options = BitmapFactory.Options()
                    // Decodes at the default density. A file that fails to decode leaves the
                    // current image in place.
                    options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                    options.outHeight = if (avatarView != null && avatarView!!.layoutParams != null) avatarView!!.layoutParams.height else 0
                    options.outWidth = if (avatarView != null && avatarView!!.layoutParams != null) avatarView!!.layoutParams.width else 0
                    val bitmap = BitmapFactory.decodeFile(path, options)
                    if (bitmap != null && avatarView != null) {
                        avatarView!!.setImageBitmap(FileUtils.scaleBitmap(bitmap, 0))
                    }
                } else {
                    if (profile.state == 1 || profile.state == 5 || profile.state == 2) {
                        zangiProfileService.updateProfile(profile, profileKey, "avatar")
                    }
                }
            }
        } else {
            if (avatarView != null) {
                avatarView!!.setImageResource(R.drawable.ic_default_contact_avatar)
            }
        }
    }

    // Turning low bandwidth mode on turns VoIP blocking bypass off
    private fun onLowBandwidthChanged(enabled: Boolean?) {
        // After storing the flag, passes the current network type name to
        // ZangiWrapper.onNetChange, whether the flag is on or off. enabled is asserted non-null.
        setLowBandwidthMode(enabled)

        val netType = NetUtils.getNetworkType()
        ZangiWrapper.onNetChange(netType.typeName)

        // With both modes off, turning low bandwidth on stops here. With VoIP on, it calls
        // onVoipBlockingChanged(false), which only stores false, so the calls between the two
        // toggles end after one step.
        if (enabled!!) {
            if (isVoipBlockingModeOn()!!) {
                onVoipBlockingChanged(false)
            }
        }
    }

    // Turning VoIP blocking bypass on turns low bandwidth mode off
    private fun onVoipBlockingChanged(enabled: Boolean?) {
        // Turning VoIP off never calls onLowBandwidthChanged, which ends the recursion. Turning it
        // on while low bandwidth is on calls onLowBandwidthChanged(false), which also reports the
        // network type again.
        setVoipBlockingMode(enabled)
        if (enabled!!) {
            if (isLowBandwidthModeOn()!!) {
                onLowBandwidthChanged(false)
            }
        }
    }

    /**
     * Stores the flag as text through serviceHandler.setGroupAvatar under
     * TURN_ON_LOW_BANDWIDTH_MODE, then caches it. A null flag is stored as the text "null".
     */
    fun setLowBandwidthMode(enabled: Boolean?) {
        serviceHandler.setGroupAvatar(Constants.TURN_ON_LOW_BANDWIDTH_MODE, enabled.toString())
        lowBandwidthMode = enabled
    }

    /**
     * Works like setLowBandwidthMode, under TURN_ON_VOIP_BLOCKING.
     */
    fun setVoipBlockingMode(enabled: Boolean?) {
        serviceHandler.setGroupAvatar(Constants.TURN_ON_VOIP_BLOCKING, enabled.toString())
        voipBlockingMode = enabled
    }

    /**
     * Returns the cached value, not a fresh read. The constructor and onResume refresh it, and the
     * setters update it.
     */
    fun isLowBandwidthModeOn(): Boolean? {
        return lowBandwidthMode
    }

    fun isVoipBlockingModeOn(): Boolean? {
        return voipBlockingMode
    }

    @Synchronized
    fun registerMoreScreen(screenTabMore: ScreenTabMore?) {

        if (screenTabMore != null) {
            WeakReference<ScreenTabMore>(screenTabMore)
        }
    }

    private fun updateVirtualNetwork(v: VirtualNetwork?) {
    }

    /**
     * Starts the store from the cached activity; when none is cached, nothing opens.
     */
    private fun openStickersActivity() {
        if (this.activity != null) {
            val intent = Intent(this.activity, StickersTabActivity::class.java)
            activity!!.startActivity(intent)
        }

    }

    /**
     * The encryption rows only flip CryptManager's decryption switch: true for turnOff and false
     * for turnOn.
     */
    private fun turnOffEncryption() {
        CryptManager.setTurnOffDecryption(true)
    }

    private fun turnOnEncryption() {
        CryptManager.setTurnOffDecryption(false)
    }

    /**
     * Opens a conversation with the current profile's own key through startConversationWithNumber,
     * then finishes the host if it is a BaseFragmentActivity. With no current profile it does
     * nothing.
     */
    private fun logOut() {
        val profileManager = ZangiEngine.getInstance().getZangiProfileService()
        val profile = profileManager.getCurrentProfile()
        if (profile != null) {
            val phoneNumber = profile.key
            startConversationWithNumber(phoneNumber)
            val currentActivity = activity
            if (currentActivity != null && currentActivity is BaseFragmentActivity) {
                currentActivity.finish()
            }
        }
    }
}
