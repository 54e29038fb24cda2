/*
 * Lets a user pick people to invite into the current channel room and then sends the invitations.
 * The user either taps rows in a contact or search list, or types a number or email and submits
 * it. Every candidate is first checked with ChannelRoomManager.sendCheckMember, and is added only
 * when the reply says they are not yet a member. Accepted numbers collect in selectedNumbers and
 * appear as wrappers in the horizontal member strip, and onHangUp sends them all as one invite.
 * attach must run first, because it creates both adapters and loads the contact list that the
 * other methods read.
 */
package com.zalrebex.zangi.iGospel.components

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.ProfileInfo
import com.zalrebex.zangi.core.model.http.ProfileSearchObject
import com.zalrebex.zangi.core.model.http.ResultBody
import com.zalrebex.zangi.core.model.http.SearchWithNickNameRequestUserModel
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.groupchat.adapter.ChannelItemClickListener
import com.zalrebex.zangi.groupchat.adapter.ChannelMembersAdapter
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.groupcall.HorizontalMembersAdapter
import com.zalrebex.zangi.screens.sms.groupchat.RoomMembersAdapterItem
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference
import org.jsoup.internal.StringUtil

class AddMemberPresenter : ViewModel(),GroupCallEvents  , ChannelItemClickListener {

    /**
     * Callbacks into the hosting screen; every UI update goes through it null-safely, so calls
     * before attach do nothing on screen.
     */
    private var view: ChatInputCallbacks? = null
    /**
     * The context is held weakly so this ViewModel does not keep it alive; Toasts get null once it
     * has been collected.
     */
    private var contextRef: WeakReference<Context>? = null
    /**
     * Vertical list adapter showing either the full contact list (items) or the current search
     * results.
     */
    private var adapter: ChannelMembersAdapter? = null
    /**
     * Horizontal strip of members chosen so far; its contact list is appended to and removed from
     * directly.
     */
    private var memberAdapter: HorizontalMembersAdapter? = null
    /**
     * Full contact list built by loadContacts; onNameChanged puts it back into the adapter when
     * the search text is cleared.
     */
    private var items: ArrayList<SelectedMemberInfo>? = null
    /**
     * Numbers that onHangUp will invite; the list is kept in step with the member strip by the add
     * and remove paths below.
     */
    private val selectedNumbers = ArrayList<ContactNumber>()

    override fun onCallStarted() {
        view?.clearInput()
    }
    /**
     * Joins the selected numbers into one comma-separated string, preferring fullNumber over
     * number. For example, entries with fullNumber A and with only number B give "A,B". It then
     * sends the invite for the current conversation and clears the input once the callback fires.
     */
    override fun onHangUp() {
        if (selectedNumbers.size == 0) return

        view?.setTextColor(View.VISIBLE)

        var memberList = ""
        var n = 0
        while (n < selectedNumbers.size) {
            val contact = selectedNumbers[n]
            // The last entry gets no trailing comma, so the string never ends with a separator.
            val number = if (n == selectedNumbers.size - 1) {
                if (contact.fullNumber != null) contact.fullNumber else contact.number
            } else {
                (if (contact.fullNumber != null) contact.fullNumber else contact.number) + ","
            }
            memberList += number
            n++
        }

        val roomID = RoomManager.getConversation()?.conversationId
        ChannelRoomManager.sendInviteChannel(roomID, memberList) { _ ->
            this@AddMemberPresenter.onCallStarted()
        }
    }
    /**
     * Handles a typed number or email. Input already in the selection is dropped and the list is
     * reset. Otherwise a local contact is tried first; if there is none, the server is asked
     * whether the user exists, and in both cases membership is checked before the user is added.
     */
    override fun onMuteToggled() {
        view?.submit()
        val inputText = view?.getInputText() ?: return



        var title = inputText
        // containsNumber also resets the search list itself when it finds a match; clearing the
        // title here empties the input.
        if (containsNumber(inputText)) {
            view?.setTitle("")
            onNameChanged("")
            return
        }
        if (title.length <= 0) return

        // Spaces are removed only from email-like input, so phone numbers keep their formatting
        // for the parsing below.
        if (title.contains("@")) {
            if (title.contains(" ")) {
                title = title.replace(" ", "")
            }

        }

        var contact = if (title.contains("@"))
            BaseZangiFragment.getServiceHandler().findContactNumber(null, title)
        else
            BaseZangiFragment.getServiceHandler().findContactNumber(title, null)

        // A number found by the service handler counts only if ContactUtils can also resolve it to
        // a contact; otherwise the server lookup path below is used.
        contact?.let {
            if (ContactUtils.findContact(it.fullNumber, it.email) == null) {
                contact = null
            }
        }

        if (contact == null) {
            // Parsing uses the identity zip code as the default region. A null result with no "@"
            // means the input is neither a valid number nor an email, and the message then depends
            // on whether the text is all digits.
            val parsedNumber = AppUtils.parsePhoneNumberWithoutPlus(title, AppUtils.getIdentityZipCode(), false)
            if (parsedNumber == null && !title.contains("@")) {
                if (StringUtil.isNumeric(title)) {
                    Toast.makeText(contextRef?.get(), MainApplication.getContext()
                            .getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(contextRef?.get(), MainApplication.getContext()
                            .getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                }
                return
            }

            view?.setTextColor(View.VISIBLE)
            val finalNumber = parsedNumber
            // checkUsers runs on a plain background thread, and its result is handed back to the
            // main looper before any UI is touched.
            Thread {
                val numbers = ArrayList<String>()
                val emails = ArrayList<String>()
                var isEmail = false
                if (finalNumber != null) {
                    numbers.add(finalNumber)
                } else {
                    isEmail = true
                    emails.add(title)
                }

                val users = HttpServiceImpl.getInstance().checkUsers(emails, numbers, false)

                MainApplication.getMainHandler().post(Runnable {
                    if (users != null && users.isOk) {
                        // When the body is the "INVALID" marker, or its first entry has no
                        // profileInfo, control falls through to the invalid email or number
                        // message after this block.
                        if (!users.body.equals("INVALID")) {
                            val body = users.body as List<ResultBody>
                            // An empty list means the server knows no such user and leads to the
                            // not-zangi message. A non-empty list is used only when its first
                            // entry carries profileInfo.
                            if (body.isEmpty() || body[0].profileInfo != null) {
                                if (body.size > 0) {
                                    val store = ContactsSyncService
                                    // If ContactsSyncService already knows this number (or the
                                    // email text), the could-not-add message is shown and nothing
                                    // is added.
                                    if (store.getContactByNumber(finalNumber ?: title) != null) {
                                        MainApplication.getMainHandler().post(Runnable {
                                            Toast.makeText(contextRef?.get(), MainApplication.getContext().getString(R.string.could_not_add_blocked_num),Toast.LENGTH_SHORT).show()
                                        })
                                        return@Runnable
                                    }

                                    val contactNumber = ContactNumber()

                                    // For an email lookup the server username becomes both number
                                    // and fullNumber, so the membership check and later invite use
                                    // that username rather than the email.
                                    if (isEmail){
                                        contactNumber.number = (users.body as List<ResultBody>)[0].username
                                        contactNumber.email = title
                                        contactNumber.fullNumber = (users.body as List<ResultBody>)[0].username
                                        contactNumber.nickName = (users.body as List<ResultBody>)[0].nickname
                                    }else{
                                        contactNumber.number =title
                                        contactNumber.fullNumber =finalNumber
                                        contactNumber.nickName = (users.body as List<ResultBody>)[0].nickname
                                    }
                                    contactNumber.isZangi = 1
                                    val roomJid = RoomManager.getConversation()?.conversationJid
                                    // The check runs asynchronously. saveProfile below runs right
                                    // after the request is issued, without waiting for its reply.
                                    ChannelRoomManager.sendCheckMember(roomJid, contactNumber.fullNumber) { response ->
                                        val userStatus = if (response?.get("userStatus") != null) response["userStatus"] as Int else null
                                        MainApplication.getMainHandler().post(Runnable {
                                            view?.setTextColor(View.GONE)
                                            // Replies that belong to another room or another
                                            // number are dropped, so a late answer cannot add a
                                            // member to a different conversation.
                                            if (response == null || response["roomName"] != RoomManager.getConversation()?.conversationJid) return@Runnable
                                            if (response["number"] != contactNumber.fullNumber) return@Runnable
                                            if (userStatus == null) return@Runnable

                                            // The UserStatus order is relied on: any ordinal below
                                            // MEMBER means the user may be added, and from MEMBER
                                            // upward they are either already a member or blocked.
                                            if (userStatus < UserStatus.MEMBER.ordinal) {
                                                addSearchResult(contactNumber, contactNumber.fullNumber ?: title)
                                            } else if (userStatus != UserStatus.BLOCKED.ordinal) {
                                                Toast.makeText(contextRef?.get(), R.string.user_already_member, Toast.LENGTH_SHORT).show()
                                            } else {
                                                Toast.makeText(contextRef?.get(), R.string.member_is_blocked, Toast.LENGTH_SHORT).show()
                                            }

                                        })
                                    }
                                    val profileInfo = body[0].profileInfo
                                    if (profileInfo != null) {
                                        saveProfile(profileInfo, contactNumber)
                                    }
                                    return@Runnable
                                } else {
                                    Toast.makeText(contextRef?.get(), MainApplication.getContext().getString(
                                            R.string.titel_not_zangi_number), Toast.LENGTH_SHORT).show()
                                    return@Runnable
                                }
                            }
                        }
                        if (emails.size != 0) {
                            Toast.makeText(contextRef?.get(), MainApplication.getContext().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(contextRef?.get(), MainApplication.getContext().getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        view?.setTextColor(View.GONE)
                        Toast.makeText(contextRef?.get(),
                                MainApplication.getContext().getString(R.string.not_connected_system_error),
                                Toast.LENGTH_SHORT).show()
                    }

                })
            }.start()
        } else if (contact!!.isZangi == 1) {
            val roomJid = RoomManager.getConversation()?.conversationJid
            ChannelRoomManager.sendCheckMember(roomJid, title) { response ->

                val userStatus: Int? = if (response?.get("userStatus") != null) response["userStatus"] as Int else null

                MainApplication.getMainHandler().post(Runnable {
                    view?.setTextColor(View.GONE)
                    if (response == null || response["roomName"] != RoomManager.getConversation()?.conversationJid) return@Runnable
                    // The reply's number must equal the typed title exactly, because that is the
                    // value sent in the check.
                    if (response["number"] != title) return@Runnable
                    if (userStatus == null) return@Runnable


                    val firstNumber = contact!!.getFirstContact()

                    if (userStatus < UserStatus.MEMBER.ordinal) {
                        // When the contact resolves to a stored first contact, that object is
                        // shown in the strip and the whole strip is refreshed. Otherwise a new
                        // single-number wrapper is built and only the last item is refreshed.
                        if (firstNumber != null) {
                            val contactWrapper = ContactWrapper()
                            contactWrapper.setContactObj(firstNumber)
                            contactWrapper.setNotFinded("")
                            view?.setTitle("")
                            onNameChanged("")
                            memberAdapter?.getContacts()?.add(contactWrapper)
                            selectedNumbers.add(contact!!)
                            memberAdapter?.notifyDataSetChanged()
                        }else{
                            val contactWrapper = createContactWrapper(contact!!, title)
                            view?.setTitle("")
                            onNameChanged("")
                            memberAdapter?.getContacts()?.add(contactWrapper)
                            selectedNumbers.add(contact!!)
                            // size is the index of the newly added wrapper, which is 0 when the
                            // list is empty or unavailable.
                            var size = 0
                            val getContactsSize = memberAdapter?.getContacts()
                            if (getContactsSize != null && getContactsSize.size > 0) {
                                size = getContactsSize.size - 1
                            }

                            view?.setSelection(0)
                            memberAdapter?.notifyItemChanged(size)
                            view?.setOrientation(size)
                        }
                    } else if (userStatus != UserStatus.BLOCKED.ordinal) {
                        Toast.makeText(contextRef?.get(), R.string.user_already_member, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(contextRef?.get(), R.string.member_is_blocked, Toast.LENGTH_SHORT).show()
                    }
                })
            }
        } else if (StringUtil.isNumeric(title)) {
            Toast.makeText(contextRef?.get(), MainApplication.getContext().getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(contextRef?.get(), MainApplication.getContext().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Copies server profile data onto the number and stores it. With no stored profile it saves
     * one in state 2 and requests the avatar. Otherwise it re-adds the profile only when the name
     * differs, and it requests the avatar only when the image hash changed.
     */
    private fun saveProfile(info: ProfileInfo, number: ContactNumber) {
        val profile = Profile()
        profile.setFirstName(info.firstName)
        profile.setLastName(info.lastName)
        profile.img = info.imageHash
        val profile2 = ZangiEngine.getInstance().getProfileManager().findProfile(number.fullNumber)

        if (profile2 == null) {
            profile.setState(2)
            ZangiEngine.getInstance().getProfileManager().saveContact(profile, number.fullNumber)
            val pr = ProfileService.getInstance()
            pr.updateProfile(profile, number.fullNumber, "avatar")
        } else {

            // The new profile's displayName is compared with the stored firstName, together with
            // the last names.
            if (profile.displayName != profile2.firstName || profile.lastName != profile2.lastName) {
                profile.setState(2)
                ZangiEngine.getInstance().getProfileManager().addProfile(profile, number.fullNumber)
            }
            // A stored null image is treated as "", so a new null hash never triggers an update
            // while any other new hash does. For example, a stored null and a new "" compare equal
            // and are skipped.
            if (profile2.img == null) {
                profile2.img = ""
            }
            if (profile.img != null && profile.img != profile2.img) {
                val pr = ProfileService.getInstance()
                pr.updateProfile(profile, number.fullNumber, "avatar")
            }
        }
        number.profile = profile
    }

    /**
     * Returns true if the input matches any selected entry by raw text, by the number parsed
     * without plus, by the normalized number, or by email. An empty selection always gives false.
     */
    private fun containsNumber(str: String): Boolean {
        for (n in selectedNumbers) {
            val number = n.number
            val newWithOutPlus: String? = AppUtils.parsePhoneNumberWithoutPlus(str, AppUtils.getIdentityZipCode(), false)
            val new = AppUtils.normalizePhoneNumber(str, AppUtils.getIdentityZipCode(), false)
            if (number == str ||
                    number == newWithOutPlus ||
                    number == new ||
                    n.email == str) {
                // As a side effect of finding a match, the list view is reset to the full contact
                // list.
                this@AddMemberPresenter.onNameChanged("")
                return true
            }
        }
        return false
    }


    /**
     * Marks the row as expanded (pending) with the chosen number, then asks the server about
     * membership. A valid reply of "not a member" adds the contact; any other reply, or one that
     * fails to match, collapses the row and clears its selection.
     */
    private fun checkAndInviteMember(info: SelectedMemberInfo, contact: Contact, phone: ContactNumber, position: Int) {
        info.contactNumber = phone
        info.isExpanded = true
        adapter?.notifyItemChanged(position)
        val roomId = phone.number
        if (roomId != null && roomId.startsWith("+")) {
            // the result of replace is not used, so the number is sent unchanged
            roomId.replace("+", "")
        }

        ChannelRoomManager.sendCheckMember((RoomManager.getConversation()?.conversationJid), roomId) { response ->
            val userStatus = if (response?.get("userStatus") != null) response["userStatus"] as Int else null
            // The reply must be non-null, name the current room and the same number, and carry a
            // status; anything else is treated as a failure below.
            if (response != null
                    && response["roomName"] == RoomManager.getConversation()?.conversationJid
                    && response["number"] == roomId
                    && userStatus != null) {
                MainApplication.getMainHandler().post(Runnable {
                    if (userStatus < UserStatus.MEMBER.ordinal) {
                        this@AddMemberPresenter.addSelectedMember(info, contact, phone, position)
                    } else {
                        info.isSelected = false
                        info.isExpanded = false
                        adapter?.notifyItemChanged(position)
                        if (userStatus != UserStatus.BLOCKED.ordinal) {
                            Toast.makeText(contextRef?.get(), R.string.user_already_member, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(contextRef?.get(), R.string.member_is_blocked, Toast.LENGTH_SHORT).show()

                        }
                    }
                })
            } else {
                MainApplication.getMainHandler().post(Runnable {
                    info.isSelected = false
                    info.isExpanded = false
                    adapter?.notifyItemChanged(position)
                })
            }
        }
    }

    /**
     * Commits a checked contact: marks the row, records the number for the invite, and appends the
     * contact to the strip. It then copies the selection into the full list and scrolls to the new
     * last item.
     */
    private fun addSelectedMember(info: SelectedMemberInfo, contact: Contact, phone: ContactNumber, position: Int) {
        info.isSelected = true
        info.isExpanded = false
        adapter?.notifyItemChanged(position)
        selectedNumbers.add(phone)
        val contactWrapper = ContactWrapper()
        contactWrapper.contactObj = contact
        memberAdapter?.getContacts()?.add(contactWrapper)
        var size = 0
        val getContactsSize = memberAdapter?.getContacts()
        if (getContactsSize != null && getContactsSize.size > 0) {
            size = getContactsSize.size - 1
        }
        // refreshItem copies the selected state into items, so the full list shows it after a
        // search is cleared.
        refreshItem(info)
        view?.setSelection(0)
        memberAdapter?.notifyItemChanged(size)
        view?.setOrientation(size)

    }


    /**
     * Empty text restores the full contact list and hides the free-entry input. Any other text
     * starts a server search, whose callback replaces the list.
     */
    override fun onNameChanged(name: String) {
        if (name == null || name.isEmpty()) {
            view?.setInputType(View.GONE)
            view?.setVisibilityState(View.VISIBLE)
            adapter?.channelItems = items
            adapter?.notifyDataSetChanged()
        } else {
            searchUsers(name)
        }
    }

    /**
     * Turns a search hit into a Contact. An existing local contact is returned unchanged.
     * Otherwise the cached number (or a new one) is filled from the hit, and its profile is stored
     * with the same rules as saveProfile, so simply showing search results can write profiles.
     */
    private fun buildContactFromModel(item: SearchWithNickNameRequestUserModel): Contact {
        val existing = ContactUtils.findContact(item.number, item.email)
        if (existing != null) return existing

        val contact = Contact()
        var number = ZangiEngine.getInstance().getContactCache().findContactNumber(item.number, item.email)
        if (number == null) number = ContactNumber()

        number.fullNumber = item.number
        number.number = item.number
        number.email = item.email
        number.nickName = item.nickname
        number.isZangi = 1

        val profile = Profile()
        profile.setFirstName(item.firstname)
        profile.setLastName(item.lastname)
        profile.img = item.avatarHash

        val profile2 = ZangiEngine.getInstance().getProfileManager().findProfile(number.fullNumber)
        if (profile2 == null) {
            profile.setState(2)
            ZangiEngine.getInstance().getProfileManager().saveContact(profile, number.fullNumber)
            val pr = ProfileService.getInstance()
            pr.updateProfile(profile, number.fullNumber, "avatar")
        } else {
            if (profile.displayName != profile2.firstName || profile.lastName != profile2.lastName) {
                profile.setState(2)
                ZangiEngine.getInstance().getProfileManager().addProfile(profile, number.fullNumber)
            }

            if (profile2.img == null) profile2.img = ""

            if (profile.img != null && profile.img != profile2.img) {
                val pr = ProfileService.getInstance()
                pr.updateProfile(profile, number.fullNumber, "avatar")
            }
        }

        number.profile = profile
        contact.addContactNumberObject(number)
        return contact
    }

    /**
     * Builds a wrapper around a new Contact that holds only this number, labelled with
     * displayName. It also marks the number as a zangi user.
     */
    private fun createContactWrapper(contactNumber: ContactNumber, displayName: String): ContactWrapper {
        val wrapper = ContactWrapper()
        val contact = Contact()
        contact.contactNumbers.add(contactNumber)
        contact.displayNumber = displayName
        wrapper.contactObj = contact
        contactNumber.isZangi = 1
        wrapper.notFinded = ""
        return wrapper
    }

    /**
     * Shared tail for numbers found through the server lookup. It clears the input and search,
     * adds the wrapper and the number in step, and scrolls to the new last strip item.
     */
    private fun addSearchResult(contactNumber: ContactNumber, displayName: String) {
        val contactWrapper = createContactWrapper(contactNumber, displayName)
        view?.setTitle("")
        onNameChanged("")
        memberAdapter?.getContacts()?.add(contactWrapper)
        selectedNumbers.add(contactNumber)
        var size = 0
        val getContactsSize = memberAdapter?.getContacts()
        if (getContactsSize != null && getContactsSize.size > 0) {
            size = getContactsSize.size - 1
        }
        view?.setSelection(0)
        memberAdapter?.notifyItemChanged(size)
        view?.setOrientation(size)
    }

    /**
     * Must run before anything else: it creates both adapters and loads items. context must not be
     * null because of the force unwrap.
     */
    fun attach(context: Context?, delegate: ChatInputCallbacks) {
        this@AddMemberPresenter.view = delegate
        contextRef = WeakReference(context)

        adapter = ChannelMembersAdapter(context!!)
        adapter?.clickListener = this@AddMemberPresenter
        // items has to be filled before it is handed to the adapter on the next line.
        loadContacts()
        adapter?.channelItems = items
        this@AddMemberPresenter.view?.attachMedia(adapter)

        memberAdapter = HorizontalMembersAdapter(context)
        memberAdapter?.attachListener(WeakReference(this@AddMemberPresenter))
        this@AddMemberPresenter.view?.attachMedia(memberAdapter)
        this@AddMemberPresenter.view?.setMaxLines(memberAdapter?.itemCount ?: 0)
    }


    /**
     * Rebuilds items from the contact cache, skipping contacts with no numbers. Every entry starts
     * unselected and collapsed.
     */
    private fun loadContacts() {
        items = ArrayList()
        for (contact in ContactCache.getAllContacts()) {
            if (contact.contactNumbers.size <= 0) continue
            val info = SelectedMemberInfo()
            info.contact = contact
            info.isSelected = false
            info.isExpanded = false
            items?.add(info)
        }
    }

    /**
     * The search request is JSON of a ProfileSearchObject holding only the search key.
     */
    private fun buildSearchJson(query: String): String {
        val profileModel = ProfileSearchObject()
        profileModel.searchKey = query
        profileModel.profileBean = null
        return UiHelper.toJson(profileModel)
    }

    /**
     * Sends the search and maps each hit to a list row. Rows whose contact equals one already in
     * the strip are marked selected. With hits, the list shows them; with none, the free-entry
     * input is shown with the key as hint. A null result changes nothing on screen.
     */
    fun searchUsers(searchKey: String) {
        BaseZangiFragment.getContactsStore().requestSearchUser(buildSearchJson(searchKey), object : ResultCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                val searchData = ArrayList<SelectedMemberInfo>()
                if (result != null) {
                    if (result.isOk) {
                        @Suppress("UNCHECKED_CAST")
                        val listModel = result.body as ArrayList<SearchWithNickNameRequestUserModel>
                        for (i in listModel.indices) {
                            val info = SelectedMemberInfo()
                            // When the strip has entries, the contact is rebuilt once per strip
                            // entry and compared with each. isSelected is set only on a match, so
                            // non-matching rows keep SelectedMemberInfo's default.
                            if (memberAdapter?.getContacts() != null && memberAdapter!!.getContacts().size > 0) {
                                for (ind in memberAdapter!!.getContacts().indices) {
                                    info.contact = buildContactFromModel(listModel[i])
                                    info.description = listModel[i].avatar ?: ""
                                    if (memberAdapter!!.getContacts()[ind].contactObj == info.contact) {
                                        info.isSelected = true
                                        info.isExpanded = false
                                    }
                                }
                            } else {
                                info.contact = buildContactFromModel(listModel[i])
                                info.isSelected = false
                                info.isExpanded = false
                                info.description = listModel[i].avatar ?: ""
                            }
                            searchData.add(info)
                        }
                    }
                    view?.setTextColor(View.GONE)
                    if (searchData.size > 0) {
                        view?.setInputType(View.GONE)
                        view?.setVisibilityState(View.VISIBLE)
                        adapter?.channelItems = searchData
                        adapter?.notifyDataSetChanged()
                    } else {
                        // A failed or empty search falls here too, so the typed text can still be
                        // submitted directly through onMuteToggled.
                        view?.setInputType(View.VISIBLE)
                        view?.setHintText(searchKey)
                        view?.setVisibilityState(View.GONE)

                    }
                }
                return null
            }

            override fun onError(): Any? {
                view?.setTextColor(View.GONE)
                return null
            }
        })
    }

    /**
     * Toggles a row. An unselected contact with one number is checked at once; with several
     * numbers a chooser dialog picks one first; with no numbers nothing happens. A selected row is
     * removed from the selection and the strip.
     */
    override fun onItemSelected(position: Int, item: RoomMembersAdapterItem) {
        val pos = position
        // The bounds check guards against positions that are stale after the list was swapped
        // between contacts and search results.
        if (adapter?.channelItems == null || pos >= adapter?.channelItems!!.size) return
        val info = adapter?.channelItems?.get(pos)
        if (info == null) return
        val contact = info.contact ?: return
        if (!info.isSelected) {
            if (contact.contactNumbers.size == 1) {
                val phone = contact.contactNumbers[0]
                checkAndInviteMember(info, contact, phone, pos)
            } else if (contact.contactNumbers.size > 1) {
                val adapter = AledtDialogAdapter(contextRef?.get(), contact, AledtDialogAdapter.ListType.ZANGI_CONTACTS)
                val alertDialogBuilder = AlertDialogHelper.createAlertBuilder(contextRef?.get())
                alertDialogBuilder.setTitle(R.string.choose_number)
                alertDialogBuilder.setAdapter(adapter, DialogInterface.OnClickListener { _, which ->
                    val phone = contact.contactNumbers[which]
                    checkAndInviteMember(info, contact, phone, pos)
                }
                )

                val alertDialog = alertDialogBuilder.create()
                alertDialog.setCanceledOnTouchOutside(true)
                alertDialog.show()
                val window = alertDialog.window
                // The dialog is 310dp wide; -2 is WRAP_CONTENT, so its height follows the list.
                window!!.setLayout(UiHelper.dpToPxInt(310), -2)
                AlertDialogHelper.setCurrentDialog(alertDialog)

            }

        } else {
            val contactNumber = info.contactNumber
            // The number removed is the one stored on the row by checkAndInviteMember, so a
            // contact with several numbers loses only the number that was chosen.
            selectedNumbers.remove(contactNumber)
            info.contactNumber = null
            info.isExpanded = false
            info.isSelected = false
            adapter?.notifyItemChanged(pos)
            refreshItem(info)
            // Removes only the first strip wrapper whose contact compares equal (compareTo returns
            // 0), and the loop stops at the last index. An empty strip skips the loop.
            val count = memberAdapter!!.getContacts().size - 1
            if (count >= 0) {
                var index = 0
                while (true) {
                    val contactWrapper = memberAdapter!!.getContacts()[index]
                    val contactObj = contactWrapper.contactObj
                    if (contactObj != null && contactObj.compareTo(contact) == 0) {
                        memberAdapter!!.getContacts().remove(contactWrapper)
                        memberAdapter?.notifyItemRemoved(index)
                        break
                    }
                    if (index == count) break
                    index++
                }
            }
            if (memberAdapter!!.getContacts().size == 0) {
                view?.setSelection(View.GONE)
            }

        }
        // Runs after both branches, so the line count follows the selection size. For a checked
        // add it still gives the old count, because the add lands later in the async callback.
        view?.setMaxLines(selectedNumbers.size)

    }
    /**
     * Copies the selected state to every entry of items that holds an equal contact. The do-while
     * visits indices 0 through last, and comparing the old value of i++ with last stops it after
     * the last index.
     */
    fun refreshItem(infoItem: SelectedMemberInfo) {
        if (items != null) {
            var i = 0
            val last = items!!.lastIndex
            if (i <= last) {
                do {
                    val contact = items!![i].contact
                    if (contact != null && contact == infoItem.contact) {
                        items!![i].isSelected = infoItem.isSelected
                    }
                } while (i++ != last)
            }
        }
    }

}
