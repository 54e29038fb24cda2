package com.zalrebex.zangi.screens.sms.groupchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.mute.Mute
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.isHidden
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.groupcall.GroupCallFragment
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.lang.ref.WeakReference

/**
 * Group info screen built entirely in code: a collapsing header with the group image, name and
 * member count over a scrolling list of setting rows. It registers itself with RoomManager as a
 * RoomModel once the view is built.
 */
class GroupInfoFragmentView : BaseZangiFragment() , RoomModel {

    private var activity: AppCompatActivity? = null
    private var group: ZangiGroup? = null
    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout

    private val className = GroupInfoFragmentView::class.java.canonicalName

    private lateinit var contactImage: ImageView

    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var groupName: SimpleTextView
    private lateinit var membersSizeTextView: SimpleTextView

    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var toolbarLayout: Toolbar

    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var parentLayoutV: LinearLayout
    private var buttonLayout: LinearLayout? = null

    private var messageButton: Button? = null
    private var addMemberButton: Button? = null
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout

    private lateinit var groupSettingsLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationPreviewLayout: LinearLayout

    private var callButton: Button? = null

    private lateinit var chatBackgroundDivider: View
    private lateinit var sharedMediaDivider: View
    private lateinit var notificationPreviewDivider: View

    private lateinit var notificationDivider: View
    private lateinit var groupSettingsDivider: View
    private var footerLayout: LinearLayout? = null

    private var groupChatReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * Points at the most recently created view without keeping it alive; each onCreateView
         * overwrites it.
         */
        private var instanceRef: WeakReference<GroupInfoFragmentView>? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context no view can be built, so the fragment shows nothing.
        if (context == null) {
            return null
        }

        instanceRef = WeakReference(this)
        activity = getActivity() as AppCompatActivity
        // The theme is set before any view is created, because views read theme attributes only
        // when they are constructed.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        parentLayoutR = RelativeLayout(context)
        parentLayoutR.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        // A clickable root consumes touches, so taps do not fall through to the screen underneath
        // when this fragment is added on top of another.
        parentLayoutR.isClickable = true

        context?.let { coordinatorLayout = CoordinatorLayout(it) }
        coordinatorLayout.layoutParams = RelativeLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
        parentLayoutR.addView(coordinatorLayout)

        appBarLayout = AppBarLayout(context)
        appBarLayout.layoutParams = CoordinatorLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT)
        coordinatorLayout.addView(appBarLayout)

        // Deferred until after layout: the app bar only gets its behavior once it is attached to
        // the CoordinatorLayout, so it can still be null here. A negative offset makes the header
        // open already shifted up by getMembersTextSizeValue() pixels.
        appBarLayout.post {
            val p = appBarLayout.getLayoutParams() as CoordinatorLayout.LayoutParams
            if (p.behavior != null) {
                val behaviour = (appBarLayout.getLayoutParams() as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
                behaviour.setTopAndBottomOffset(-getMembersTextSizeValue())
            }
        }

        appBarLayout.addOnOffsetChangedListener(offsetListener)

        collapsingToolbarLayout = CollapsingToolbarLayout(context)
        appBarLayout.addView(collapsingToolbarLayout)
        // This cast holds only after addView, which gives the child AppBarLayout.LayoutParams.
        // EXIT_UNTIL_COLLAPSED stops collapsing at the pinned toolbar's height instead of
        // scrolling the whole bar away.
        var params = collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED

        contactImage = ImageView(context)
        val cparams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, getRowHeight())
        cparams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        contactImage.layoutParams = cparams
        contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
        contactImage.setBackgroundColor(ContextCompat.getColor(context!!, R.color.app_main_color))
        collapsingToolbarLayout.addView(contactImage)

        collapsingToolbarTopBackground = View(context)
        collapsingToolbarTopBackground.setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
        collapsingToolbarLayout.addView(collapsingToolbarTopBackground)
        // The params are read back after addView, which is when the
        // CollapsingToolbarLayout.LayoutParams are assigned; reading them before adding the view
        // would fail the cast.
        val topBackgroundParams = collapsingToolbarTopBackground.layoutParams as CollapsingToolbarLayout.LayoutParams
        topBackgroundParams.gravity = Gravity.TOP
        topBackgroundParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        // A multiplier of 1 cancels the bar's vertical movement, so the top gradient stays in
        // place while the header collapses.
        topBackgroundParams.setParallaxMultiplier(1f)
        collapsingToolbarTopBackground.layoutParams.height = dipToPxInt(75)
        collapsingToolbarTopBackground.visibility = View.GONE

        collapsingToolbarBottomBackground = View(context).apply { setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background) }
        collapsingToolbarLayout.addView(collapsingToolbarBottomBackground)
        val bottomBackgroundParams = collapsingToolbarBottomBackground.layoutParams as CollapsingToolbarLayout.LayoutParams
        bottomBackgroundParams.gravity = Gravity.BOTTOM
        collapsingToolbarBottomBackground.layoutParams.height = dipToPxInt(75)
        collapsingToolbarBottomBackground.visibility = View.GONE

        ContactAvatarLoader(getActivity(), R.drawable.ic_default_contact_avatar)

        toolbarLayout = Toolbar(context)
        val collapsingToolbarParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, dipToPxInt(55))
        collapsingToolbarParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
        // On API 21 and above the status bar is recoloured and the toolbar gets a top margin.
        // Below 21 neither change is made.
        if (Build.VERSION.SDK_INT >= 21 && getActivity() != null) {
            val window = getActivity()!!.window
            window.statusBarColor = getResources().getColor(R.color.contact_info_status_bar_color)
            collapsingToolbarParams.setMargins(0, this.minMembersCount, 0, 0)
        }
        toolbarLayout.layoutParams = collapsingToolbarParams
        // The toolbar must be the support action bar before the up-button calls below. Those calls
        // assert that an action bar exists.
        activity?.setSupportActionBar(toolbarLayout)
        activity?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        activity?.supportActionBar!!.setDisplayShowHomeEnabled(true)
        setHasOptionsMenu(true)
        // The title is cleared so the only name shown is the groupName view in the header.
        activity?.setTitle(null)
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()

        nameStatusLayout = LinearLayout(context)
        nameStatusLayout.orientation = LinearLayout.VERTICAL
        collapsingToolbarLayout.addView(nameStatusLayout)
        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        nameStatusLayoutParams.gravity = Gravity.BOTTOM
        nameStatusLayoutParams.setMargins(this.avatarInitialX, 0, this.avatarInitialX, this.nameStatusBottomMargin)
        nameStatusLayout.layoutParams = nameStatusLayoutParams

        groupName = SimpleTextView(context!!)
        groupName.setTextSize(this.avatarMaxSize.toInt())
        if (Build.VERSION.SDK_INT >= 17) {
            groupName.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        // -0x1 is 0xFFFFFFFF, which is opaque white.
        groupName.setTextColor(-0x1)
        groupName.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        nameStatusLayout.addView(groupName)

        membersSizeTextView = SimpleTextView(context!!)
        membersSizeTextView.setTextSize(this.membersTextSize)
        membersSizeTextView.setTextColor(-0x1)
        var layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // This margin is in raw pixels, not dp, so its visible size changes with screen density.
        layoutParams.topMargin = 5
        membersSizeTextView.layoutParams = layoutParams
        nameStatusLayout.addView(membersSizeTextView)

        nestedScrollView = NestedScrollView(context!!)
        val behaviour = AppBarLayout.ScrollingViewBehavior()
        val scrollViewParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
        // ScrollingViewBehavior places the scroll view below the app bar and sends its scroll to
        // the bar, which drives the collapse.
        scrollViewParams.behavior = behaviour
        nestedScrollView.layoutParams = scrollViewParams

        nestedScrollView.clipToPadding = false
        coordinatorLayout.addView(nestedScrollView)
        nestedScrollView.setBackgroundColor(-0x1)
        parentLayoutV = LinearLayout(context)
        parentLayoutV.orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentLayoutV.layoutParams = layoutParams

        // If the extra is missing or is not a Conversation, the cast throws and is swallowed.
        // RoomManager.conversation then keeps whatever value it already had.
        try {
            val intent = getActivity()?.intent?.getSerializableExtra("com.zalrebex.elloapp.GET_GROUP_CHAT") as Conversation
            RoomManager.conversation = intent
        } catch (e : Exception){

        }

        // "0" is the fallback when no conversation is known. It is passed as the value text of the
        // shared media row.
        var chatID = "0"
        if (RoomManager.conversation != null) chatID = Engine.getInstance().chatDatabase.getConversationId(RoomManager.conversation?.conversationJid).toString()

        val buttonL = LinearLayout(getActivity())
        buttonL.orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(dipToPxInt(16), dipToPxInt(28), dipToPxInt(16), dipToPxInt(10))
        buttonL.layoutParams = layoutParams
        buttonL.gravity = Gravity.CENTER_HORIZONTAL
        parentLayoutV.addView(buttonL)
        buttonLayout = buttonL

        val chatButton = Button(getActivity())
        styleButton(chatButton, R.drawable.contact_info_chat_button_selector, R.string.message_from_message)
        messageButton = chatButton

        val addButton = Button(getActivity())
        styleButton(addButton, R.drawable.contact_add_member_button_selector, R.string.add_members_text)
        addMemberButton = addButton
        buttonLayout?.addView(messageButton)
        buttonLayout?.addView(addMemberButton)

        callButton?.setOnClickListener(View.OnClickListener {
            if (CallSession.activeCallCount() > 0) {
                showInfoMessage(R.string.is_on_anoter_call)
                return@OnClickListener
            }
            if (!ZangiEngine.getInstance().connectionService.isConnected()) {
                showInfoMessage(R.string.not_connected_system_error)
                return@OnClickListener
            }
            val allMembers = group?.allMembers
            if (allMembers != null && allMembers.size > 4) {
                if (getActivity() != null) {
                    val groupCallFragment = GroupCallFragment()
                    groupCallFragment.setMembers(allMembers)
                    val ft = getActivity()?.supportFragmentManager?.beginTransaction()
                    ft?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                    if (ft != null) {
                        ft.addToBackStack(GroupCallFragment.TAG)
                        ft.add(R.id.main_layout_general, groupCallFragment, GroupCallFragment.TAG)
                        ft.commit()
                    }
                    getActivity()?.supportFragmentManager?.executePendingTransactions()
                }
            } else if (group != null) {
                ConferenceManager.startCall(group!!, true)
                Engine.getInstance().screenService.bundle.putInt(AppConstants.SCREEN_STATE, 4)
            }
        })

        // Uses the group's cached conversation if there is one, otherwise looks it up by the
        // group's uid. After opening the chat it leaves this screen.
        messageButton?.setOnClickListener(View.OnClickListener {
            var conversation = group?.conversation
            if (conversation == null) {
                conversation = ZangiEngine.getInstance().chatDatabase.findConversation(group?.filedUid, false)
            }
            ZangiConversationManager.openConversationScreen(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false)
            nextMenuItem?.isVisible = false
            goBackIfNotSaved()
        })

        addMemberButton?.setOnClickListener(View.OnClickListener {
            // Adding members goes ahead only through the contacts-access check, which runs the
            // callback.
            ContactsSyncService.checkContactsAccess(true) { callbackForGroupInfoFragment() }
        })

        sharedMediaLayout = LinearLayout(context)
        styleRowLayout(sharedMediaLayout, R.color.color_black, R.string.shared_media_text, true, true, chatID)
        nestedScrollView.addView(parentLayoutV)

        // Reloads the conversation from the service by its field id, so the group shown here
        // reflects stored state rather than the copy passed in the intent. This requires a
        // non-null RoomManager.conversation at this point.
        RoomManager.conversation = getServiceHandler().getConversationById(RoomManager.conversation!!.conversationFildId)
        group = RoomManager.conversation?.zangiGroup

        // Must run before isHidden(sharedMediaLayout) below, because the notification row's flag
        // is taken from the shared media row's visibility.
        updateSharedMediaVisibility()

        val mute = contactManager.getMute(RoomManager.conversation)
        notificationLayout = LinearLayout(context)

        var isHidden = isHidden(sharedMediaLayout)
        var nStatus = ""
        // With no mute record, the notification row shows an empty status.
        if(mute != null){
            nStatus = formatMuteStatus(mute.muteType, mute.muteUntil, false)
        }
        styleRowLayout(notificationLayout, R.color.color_black, R.string.notification_settings, true, isHidden, nStatus)
        notificationLayout.setOnClickListener {
            showMuteDialog(RoomManager.conversation, null)
        }


        notificationPreviewLayout = LinearLayout(context)
        styleRowLayout(notificationPreviewLayout, R.color.color_black, R.string.notification_preview_text, true, false, resources.getString(R.string.on))
        notificationPreviewLayout.setOnClickListener {
            showPreviewDialog(this)
        }
        // The preview text is computed off the main thread. The result is posted back to the main
        // looper because views may only be touched there.
        Thread ( Runnable {
            val resultStr = accessNotificationPreviewText(this)

            Handler(Looper.getMainLooper()).post {
                findLayoutTextView(this, notificationPreviewLayout)?.text = resultStr
            }
        }).start()

        chatBackgroundLayout = LinearLayout(context)
        styleRowLayout(chatBackgroundLayout, R.color.color_black, R.string.chat_bg, false, false)
        chatBackgroundLayout.setOnClickListener(View.OnClickListener {
            accessChooseBackgroundWithPermission(this, RoomManager.conversation?.conversationJid!!)
        })

        // A null or empty group name falls back to the literal "Group".
        val groupNameText = if (group?.filedName != null && group?.filedName != "") group!!.filedName else "Group"
        groupName.setText(groupNameText)

        chatBackgroundDivider = View(context)
        // The divider is 1 px high regardless of density. Its 25 dp bottom margin also spaces out
        // the end of the list.
        val dparams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        chatBackgroundDivider.layoutParams = dparams
        (chatBackgroundDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dipToPxInt(25), 0, dipToPxInt(25), dipToPxInt(25))
        chatBackgroundDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.contact_info_divider_color))

        groupSettingsLayout = LinearLayout(context)
        styleRowLayout(groupSettingsLayout, R.color.color_black, R.string.group_info_edit, false, false)
        // Opens the edit screen on top of this one. Adding to the back stack makes Back return
        // here, and executePendingTransactions applies the change immediately rather than on the
        // next frame.
        groupSettingsLayout.setOnClickListener {
            val ft = getActivity()?.supportFragmentManager?.beginTransaction()
            ft?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
            if (ft != null) {
                ft.addToBackStack(RegistrationScreen().tag)
                ft.add(R.id.main_layout_general, RegistrationScreen())
                ft.commit()
            }
            getActivity()?.supportFragmentManager?.executePendingTransactions()
        }

        sharedMediaDivider = View(context)
        sharedMediaDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (sharedMediaDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dipToPxInt(25), 0, dipToPxInt(25), 0)
        sharedMediaDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.contact_info_divider_color))

        notificationDivider = View(context)
        notificationDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (notificationDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dipToPxInt(25), 0, dipToPxInt(25), 0)
        notificationDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.contact_info_divider_color))

        notificationPreviewDivider = View(context)
        notificationPreviewDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (notificationPreviewDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dipToPxInt(25), 0, dipToPxInt(25), 0)
        notificationPreviewDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.contact_info_divider_color))

        groupSettingsDivider = View(context)
        groupSettingsDivider.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        (groupSettingsDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dipToPxInt(25), 0, dipToPxInt(25), 0)
        groupSettingsDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.contact_info_divider_color))

        // The row order is fixed here, and each divider sits right after the row it separates.
        parentLayoutV.addView(sharedMediaLayout)
        parentLayoutV.addView(sharedMediaDivider)
        parentLayoutV.addView(notificationLayout)
        parentLayoutV.addView(notificationDivider)
        parentLayoutV.addView(notificationPreviewLayout)
        parentLayoutV.addView(notificationPreviewDivider)
        parentLayoutV.addView(chatBackgroundLayout)
        parentLayoutV.addView(groupSettingsDivider)
        parentLayoutV.addView(groupSettingsLayout)
        parentLayoutV.addView(chatBackgroundDivider)

        footerLayout = LinearLayout(context)
        val footerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        footerLayout?.orientation = LinearLayout.VERTICAL
        footerLayout?.layoutParams = footerParams
        parentLayoutV.addView(footerLayout)
        toolbarLayout.setPopupTheme(R.style.AppTheme_PopupOverlay)

        val contactArray = ArrayList<ChatMember>()
        updateMembersList()

        // Handles the four group broadcasts registered below. Broadcasts for other rooms, and any
        // that arrive before the group is loaded, are ignored. For a matching room the fresh group
        // replaces the local one and is mirrored into RoomManager.conversation. LEAVE_ROOM gets
        // only this shared refresh, because it has no branch of its own.
        groupChatReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                val roomID = intent.getStringExtra("com.zalrebex.elloapp.GROUP_CHAT_ROOMID")
                var conv = getServiceHandler().findConversationById(roomID)
                if (conv != null && group != null) {
                    if (group?.filedUid == roomID) {
                        val zgroup = conv.zangiGroup
                        if (zgroup != null) {
                            group = zgroup
                            membersSizeTextView.setText(group?.actualMembers?.size.toString() + " " + getResources().getString(R.string.members_lowercase_text))
                            refreshMembers()
                            if (RoomManager.conversation != null) {
                                RoomManager.conversation!!.zangiGroup = group
                            }
                            refreshGroupControls()
                        }

                        val action = intent.getAction()
                        if (action != null) {
                            when (action) {
                                "com.zalrebex.elloapp.GROUP_CHAT_CREATED" -> if (RoomManager.conversation?.conversationJid == conv.conversationJid) {
                                    ZangiConversationManager.openChat(RoomManager.conversation?.conversationJid, RoomManager.conversation?.displayEmail, getActivity()!!)
                                }

                                "com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM" -> {
                                    // The room-join event is forwarded to the messenger service
                                    // before the member list is reloaded.
                                    if (RoomManager.conversation != null) {
                                        getMessengerService().postEvent(RoomManager.conversation, null)
                                    }
                                    reloadMembers()
                                }
                                "com.zalrebex.elloapp.GROUP_CHAT_KICK_USER" -> {
                                    reloadMembers()
                                }
                            }
                        }
                    }
                }
            }

        }

        // Shared media opens only for a group with a uid, which is passed as a one-element array.
        sharedMediaLayout.setOnClickListener(View.OnClickListener {
            if (group != null && group!!.getFiledUid() != null) {
                val intent = Intent(getActivity(), SharedMediaActivity::class.java)
                val arrayF = arrayOf(group!!.getFiledUid())
                intent.putExtra(AppConstants.SHARED_MEDIA_UIDS, arrayF)
                startActivity(intent)
            }
        })

        // Reacts only to changes to this group. When loadGroupImage reports false as its first
        // value, the image is taken from accessLoadBackground instead.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_CHANGED){ args ->
            val conversation = args as Conversation
            val zGroup = conversation.zangiGroup
            val newUid = zGroup?.filedUid
            if (newUid == group?.filedUid) {
                groupName.text = zGroup?.filedName
                if (RoomManager.conversation != null) RoomManager.conversation!!.zangiGroup = zGroup
                val fileUid = loadGroupImage(group?.filedUid!!)
                if (fileUid != null) {
                    val status = fileUid.first
                    val bitmap = fileUid.second
                    if (!status) {
                        val res = accessLoadBackground(this, group?.filedUid!!)
                        if (res != null) {
                            setPhotoVisibility(this, res.first, res.second)
                        }
                    }else{
                        setPhotoVisibility(this, status, bitmap)
                    }
                }
                refreshGroupControls()
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.MUTE_CHANGED){ args ->
            val intent = args as Intent
            val muteType = intent.getSerializableExtra("com.zalrebex.elloapp.MUTE_CHANGED_TYPE") as Mute.MuteType
            // When the extra is absent, tillWhen defaults to 0.
            val tillWhen = intent.getLongExtra("com.zalrebex.elloapp.MUTE_CHANGED_TILL_WHEN", 0)

            findLayoutTextView(this@GroupInfoFragmentView, notificationLayout)?.text = formatMuteStatusValue(this@GroupInfoFragmentView, muteType, tillWhen, true)
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CONTACT_CHANGED){ args ->
            MainApplication.mainHandler.post() {
                refreshMembers()
            }
        }

        // A single receiver is registered for each of four actions. NOT_EXPORTED means only
        // broadcasts from this app reach it.
        ContextCompat.registerReceiver(getActivity()!!, groupChatReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(getActivity()!!, groupChatReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_LEAVE_ROOM"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(getActivity()!!, groupChatReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_CREATED"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(getActivity()!!, groupChatReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_KICK_USER"), ContextCompat.RECEIVER_NOT_EXPORTED)


        // Uses the same fallback as GROUP_CHANGED: when loadGroupImage reports false as its first
        // value, accessLoadBackground supplies the image.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_IMAGE_CHANGED){ args ->
            val result = loadGroupImage(group?.filedUid!!)

            if (result != null) {
                val status = result.first
                val bitmap = result.second

                if (!status) {
                    val res = accessLoadBackground(this, group?.filedUid!!)
                    if (res != null) {
                        setPhotoVisibility(this, res.first, res.second)
                    }
                }else{
                    setPhotoVisibility(this, status, bitmap)
                }
            }
        }

        // The first image load runs on a worker thread, and every view update from it is posted to
        // the main handler. Nothing is loaded without a group uid.
        val groupUid = group?.filedUid
        if (groupUid != null) {
            Thread {
                val result = loadGroupImage(groupUid)

                if (result != null) {
                    val status = result.first
                    val bitmap = result.second
                    if (!status) {
                        val res = accessLoadBackground(this, groupUid)

                        if (res != null) {
                            MainApplication.mainHandler.post({
                                setPhotoVisibility(this, res.first, res.second)
                            })
                        }
                    }else{
                        MainApplication.mainHandler.post({
                            setPhotoVisibility(this, status, bitmap)
                        })
                    }
                }else{
                    Logger.debug(className, "onResume, avatar is null")
                }

            }.start()
        } else {
            Logger.debug(className, "onResume, fieldUid is null")
        }

        // Registered only after all views exist, so RoomModel callbacks never reach a half-built
        // screen.
        RoomManager.addModel(this)

        updateGroupControls()

        return parentLayoutR
    }

    private val avatarSize: Int
    private val leaveMenuId: Int
    private val lazyFirst = lazy {
        dipToPxInt(3)
    }
    private val lazySecond = lazy {
        dipToPxInt(8)
    }
    private val lazyThird = lazy {
        val textHeight = MainApplication.context.resources
                .getDimensionPixelSize(R.dimen.contact_info_collapsing_toolbar_height)

        val textHeightOnlyTop = MainApplication.context.resources
                .getDimensionPixelSize(R.dimen.contact_info_collapsing_toolbar_height_only_top)

        // This is the height difference between the full and the top-only collapsing toolbar
        // dimensions, plus 7 dp.
        textHeight - textHeightOnlyTop + dipToPxInt(7)
    }
    private val lazyDistance = lazy {
        // This is the square of 1/7, which is 1/49 ≈ 0.0204.
        val count = 7
        var distance = 1f / count
        distance *= distance
        distance.toDouble()
    }
    private val avatarInitialX: Int
    private val avatarMaxSize: Float
    private val membersTextSize: Int
    private val dividerWidth = lazy {
        var dWidth: Int
        if (Build.VERSION.SDK_INT >= 17)
        {
            // Screen width minus 100 dp; for example 1080 px at density 3 gives 1080 − 300 = 780
            // px.
            dWidth = resources.displayMetrics.widthPixels - dipToPxInt(100)
        }
        else
        {
            // Below API 17 the same width is widened by 6 raw pixels.
            dWidth = resources.displayMetrics.widthPixels - dipToPxInt(100) + 6
        }

        dWidth
    }
    private val nameStatusBottomMargin: Int
    private val animationDuration: Long
}
