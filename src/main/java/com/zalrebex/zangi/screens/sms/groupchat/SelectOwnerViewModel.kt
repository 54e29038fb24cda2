/*
 * Holds the owner-picking state. It builds a name-sorted list of the conversation's other members,
 * feeds it to SelectOwnerAdapter, filters it on search text, and runs the confirm dialog that asks
 * RoomManager to change the member's role and leave. Creating the model loads members and
 * registers it with RoomManager, whose callbacks post their work to MainApplication.mainHandler.
 * selectedMember marks a pending request: a failure clears it and restores the row, and a matching
 * response closes the screen.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.DialogInterface
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.core.utils.SortedList
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import java.lang.ref.WeakReference
import java.util.Locale

class SelectOwnerViewModel: ViewModel(), OwnerChangeListener, RoomModel {

    lateinit var activity: WeakReference<AppCompatActivity>

    private var members: SortedList<SelectOwnerInfoItem>? = null
    /**
     * Non-null while a role change is in flight; onOwnerSelected ignores further picks until it is
     * cleared.
     */
    private var selectedMember: SelectOwnerInfoItem? = null
    private var selectedPosition = 0
    var listener: AdapterVisibilityListener? = null

    val adapter: SelectOwnerAdapter

    /**
     * The adapter must exist before reset, because reset loads members into it and refreshes it.
     */
    init {
        adapter = SelectOwnerAdapter(this)
        reset()
        RoomManager.addModel(this)
    }

    private fun showOwnerChangeDialog(position: Int, member: SelectOwnerInfoItem) {
        val b = AlertDialog.Builder(activity.get() ?: MainApplication.getMainContext(), R.style.CustomAlertDialog)
        // The shown name falls back from a non-empty name to the email, then to the number.
        val name: String? = if (!TextUtils.isEmpty(member.name)) member.name else member.email ?: member.number
        val message = MainApplication.getMainContext().resources.getString(R.string.group_owner_change_alert)
        b.setMessage(String.format(message, name))
        b.setTitle(R.string.group_owner_change_alert_title)
        b.setPositiveButton(R.string.confirm) { di, _ ->
            member.isLoading = true
            adapter.updateSelection(position)
            selectedMember = member
            selectedPosition = position
            // The final flag is true only when the shared lastSelectedIndex equals 1.
            RoomManager.changeMemberRoleAndLeave(RoomManager.conversation!!, member.number,member.email, lastSelectedIndex == 1)
            di.cancel()
        }
        b.setNegativeButton(R.string.cancel, DismissClickListener)
        b.show()
    }

    fun loadMembers() {
        // With no current conversation, members and the adapter are left untouched.
        RoomManager.conversation?.let { conv ->
            members = SortedList()
            for (member in conv.getMembers()) {
                // The current user is left out, so only other members can be chosen.
                if (member.memberJid == UserAccount.username) {
                    continue
                }

                val contact = ContactUtils.ContactChangeNotifier.ContactLookup.find(
                    member.memberJid,
                    member.memberEmail
                )

                // Contact name first, then the profile's display name, then the raw number
                var nameStr: String? = if (contact != null) {
                    contact.name
                } else {
                    val profile = ZangiEngine.getInstance().profileManager.getProfile(member.memberJid)
                    if (profile != null) profile.displayName else "+"+member.memberJid
                }
                // A null contact or profile name becomes an empty string, because the item needs a
                // non-null name.
                nameStr = nameStr ?: ""

                val item = SelectOwnerInfoItem(member.memberJid,member.memberEmail,nameStr,contact?.identifire,member.memberType)
                members!!.insertSorted(item)
            }

            adapter.setItems(members)
        }
    }

    fun unregister() {
        RoomManager.removeModel(this)
    }

    fun filter(text: String?) {
        // Null text does nothing, and an empty string restores the full list.
        if (text != null && text.isNotEmpty()) {
            var searchText = text.lowercase(Locale.getDefault())
            // Plus signs are stripped, so "+374" searches as "374". Names and numbers are
            // lowercased with the default locale, and a row matches if either one contains the
            // text.
            if (searchText.contains("+")) {
                searchText = searchText.replace("+", "")
            }

            val array = ArrayList<SelectOwnerInfoItem>()
            members?.let {
                for (item in it) {
                    val name = item.name.lowercase(Locale.getDefault())
                    if (name.contains(searchText)) {
                        array.add(item)
                    } else {
                        val number = item.number.lowercase(Locale.getDefault())
                        if (number.contains(searchText)) {
                            array.add(item)
                        }
                    }
                }
            }

            // Passes true when nothing matches and false otherwise.
            if (array.isEmpty()) {
                listener?.setAdapterVisibility(true)
            } else {
                listener?.setAdapterVisibility(false)
            }

            adapter.setItems(array)
            adapter.refresh()
        } else if (text != null && text.isEmpty()) {
            listener?.setAdapterVisibility(false)
            adapter.setItems(members!!)
            adapter.refresh()
        }
    }

    fun closeScreen() {
        activity.get()?.finish()
        // Also backs out of the conversation screen if its activity is still referenced.
        ZangiConversationManager.activityRef?.get()?.onBackPressed()
    }

    fun reset() {
        // Clears any pending selection before reloading, so a fresh pick is accepted.
        selectedMember = null
        selectedPosition = 0
        loadMembers()
        adapter.refresh()
    }

    override fun infoChanged(conversation: Conversation) {
        // Room changes trigger a full reload, posted to the main handler instead of run in the
        // caller.
        MainApplication.mainHandler.post { reset() }
    }

    override fun onOwnerSelected(position:Int,member: SelectOwnerInfoItem?) {
        if (selectedMember != null || member == null) {
            return
        }

        showOwnerChangeDialog(position,member!!)
    }

    override fun requestFaild(command: GroupCommand,jid:String,extra:String?) {
        // Failures for other conversations are ignored.
        if (RoomManager.conversation?.conversationJid != jid) {
            return
        }
        MainApplication.mainHandler.post {
            // Undoes the pending selection: clears the loading flag, redraws the old row, then
            // reports no connection.
            selectedMember?.let {
                it.isLoading = false
            }
            adapter.updateSelection(selectedPosition)
            selectedMember = null
            selectedPosition = 0
            BaseZangiFragment.showCustomToastText(MainApplication.getMainContext(), MainApplication.getMainContext().getString(R.string.not_connected))
        }
    }

    override fun requestResponce(command: GroupCommand,conversation: Conversation,number:String?) {
        // Only a response for the selected member's number closes the screen; with nothing
        // selected the right side is null.
        if (number == selectedMember?.number) {
            MainApplication.mainHandler.post {
                closeScreen()
            }
        }
    }

    companion object {
        /**
         * Shared by all instances and compared with 1 when the change is confirmed.
         */
        var lastSelectedIndex = 0
    }

    /**
     * Stateless singleton that only cancels the dialog for the negative button.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    interface AdapterVisibilityListener {
        fun setAdapterVisibility(visible:Boolean)
    }
}
