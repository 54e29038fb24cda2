/*
 * Builds one row of a channel member list in code: a thin divider above a horizontal strip that
 * holds the avatar, the member's name, a status label and a "more" icon. The constructor creates
 * and lays out these child views once. configure then fills them for a given ChatMember, finds or
 * registers the member's contact number, and picks whether the status label or the dot icon shows,
 * based on the screen type, the viewer's role and the member's role. Tapping a row that is not the
 * local user runs listItemClickHandler, which hands the chosen contact and recent entry to the
 * contact info screen through ContactsManagerHelper.
 */
package com.zalrebex.zangi.iGospel.components

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.recent.GroupedRecentCall
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.iGospel.fragments.ChannelMembersFragment
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.utils.NameTextView
import com.zalrebex.zangi.utils.UiHelper.dpToPxInt

class IGAdministratorsItemView(context: Context) : LinearLayout(context) {
    /**
     * Created by createDotButton during init. configure only toggles its visibility, through safe
     * calls.
     */
    var dotButton: ImageView? = null
    /**
     * Time in milliseconds of the last tap that was accepted. listItemClickHandler compares
     * against it to drop taps that come less than a second later.
     */
    private var lastClickTime: Long = 0
    var member: ChatMember? = null
    /**
     * Read once, when the view is built, from RoomManager's current conversation. isKicked reports
     * from this captured group, not from whatever conversation is open later.
     */
    val zangiGroup: ZangiGroup? = RoomManager.getConversation()?.zangiGroup
    /**
     * Horizontal strip that holds the avatar, name, status label and dot button, added in that
     * order.
     */
    val linearLayout: LinearLayout = LinearLayout(context)
    val contactName: NameTextView = NameTextView(context)
    val avatarImage: AvatarImageView = AvatarImageView(context)
    var isStatusVisible = true
    /**
     * Lazy, so the dimension is resolved on first use, which happens in createContactStatus.
     */
    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_property_text_size)
    }
    /**
     * True only on API 17 or later with a right-to-left layout direction. It decides which side
     * each margin goes on below.
     */
    private val isRTL: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }
    /**
     * configure appends to this list the contact numbers it matches or creates for the member.
     */
    private val actualContactList: ArrayList<ContactNumber> = ArrayList()
    private var contactStatus: TextView? = null

    init {
        contactName.maxLines = 1
        contactName.ellipsize = TextUtils.TruncateAt.END
        contactName.setPadding(0, 0, dpToPxInt(20), 0)
        contactName.setTextColor(Color.BLACK)
        contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        contactName.email = member?.memberEmail
        contactName.number = member?.number
        contactName.invalidateName()
        avatarImage.isObservers = true

        // Divider drawn above the strip. It gets a fixed background colour but no explicit layout
        // params.
        val line = ImageView(context)

        setId(0)

        val memberJid = member?.memberJid
        val parts = memberJid?.split("|")
        val number = parts?.get(0)
        val defaultIdentifier = BaseZangiFragment.getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        val isOwnMember = memberJid?.contains(defaultIdentifier)
        val contact = if (isOwnMember == true)
            null
        else
            ContactCache.findNumber(number, member?.memberEmail ?: "")?.firstContact

        // Vertical orientation stacks the divider above the horizontal strip.
        orientation = VERTICAL
        isClickable = true

        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f)
        layoutParams.gravity = Gravity.CENTER
        line.setBackgroundColor(Color.parseColor("#E8E9F0"))

        // Avatar is a 40dp square. Its side margin separates it from the name.
        val lp = LinearLayout.LayoutParams(dpToPxInt(40), dpToPxInt(40))
        // Zero width with weight 2: the name takes two shares of the strip's spare width, and the
        // status label's weight 1 takes the third.
        val layoutParamsTextView = LinearLayout.LayoutParams(dipToPxInt(0), LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParamsTextView.gravity = Gravity.CENTER_VERTICAL
        layoutParamsTextView.weight = 2f

        // setMargins takes absolute left/top/right/bottom values. In RTL the avatar sits on the
        // right, so its 20dp right margin is the gap to the row edge, and the name's 12dp right
        // margin is the gap to the avatar. In LTR the avatar's 12dp right margin and the name's
        // 10dp left margin separate them.
        if (isRTL) {
            lp.setMargins(0, dpToPxInt(4), dpToPxInt(20), dpToPxInt(4))
            layoutParamsTextView.setMargins(0, 0, dpToPxInt(12), 0)
        } else {
            layoutParamsTextView.setMargins(dpToPxInt(10), 0, 0, 0)
            lp.setMargins(0, dpToPxInt(4), dpToPxInt(12), dpToPxInt(4))
        }

        contactName.layoutParams = layoutParamsTextView
        avatarImage.layoutParams = lp
        layoutParams.gravity = Gravity.CENTER

        avatarImage.loadAvatar(member?.number, false)

        if (contact != null) {
            contact.addGroup = true
            val correctNumber = AppUtils.normalizeNumber(number)
            for (n in contact.contactNumbers) {
                val temp = n.fullNumber
                if (!TextUtils.isEmpty(correctNumber) && !TextUtils.isEmpty(temp) && temp == correctNumber) {
                    actualContactList.add(n)
                }
            }
        } else if (number != null) {
            val contactNumber: ContactNumber? = if (number?.contains("@") == true)
                ContactCache.findNumber("", number)
            else
                ContactCache.findNumber(number, "")

            val c = contactNumber ?: createSingleZangiNumber(number)

            if (parts != null && parts.size > 1) {
                c.email = parts[1]
            } else {
                if (!TextUtils.isEmpty(this.member?.memberEmail)) {
                    c.email = this.member?.memberEmail
                }
            }

            ZangiEngine.getInstance().getContactService().insertContactNumber(c)
            actualContactList.add(c)
        }

        linearLayout.addView(avatarImage)
        linearLayout.addView(contactName)
        contactStatus = createContactStatus()
        linearLayout.addView(contactStatus)
        // The dot icon is added as the strip's last child, after the status label.
        createDotButton()
        addView(line)
        addView(linearLayout)
        // A 16dp left inset applies to the whole row in both layout directions.
        layoutParams.setMargins(dpToPxInt(16), 0, 0, 0)
        this.layoutParams = layoutParams
    }

    fun configure(
        member: ChatMember,
        status: Boolean = true,
        userType: Int?,
        screenType: ChannelMembersFragment.MembersScreenType?
    ) {
        contactName.email = member.memberEmail
        contactName.number = member.number
        contactName.invalidateName()

        val parts = member.memberJid.split("|")
        val numberFromMemberJID = parts[0]
        // A jid that contains the locally configured identity marks the row as the local user.
        // That row skips the contact lookup and gets no click listener.
        val defaultIdentifier = BaseZangiFragment.getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        val memberJID = member.memberJid
        val isOwnMember = memberJID.contains(defaultIdentifier)
        var contact: Contact? = null

        if (!isOwnMember) {
            val contactNumber = ZangiEngine.getInstance().getContactService().getContactNumber(numberFromMemberJID, member.memberEmail)
            contact = contactNumber?.firstContact
        }

        avatarImage.loadAvatar(member.number, false)
        // With a saved contact, only those of its numbers whose fullNumber equals the normalized
        // jid number are kept. Empty values never match.
        if (contact != null) {
            contact.addGroup = true
            val correctNumber = AppUtils.normalizeNumber(numberFromMemberJID)
            for (n in contact.contactNumbers) {
                val temp = n.fullNumber
                if (!TextUtils.isEmpty(correctNumber) && !TextUtils.isEmpty(temp) && temp == correctNumber) {
                    actualContactList.add(n)
                }
            }
        } else {
            // Without a saved contact, the number is looked up or a bare ContactNumber is built.
            // It gets the jid's email part first, or memberEmail if that is non-empty, and is then
            // inserted into the contact service.
            val contactNumber = ZangiEngine.getInstance().getContactService().findContactNumber(numberFromMemberJID)
            val n = contactNumber ?: createSingleZangiNumber(numberFromMemberJID)

            if (parts.size > 1) {
                n.email = parts[1]
            } else {
                if (!TextUtils.isEmpty(member.memberEmail)) {
                    n.email = member.memberEmail
                }
            }

            ZangiEngine.getInstance().getContactService().insertContactNumber(n)
            actualContactList.add(n)
        }

        // On the admins screen, an owner viewer sees the creator label on the owner's row and the
        // dot on every other row. A non-owner viewer, or a null userType, never gets the dot, but
        // the owner's row is still labelled. On other screens, the owner's row is labelled and all
        // others show the dot. userType is compared with UserStatus.OWNER's ordinal, so this
        // depends on that enum's declaration order.
        if (screenType == ChannelMembersFragment.MembersScreenType.ADMINS) {
            if (userType != null && userType == UserStatus.OWNER.ordinal) {
                if (member.memberType === MemberRole.OWNER) {
                    dotButton?.visibility = View.GONE
                    contactStatus?.visibility = View.VISIBLE
                    contactStatus?.text = resources.getString(R.string.room_members_creator)
                } else {
                    contactStatus?.visibility = View.GONE
                    dotButton?.visibility = View.VISIBLE
                }
            } else {
                dotButton?.visibility = View.GONE
                if (member.memberType === MemberRole.OWNER) {
                    contactStatus?.visibility = View.VISIBLE
                    contactStatus?.text = resources.getString(R.string.room_members_creator)
                } else {
                    contactStatus?.visibility = View.GONE
                }
            }
        } else {
            if (member.memberType === MemberRole.OWNER) {
                dotButton?.visibility = View.GONE
                contactStatus?.visibility = View.VISIBLE
                contactStatus?.text = resources.getString(R.string.room_members_creator)
            } else {
                contactStatus?.visibility = View.GONE
                dotButton?.visibility = View.VISIBLE
            }
        }

        // A null or empty memberEmail becomes "" before it is passed to the click handler.
        val userEmail = if (TextUtils.isEmpty(member.memberEmail)) "" else member.memberEmail
        if (!isOwnMember) {
            // The name is read from contactName when the row is clicked, not when configure runs.
            this.setOnClickListener { listItemClickHandler(numberFromMemberJID, userEmail, contactName.text.toString()) }
        }
    }

    /**
     * Zero width with weight 1 and end gravity, so the label sits right-aligned in its share of
     * the strip. The 35dp margin goes on the right in LTR and on the left in RTL.
     */
    private fun createContactStatus(): TextView {
        val tvContactStatus = TextView(context)
        tvContactStatus.maxLines = 1
        tvContactStatus.id = R.id.textView
        tvContactStatus.ellipsize = TextUtils.TruncateAt.END
        tvContactStatus.setTextColor(Color.GRAY)
        tvContactStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY)
        tvContactStatus.gravity = Gravity.END

        val layoutParams = LinearLayout.LayoutParams(dipToPxInt(0), LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        layoutParams.weight = 1f

        if (isRTL) {
            layoutParams.setMargins(dipToPxInt(35), 0, 0, 0)
        } else {
            layoutParams.setMargins(0, 0, dipToPxInt(35), 0)
        }

        tvContactStatus.layoutParams = layoutParams
        return tvContactStatus
    }

    /**
     * The icon is wrap-content and centred vertically, with a 24dp margin on the right in LTR and
     * on the left in RTL.
     */
    private fun createDotButton() {
        val layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        dotButton = ImageView(context)
        if (isRTL) {
            layoutParams.setMargins(dipToPxInt(24), 0, 0, 0)
        } else {
            layoutParams.setMargins(0, 0, dipToPxInt(24), 0)
        }
        layoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL

        dotButton!!.layoutParams = layoutParams
        dotButton!!.setImageResource(R.drawable.ic_more)
        linearLayout.addView(dotButton)
    }

    /**
     * Both number and fullNumber get the raw input unchanged, without normalization.
     */
    private fun createSingleZangiNumber(number: String?): ContactNumber {
        val contactNumber = ContactNumber()
        contactNumber.number = number
        contactNumber.fullNumber = number
        return contactNumber
    }

    /**
     * Compares by view id, not by identity, so any child that shares childView's id counts as a
     * match.
     */
    private fun hasThisChild(rootView: ViewGroup, childView: View): Boolean {
        val childCount = rootView.childCount
        var i = 0
        while (i < childCount) {
            val view = rootView.getChildAt(i)
            if (view.id == childView.id) {
                return true
            }
            i++
        }
        return false
    }

    /**
     * The lookup uses the raw number and email, while recents are matched on the plus-prefixed
     * form from toPhoneWithPlus.
     */
    private fun listItemClickHandler(number: String?, email: String?, name: String?) {
        // ignore repeated clicks within one second
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return
        }
        lastClickTime = System.currentTimeMillis()
        val correctNumber = AppUtils.toPhoneWithPlus(number)
        val contact = NotificationHelper.getInstance().getContactService().getContactNumber(number, email)?.firstContact

        var item: GroupedRecentCall? = null
        val recentItems = BaseZangiFragment.getRecentService().getRecents(false)
        // Takes the first recent whose number equals the plus-prefixed number. It sets that number
        // back on the entry, and overwrites the email only when a non-empty one was given.
        for (it in recentItems) {
            if (it.getNumber() == correctNumber) {
                item = it
                item.setNumber(correctNumber)
                if (!TextUtils.isEmpty(email)) {
                    item.setEmail(email)
                }
                break
            }
        }

        // When no recent matches, a new entry is built from the given email, number and name,
        // dated now.
        if (item == null) {
            item = GroupedRecentCall()
            item.setEmail(email)
            item.setNumber(correctNumber)
            item.setName(name)
            item.setDate(System.currentTimeMillis())
        }

        // The contact may be null when no saved contact matches. The contact info screen then
        // reads both values through ContactsManagerHelper.
        ContactsManagerHelper.setCurrentContact(contact)
        ContactsManagerHelper.setCurrentRecent(item)
        AbstractZangiActivity.startContactInfoACtivity(context, false)
    }

    /**
     * False when the view was built with no current conversation group.
     */
    val isKicked: Boolean
        get() {
            return zangiGroup?.isKicked ?: false
        }
}
