package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.adapter.MuteListAdapter
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.recent.RecentItem3
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.ChatMuteState
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.utils.NameTextView
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.Engine
import java.io.File

class GroupInfoFragmentView : BaseZangiFragment(), RoomModel {

    private var editMenuItem: MenuItem? = null
    private var editMenuItem2: MenuItem? = null
    private var addMemberMenuItem: MenuItem? = null

    private var actionsHidden: Boolean = false
    private var collapsingToolbarTopBackground: View? = null

    /**
     * Property initializers run in order, so each id below gets the next value: Menu.FIRST is 1,
     * giving avatarSize 2, editMenuId 3 and leaveMenuId 4. Reordering these lines changes the ids.
     */
    private val className = GroupInfoFragmentView::class.java.canonicalName

    private var extraMenuId = Menu.FIRST

    private val avatarSize = ++extraMenuId
    private val editMenuId = ++extraMenuId
    private val leaveMenuId = ++extraMenuId

    private val contactNumbers = ArrayList<ContactNumber>()

    /**
     * Builds one member row. The view id is set to num so rows can be told apart, and each call
     * appends to contactNumbers, which nothing here clears.
     */
    private fun createMemberView(member: ChatMember, num: Int, isAdmin: Boolean): LinearLayout {
        val linearLayout = LinearLayout(activity)
        val containerLayout = LinearLayout(activity)
        val nameTextView = NameTextView(activity)
        nameTextView.maxLines = 1
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.setPadding(0, 0, UiHelper.dpToPxInt(20), 0)
        nameTextView.setTextColor(Color.BLACK)
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        nameTextView.setEmail(member.memberEmail)
        nameTextView.setNumber(member.number)
        nameTextView.invalidateName()
        val avatarImageView: AvatarImageView = AvatarImageView(activity)
        avatarImageView.setObservers(true)
        val divider = ImageView(activity)

        linearLayout.id = num

        // memberJid holds the number, optionally followed by "|" and the e-mail
        val arr = member.memberJid.split("|")
        // Without a "|" the split yields one element, so arr[0] is the whole jid and arr.size
        // stays 1.
        val number = arr[0]

        var contact: Contact? = null
        // The user's own row gets no ripple, no contact lookup and no click handlers. The test is
        // a substring match on the jid.
        if (!member.memberJid.contains(getIdentityUsername())) {
            linearLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

            // Lookup order is the notifier first, then the database by the jid's e-mail part when
            // memberEmail is empty, else by memberEmail.
            contact = ContactUtils.ContactChangeNotifier.findContact(number, member.memberEmail)
            if (contact == null) {
                if (member.memberEmail.isNullOrEmpty()) {
                    if (arr.size > 1) {
                        val contactNumber = ZangiEngine.getInstance().getChatDatabase().getContactNumber(null, arr[1])
                        if (contactNumber != null) {
                            contact = contactNumber.firstContact
                        }
                    }
                } else {
                    val contactNumber = ZangiEngine.getInstance().getChatDatabase().getContactNumber(null, member.memberEmail)
                    if (contactNumber != null) {
                        contact = contactNumber.firstContact
                    }
                }
            }
        }

        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.isClickable = true
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        layoutParams.gravity = Gravity.CENTER

        divider.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val avatarParams = LinearLayout.LayoutParams(UiHelper.dpToPxInt(40), UiHelper.dpToPxInt(40))
        val nParams = LinearLayout.LayoutParams(0.dipToPxInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        nParams.gravity = Gravity.CENTER_VERTICAL
        nParams.weight = 2f
        if (isAdmin) {
            avatarParams.setMargins(0, UiHelper.dpToPxInt(4), UiHelper.dpToPxInt(20), UiHelper.dpToPxInt(4))
            nParams.setMargins(0, 0, UiHelper.dpToPxInt(12), 0)
        } else {
            nParams.setMargins(UiHelper.dpToPxInt(10), 0, 0, 0)
            avatarParams.setMargins(0, UiHelper.dpToPxInt(4), UiHelper.dpToPxInt(12), UiHelper.dpToPxInt(4))
        }
        nameTextView.layoutParams = nParams

        avatarImageView.layoutParams = avatarParams
        layoutParams.gravity = Gravity.CENTER
        avatarImageView.loadAvatar(member.number, false)

        if (contact != null) {
            contact.setAddGroup(true)
            val normalizeNumber = AppUtils.normalizeNumber(number)
            for (contactNumber in contact.contactNumbers) {
                val fullNumber = contactNumber.fullNumber
                // Only numbers equal to the normalized jid number are collected. Empty values on
                // either side never match.
                if (!TextUtils.isEmpty(normalizeNumber) && !TextUtils.isEmpty(fullNumber) && fullNumber == normalizeNumber) {
                    contactNumber.addContactObject(contact)
                    this.contactNumbers.add(contactNumber)
                }
            }
        } else {
            // For an unknown contact the number is reused or created, then written back with
            // insertContactNumber so later lookups find it.
            var contactNumber = ZangiEngine.getInstance().getChatDatabase().findContactNumber(number)
            if (contactNumber == null) {
                contactNumber = createContactNumber(number)
            }
            // The e-mail embedded in the jid takes precedence over memberEmail.
            if (arr.size > 1) {
                contactNumber.setEmail(arr[1])
            } else {
                if (!TextUtils.isEmpty(member.memberEmail)) {
                    contactNumber.setEmail(member.memberEmail)
                }
            }
            ZangiEngine.getInstance().getChatDatabase().insertContactNumber(contactNumber)
            this.contactNumbers.add(contactNumber)
        }

        containerLayout.addView(avatarImageView)
        containerLayout.addView(nameTextView)
        // When every member is an admin, the admin label carries no information, so only the owner
        // is marked.
        if(group?.configuration?.adminState == AdminState.ALL_ADMIN) {
            if (member.memberType == MemberRole.OWNER) {
                val contentTextView = createValueTextView()
                contentTextView.text = getString(R.string.room_members_creator)
                containerLayout.addView(contentTextView)
            }
        } else {
            if (member.memberType == MemberRole.ADMIN) {
                val contentTextView = createValueTextView()
                contentTextView.text = getString(R.string.member_status_admin)
                containerLayout.addView(contentTextView)
            } else if (member.memberType == MemberRole.OWNER) {
                val contentTextView = createValueTextView()
                contentTextView.text = getString(R.string.room_members_creator)
                containerLayout.addView(contentTextView)
            }
        }

        linearLayout.addView(divider)
        linearLayout.addView(containerLayout)
        layoutParams.setMargins(UiHelper.dpToPxInt(16), 0, 0, 0)
        linearLayout.layoutParams = layoutParams
        var email = member.memberEmail
        // Keeps email non-null so the email!! in the click handler cannot throw.
        if (TextUtils.isEmpty(email)) {
            email = ""
        }
        if(!member.memberJid.contains(getIdentityUsername())) {
            linearLayout.setOnClickListener {
                openGroupContactFor(number, email!!, nameTextView.text.toString())
            }
            // The owner row never offers removal.
            if (member.memberType != MemberRole.OWNER) {
                linearLayout.setOnLongClickListener {
                    accessRemoveMember(member)
                    // Returning false leaves the long press unconsumed, so the click handler can
                    // still fire on release.
                    false
                }
            }
        }
        return linearLayout
    }

    private var actionButton: Button? = null

    private var members: List<ChatMember>? = null
    private var group: ZangiGroup? = null

    /**
     * Returns (true, decoded file) for a stored image, or (false, letter avatar) when the group
     * has a name. Otherwise it returns null. Any exception is logged and also yields null.
     */
    fun loadGroupImage(filedUid: String): Pair<Boolean, Bitmap>? {
        try {
            val conversation = Engine.getInstance().getChatDatabase().getConversation(filedUid)
            val group = conversation?.zangiGroup
            val folderName = StoragePaths.getInstance().groupChatDir
            // The uid is appended directly to the groupChatDir string, not joined as a child path.
            val profilePic = File(folderName + filedUid, "image.png")
            if (profilePic.exists()) {
                val options = BitmapFactory.Options()
                var bitmap = BitmapFactory.decodeFile(profilePic.absolutePath, options)
                if(bitmap != null) {
                    return Pair(true, bitmap)
                } else {
                    if(group != null) {
                        if (!StringUtils.isEmpty(group.filedName)) {
                            bitmap = createLetterAvatar(group.filedName, conversation!!.conversationFildId)
                            return Pair(false, bitmap)
                        }
                    }
                }
            } else {
                if(group != null) {
                    if (!StringUtils.isEmpty(group.filedName)) {
                        val bitmap = createLetterAvatar(group.filedName, conversation!!.conversationFildId)
                        return Pair(false, bitmap)
                    }
                }
                // The server is asked only when no file exists and no group name is available for
                // a letter avatar.
                loadAvatarFromServer(filedUid)
            }
        } catch (t: Exception) {
            Logger.error(className, t.message)
        }
        return null
    }

    override fun showMuteDialog(conversation: Conversation?, recentItem: RecentItem3?) {
        if (conversation == null) return
        val list = ArrayList<ChatMuteState>()
        val array = resources.getStringArray(R.array.mute_array)
        val muteType = contactManager.getMuteType(conversation)
        // An already muted chat gets the unmute confirmation instead of the option list.
        if (muteType != null && muteType != MuteItem.MuteType.NOT_MUTED) {
            showUnmuteConfirmDialog(conversation)
            return
        } else {
            // Entry 0 of mute_array is skipped, and position i maps to MuteType.fromValue(i). For
            // example, a 4-entry array yields options for values 1, 2 and 3.
            for (i in 1 until array.size) {
                val chatMuteState = ChatMuteState()
                chatMuteState.title = array[i]
                chatMuteState.muteStatus = MuteItem.MuteType.fromValue(i)
                list.add(chatMuteState)
            }
        }
        val muteListAdapter = MuteListAdapter(list, activity)

        val mBuilder = AlertDialogHelper.createAlertBuilder(activity)
        mBuilder.setTitle(R.string.mute_button)
            .setCancelable(true)
            .setAdapter(muteListAdapter, MuteOptionClickListener(list, conversation))
        val alertDialog = mBuilder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
        // The window exists only after show(), so the width is applied afterwards.
        alertDialog.window!!.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    val isKicked: Boolean
        get() = group?.isKicked == true

    override fun destroy() {
        // Calls RoomModel's implementation explicitly rather than the fragment base's.
        super<RoomModel>.destroy()
    }

    override fun infoChanged(conversation: Conversation) {
        super<RoomModel>.infoChanged(conversation)
    }

    /**
     * With the default 0 the fragment transition completes immediately.
     */
    private var animationDuration = 0L
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        // Evaluated on first use inside the update listener, not when the animator is created.
        val distance by lazy { lazyDistance - lazyThird }
        if (Build.VERSION.SDK_INT < 21) {
            animator.interpolator = AccelerateInterpolator()
        }
        animator.duration = animationDuration
        animator.addUpdateListener(OnUpdate { distance })
        return animator
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // With more than one room model open, the menu is built only when the back stack is empty.
        // Otherwise the method returns before touching the menu.
        if (RoomManager.models.size > 1) {
            val hostActivity = activity ?: return
            val fragmentManager: FragmentManager? = hostActivity.supportFragmentManager
            if (fragmentManager == null || fragmentManager.backStackEntryCount != 0) return
        }
        super.onCreateOptionsMenu(menu, inflater)
        if (menu != null) {
            // Clearing first avoids duplicate items when the menu is recreated.
            menu.clear()
            // The first item uses avatarSize as its id and group NONE. The other two share group
            // 1.
            editMenuItem = menu.add(Menu.NONE, avatarSize, 100, R.string.next_btn)
            editMenuItem2 = menu.add(1, editMenuId, 100, R.string.edit)
            addMemberMenuItem = menu.add(1, leaveMenuId, 100, R.string.leave_group_text)
            editMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            editMenuItem2?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            addMemberMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            editMenuItem?.setIcon(R.drawable.ic_editor)
            editMenuItem2?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
            addMemberMenuItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)

            // Hidden actions affect only the edit items; the leave item stays.
            if (actionsHidden) {
                editMenuItem2?.isVisible = false
                editMenuItem?.isVisible = false
            }

            val roomModel = RoomManager.conversation
            if (roomModel != null) {
                // A kicked user sees none of the three items, whatever actionsHidden says.
                if (roomModel.isKicked) {
                    editMenuItem?.isVisible = false
                    editMenuItem2?.isVisible = false
                    addMemberMenuItem?.isVisible = false
                }
            }
        }
    }
}
