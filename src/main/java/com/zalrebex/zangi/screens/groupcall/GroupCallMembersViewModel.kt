/*
 * Backs a member picker for turning a group call into a chat group. initialize drops the user's
 * own entry from the member list, builds the selection adapter and registers itself as its
 * selection listener, so it must run before any tap or createGroup. onItemChecked keeps the
 * adapter's selected list capped at three. createGroup resolves each selected member to a contact
 * and hands the contacts to ConferenceManager.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.utils.AppUtils

class GroupCallMembersViewModel : ViewModel(), GroupMemberSelectionAdapter.SelectionListener {

    /**
     * Kept for toasts and strings; the lint warning about holding a Context in a ViewModel is
     * suppressed, so the caller of initialize decides what context stays referenced here.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var mContext: Context

    private var members: List<ChatMember>? = null

    private fun filterOutSelf(list: List<ChatMember>?) = list?.filter { it.memberJid != AppUtils.getIdentityDisplayName() }

    var adapter: GroupMemberSelectionAdapter? = null
        private set

    fun initialize(members: List<ChatMember>?, mContext: Context) {
        this.mContext = mContext
        this.members = filterOutSelf(members)
        adapter = GroupMemberSelectionAdapter(mContext).apply {
            setSelectionListener(this@GroupCallMembersViewModel)
            setMembers(this@GroupCallMembersViewModel.members)
        }
    }

    /**
     * Toggles the tapped row: a checked row is unchecked and removed, and an unchecked row is
     * added only while fewer than three are selected. With three picked, tapping a fourth gives
     * size 3, fails the size < 3 test and shows the limit toast instead.
     */
    override fun onItemChecked(position: Int, v: GroupMemberItemView) {
        val checkBox = v.getCheckBox()
        val selectedMembers = adapter?.getSelectedMembers() ?: mutableListOf()
        if (checkBox.isCheked) {
            val member = members?.get(position)
            if (member != null) {
                if (selectedMembers.contains(member)) {
                    selectedMembers.remove(member)
                    checkBox.isCheked = false
                }
            }
        } else {
            val member = members?.get(position)
            if (member != null) {
                // Removing first keeps one member from being counted or added twice.
                if (selectedMembers.contains(member)) {
                    selectedMembers.remove(member)
                }
                // At most 3 members can be selected
                if (selectedMembers.size < 3) {
                    checkBox.isCheked = true
                    selectedMembers.add(member)
                } else {
                    Toast.makeText(
                        mContext,
                        mContext.getString(R.string.group_members_limit, 3),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    fun createGroup() {
        val adapter = adapter ?: return
        val contacts = arrayListOf<ContactNumber>()
        var inList: Boolean
        // A group needs at least two selected members, so zero or one returns without creating
        // anything.
        if (adapter.getSelectedMembers().size == 0)
            return
        if (adapter.getSelectedMembers().size == 1)
            return
        for (c in adapter.getSelectedMembers()) {
            inList = false
            // Each member is resolved in order: contact by jid, then by the member's number, else
            // a new ContactNumber built from the jid and email, with fullNumber parsed against the
            // user's zip code.
            val number = ZangiEngine.getInstance().getChatDatabase().getContactNumber(c.memberJid)
            if (number != null) {
                contacts.add(number)
                inList = true
            }
            if (!inList) {
                val numberNew = ZangiEngine.getInstance().getChatDatabase().getContactNumber(c.number)
                if (numberNew != null) {
                    contacts.add(numberNew)
                    inList = true
                }
            }
            if (!inList) {
                val newNumber: ContactNumber = ContactNumber()
                newNumber.email = c.memberEmail
                newNumber.number = c.memberJid
                newNumber.fullNumber = AppUtils.parsePhoneNumberWithoutPlus(c.memberJid, AppUtils.getIdentityZipCode(), false)
                contacts.add(newNumber)
            }
        }
        if (contacts.size > 0) {
            ConferenceManager.createGroup(contacts, ConferenceManager.createGroupNameByChatMembers(adapter.getSelectedMembers()))
        }
    }

}
