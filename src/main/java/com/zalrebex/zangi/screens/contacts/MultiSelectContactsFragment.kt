package com.zalrebex.zangi.screens.contacts

import com.zalrebex.zangi.core.utils.Logger
import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Filter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.MultiSelectHorizontalAdapter
import com.zalrebex.zangi.adapter.ContactListAdapter
import com.zalrebex.zangi.core.enums.ZangiFilter
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.ZangiEngineUtils
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier
import com.zalrebex.zangi.items.MultiSelectListItem
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.managers.InvitationSender
import com.zalrebex.zangi.screens.SendSmsActivity
import com.zalrebex.zangi.screens.SendContactInfoFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.actions.ContactListAction
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.SmsSendHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TreeSet

/**
 * Acts as PositionListener so the horizontal strip can report a removed chip through
 * onItemSelected; the strip's adapter receives this fragment wrapped in a WeakReference in
 * onCreateView.
 */
class MultiSelectContactsFragment : BaseZangiFragment(), SmsSendHelper.SmsSendListener, MultiSelectHorizontalAdapter.PositionListener {

    /**
     * Read from the intent extras in onCreateView and only forwarded to SendSmsActivity in
     * SEND_CONTACTS mode, as is giftMessageId.
     */
    private var giftCount: String? = null
    private var giftMessageId: String? = null
    private var horizontalAdapter: MultiSelectHorizontalAdapter? = null
    private var contactsAdapter: ContactListAdapter? = null
    private var horizontalLayoutManager: LinearLayoutManager? = null
    /**
     * Items in the order they were checked; it backs the horizontal strip, and its last index is
     * where a newly checked chip is scrolled into view.
     */
    private var selectedItems: MutableList<MultiSelectListItem>? = null
    /**
     * Rows currently handed to the contacts adapter; filterContacts clears and refills this same
     * list during a search, and the button task reads isSelected from these rows in every mode
     * except the favorite ones.
     */
    private var displayItems: MutableList<MultiSelectListItem>? = null
    /**
     * Both tasks are cancelled in onDestroy; inviteTask is also cancelled and replaced on each
     * button click and can be set from outside through setInviteTask.
     */
    private var loadTask: AsyncTask<*,*,*>? = null
    private var inviteTask: AsyncTask<*,*,*>? = null
    /**
     * Overwritten in onCreateView from the CONTACT_LIST_ACTION extra, falling back to
     * BLOCK_CONTACTS when the extra is missing.
     */
    private var mode: ContactListAction = ContactListAction.BLOCK_CONTACTS
    /**
     * Unfiltered rows that every loader except the CONVERSTAION_CONTACTS branch appends to; search
     * matches against it, and the BLOCK_CONTACTS button step uses its identifiers to decide which
     * blocked numbers belong to this screen.
     */
    private var allItems = mutableListOf<MultiSelectListItem>()
    /**
     * SEND_CONTACTS needs at least this many formatted numbers before it opens the SMS screen;
     * with -1 any count, including zero, passes.
     */
    private var minInviteCount = -1
    /**
     * Maps a contact identifier to the number picked in showNumberPicker; INVITE mode reads it for
     * contacts with more than one number, and a later pick for the same contact overwrites the
     * earlier one.
     */
    private var chosenNumbers: MutableMap<String, String> = HashMap()
    /**
     * Computed once when the fragment is constructed and used for number formatting and for the
     * unblock and block calls.
     */
    private val zipCode: String = ZangiEngineUtils.getZipCode()
    /**
     * Set only in SEND_CONTACTS mode; while true, a row click opens the contact info screen
     * instead of toggling, and the search box goes through the adapter's Filter instead of
     * filterContacts.
     */
    private var isSearchActive = false
    private var progressLayout : FrameLayout? = null
    private var functionalButton : FloatingActionButton? = null
    private var recyclerView : RecyclerView? = null
    lateinit var horizontalRecyclerView : RecyclerView
    private var toolbar : Toolbar? = null
    private var noResultsView : TextView? = null
    /**
     * Raised and lowered by every toggle path; showNumberPicker enables the action button only
     * while it is positive.
     */
    private var selectedCount = 0
    /**
     * Favorites already stored for the screen's filter, set only by loadFavoriteContacts; when
     * null the click handler treats its size as zero, while onItemSelected's nothingSelected check
     * comes out false and leaves the button visible.
     */
    private var checkedContacts : TreeSet<Contact>? = null
    private var contactNumbers : MutableList<ContactNumber>? = null
    /**
     * Loaded only in ADD_TO_FAVORITES_ZANGI mode with the ALL filter; listed contacts are removed
     * from it while rows are built, leaving the favorites this screen does not show, which
     * addFavoriteContacts carries over when it saves.
     */
    private var favoriteContacts : TreeSet<Contact>? = null
    /**
     * Created in onCreateView before any loader runs; toggles add and remove item contacts, and
     * the background loader reads it to mark matching rows as selected again.
     */
    private var selectedContactList : MutableList<Contact>? = null
    /**
     * Set first thing in onDestroy so a load task that finishes afterwards returns before touching
     * the lists or views.
     */
    private var isDestroyed = false
    /**
     * Holds selectedCount right after the initial load; only the synchronous block and favorite
     * loaders raise selectedCount, so it is the number of preselected rows. Example: opening with
     * two blocked contacts gives 2, and unchecking both keeps the button visible so the removal
     * can be applied.
     */
    private var initialCount = -1

    companion object {
        /**
         * Used both as the screen tag registered in init and as the logging tag.
         */
        private val TAG = MultiSelectContactsFragment::class.java.canonicalName
    }

    /**
     * Registers the tag and screen type with the base fragment at construction, before any
     * lifecycle callback runs.
     */
    init {
        setScreenTag(TAG)
        setCurrentScreen(BaseZangiFragment.ScreenType.MULTISELECT_LIST)
    }

    /**
     * Left empty; the fragment is passed to InvitationSender.sendInvites in INVITE mode.
     */
    override fun onSmsSendEvent(success: Boolean) {
    }

    /**
     * Builds the favorite list to save: favorites kept outside this screen first, then each
     * selected item's contact unless already present by equals, and hands it to
     * ContactChangeNotifier; a null list saves nothing. Example: favoriteContacts {C} and selected
     * A, C gives [C, A].
     */
    private fun addFavoriteContacts(list : List<MultiSelectListItem>?) {
        if (list == null) {
            return
        }

        var contactList = mutableListOf<Contact>()
        // In ADD_TO_FAVORITES mode favoriteContacts stays null, so only the selected contacts are
        // written.
        favoriteContacts?.let {
            if (it.isNotEmpty()) {
                contactList.addAll(it)
            }
        }

        for (cs in list) {
            cs.getContact()?.let {
                if (!contactList.contains(it)) {
                    contactList.add(it)
                }
            }
        }
        ContactChangeNotifier.setFavoriteContacts(contactList)
    }

    /**
     * Runs on the main thread from onCreateView; one row per contact except the user's own entry,
     * and a row starts selected when a blocked entry's blockedExField equals the contact's
     * identifier.
     */
    private fun loadBlockedContacts(filter: ZangiFilter) {
        val contactList = if (filter == ZangiFilter.ZANGI) {
            ZangiEngine.getInstance().zangiContactService.getZangiContacts()
        } else {
            ZangiEngine.getInstance().zangiContactService.getAllContacts()
        }

        var list = mutableListOf<Contact>()
        contactList.filter {
            !it.isMe()
        }.forEach {
            list.add(it)
        }

        val blockNumbers = engine.zangiBlockContactService.getBlockedNumbers() as ArrayList<ZangiBlockNumber>
        if (displayItems == null) {
            displayItems = ArrayList()
        }

        // a contact is checked once even if several of its numbers are blocked
        val checked = mutableMapOf<String?, Boolean>()
        list.forEach {
            val el = MultiSelectListItem()
            el.setContact(it)
            displayItems?.add(el)
            for (bl in blockNumbers) {
                // An empty blockedExField never matches, so blocked numbers not tied to a contact
                // never preselect a row.
                if (!TextUtils.isEmpty(bl.blockedExField) &&
                    bl.blockedExField == it.identifire) {
                    // Example: a contact with two blocked numbers sets the flag on the first match
                    // and skips the second, so selectedCount rises by one.
                    val ch = checked.get(it.identifire)
                    if (ch != true) {
                        checked.put(it.identifire, true)
                        el.isSelected = true
                        selectedItems?.add(el)
                        ++selectedCount
                    }
                }
            }
        }

        // allItems receives the same item instances as displayItems, so isSelected changes are
        // visible through both lists.
        displayItems?.let {
            allItems.addAll(it)
        }
        // The non-null assertions rely on onCreateView creating both adapters and selectedItems
        // before calling a loader; horizontalAdapter is only created when a context is available.
        horizontalAdapter!!.setItems(selectedItems!!)
        contactsAdapter!!.setItemsAndRefresh(displayItems!!)
    }

    /**
     * Runs on the main thread; lists every contact for the filter and preselects rows whose
     * identifier equals that of a stored favorite for the same filter.
     */
    private fun loadFavoriteContacts(filter: ZangiFilter) {
        val contactList = if (filter == ZangiFilter.ZANGI) {
            ZangiEngine.getInstance().zangiContactService.getZangiContacts()
        } else {
            ZangiEngine.getInstance().zangiContactService.getAllContacts()
        }

        val checkedList = ZangiEngine.getInstance().zangiContactService.getFavoriteContacts(filter)
        // Only the Zangi-filtered mode loads the full favorite set, so favorites that are not
        // Zangi contacts can be written back unchanged on save.
        if (mode == ContactListAction.ADD_TO_FAVORITES_ZANGI) {
            favoriteContacts = ZangiEngine.getInstance().zangiContactService.getFavoriteContacts(ZangiFilter.ALL)
        }
        checkedContacts = checkedList

        if (displayItems == null) {
            displayItems = ArrayList()
        }
        for (contact in contactList) {
            val cs = MultiSelectListItem()
            cs.setContact(contact)

            // Removing listed contacts here means a listed favorite is saved again only if it
            // stays selected. Example: favorites {A, C} with only A listed leaves {C}; unchecking
            // A then saves [C].
            favoriteContacts?.let {
                 if (it.contains(contact)) {
                    it.remove(contact)
                 }
            }

            displayItems?.add(cs)
            for (check in checkedList) {
                if (check.identifire == contact.identifire) {
                    cs.isSelected = true
                    selectedItems?.add(cs)
                    ++selectedCount
                }
            }
        }

        displayItems?.let {
            allItems.addAll(it)
        }
        horizontalAdapter!!.setItems(selectedItems!!)
        contactsAdapter!!.setItemsAndRefresh(displayItems!!)
    }

    /**
     * Cancels any pending load first; the conversation branch builds rows on the calling thread,
     * every other action builds them in an AsyncTask with the progress layout shown until it
     * finishes.
     */
    private fun loadContactsInBackground(action: ContactListAction, filter: ZangiFilter, query: String?) {

        cancelLoadTask()
        // This branch replaces displayItems outright and leaves allItems untouched.
        if (action == ContactListAction.CONVERSTAION_CONTACTS) {
            val contactsList = ZangiEngine.getInstance().zangiContactService.getAllContacts()
            displayItems = ArrayList()
            for (bean in contactsList) {
                val cs = MultiSelectListItem()
                cs.setContact(bean)
                displayItems?.add(cs)
            }

            // The adapter is only refreshed while the fragment is attached to an activity.
            if (activity != null) {
                contactsAdapter?.setItemsAndRefresh(displayItems as List<MultiSelectListItem>)
            }
        } else {
            this.loadTask = object : AsyncTask<Void, Void, List<MultiSelectListItem>>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                    progressLayout?.visibility = View.VISIBLE
                }

                // Runs on the background executor and builds the rows. onPostExecute installs them
                // as displayItems and appends them to allItems, the unfiltered source that search
                // filters from.
                override fun doInBackground(vararg params: Void): List<MultiSelectListItem>? {
                    // The local list shadows the field; the field itself only changes in
                    // onPostExecute on the main thread.
                    var displayItems: MutableList<MultiSelectListItem>? = null
                    contactNumbers = ArrayList()
                    val filterType = filter
                    // ALL, ZANGI and NON_ZANGI pick the source; any other filter leaves the list
                    // null and the task returns null.
                    val list = when (filterType) {
                            ZangiFilter.ALL -> {
                                ZangiEngine.getInstance().zangiContactService.getAllContacts()
                            }
                            ZangiFilter.ZANGI -> {
                                ZangiEngine.getInstance().zangiContactService.getZangiContacts()
                            }
                            // NON_ZANGI keeps contacts whose isZangi() is false.
                            ZangiFilter.NON_ZANGI -> {
                        val allContacts = ZangiEngine.getInstance().zangiContactService.getAllContacts()
                        var bList = mutableListOf<Contact>()
                        allContacts
                                .filter {
                                    !it.isZangi()
                                }
                                .forEach {
                                    bList.add(it)
                                }
                        bList
                            }
                        else -> null
                    }

                    if (list != null) {
                        displayItems = ArrayList()
                        for (bean in list) {
                            val cs = MultiSelectListItem()
                            cs.setContact(bean)
                            when (action) {
                                // Only non-Zangi contacts become rows; after each add every
                                // current row is compared by identifier with selectedContactList,
                                // so earlier selections are marked again on reload.
                                ContactListAction.INVITE -> {
                                    if (!cs.getContact().isZangi()) {
                                        displayItems!!.add(cs)
                                        if (selectedContactList != null && !selectedContactList!!.isEmpty()) {
                                            for (i in 0 until selectedContactList!!.size) {
                                                for (j in 0 until displayItems!!.size) {
                                                    if (selectedContactList!![i].identifire == displayItems!![j].getContact().identifire) {
                                                        displayItems!![j].isSelected = true
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // A contact whose identifier already appears among the rows is
                                // skipped, so each identifier is listed once; selection is
                                // restored by equals on the contact rather than by identifier.
                                ContactListAction.SEND_CONTACTS -> {
                                    var add = true
                                    for (insideCheckedBean in displayItems as ArrayList<MultiSelectListItem>) {
                                        if (cs.getContact()?.identifire?.equals(insideCheckedBean.getContact().identifire)!!) {
                                            add = false
                                            break
                                        }
                                    }
                                    if (add) {
                                        displayItems!!.add(cs)
                                        if (selectedContactList != null && !selectedContactList!!.isEmpty()) {
                                            for (i in 0 until selectedContactList!!.size) {
                                                for (j in 0 until displayItems!!.size) {
                                                    if (selectedContactList!![i] == displayItems!![j].getContact()) {
                                                        displayItems!![j].isSelected = true
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Every contact from the chosen source becomes a row, with
                                // selection restored by equals on the contact.
                                ContactListAction.RESTART_REGISTRATION -> {
                                    displayItems!!.add(cs)
                                    if (selectedContactList != null && !selectedContactList!!.isEmpty()) {
                                        for (i in 0 until selectedContactList!!.size) {
                                            for (j in 0 until displayItems!!.size) {
                                                if (selectedContactList!![i] == displayItems!![j].getContact()) {
                                                    displayItems!![j].isSelected = true
                                                }
                                            }
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }

                    return displayItems
                }

                // Runs on the main thread and returns early once the fragment is destroyed.
                override fun onPostExecute(_multiSelectListItems: List<MultiSelectListItem>) {
                    super.onPostExecute(_multiSelectListItems)

                    if (isDestroyed) {
                        return
                    }

                    // The result was built as an ArrayList, so the cast gives a list
                    // filterContacts can clear and refill in place.
                    displayItems = _multiSelectListItems as MutableList<MultiSelectListItem>
                    // Rows are appended to allItems rather than replacing it.
                    allItems.addAll(_multiSelectListItems)
                    progressLayout?.visibility = View.GONE
                    if (activity != null) {
                        contactsAdapter?.setItemsAndRefresh(_multiSelectListItems)
                    }
                }
            }.executeOnExecutor(MainApplication.getBackgroundExecutor())
        }
    }

    /**
     * Search used when isSearchActive is false. With a non-empty key, a row matches when any of
     * its numbers' full, local or E.164 form contains the key ignoring case, or its name contains
     * it; the matches replace displayItems' content. An empty or null key restores all rows.
     * Example: key "ann" and contact "Anna" with one number: the number checks fail, the name
     * check matches, and the row is kept.
     */
    private fun filterContacts(searchKey: String?) {
        val filteredContacts = mutableListOf<MultiSelectListItem>()
        if (searchKey != null && !searchKey.isEmpty()) {
            // Nothing is searched while displayItems is null.
            displayItems?.let {
                for (contact in allItems) {
                    val num = contact.contact
                    // The name falls back from getName to the display name to first and last name
                    // joined without a space.
                    val name = when {
                        num?.getName() != null && !num.getName()!!.isEmpty() -> num.getName()!!
                        num?.getDisplayName() != null && !num.getDisplayName().isEmpty() -> num.getDisplayName()
                        else -> num?.firstName + num?.lastName
                    }

                    // A contact without a number list is skipped, and the name check runs inside
                    // the number loop, so a name match also needs at least one number.
                    for (number in num?.getContactNumbers() ?: continue) {
                        val fullNumberName = number.fullNumber
                        val numberName = number.number
                        val e164NumberName = number.getE164Number()

                        if (fullNumberName != null && fullNumberName.contains(searchKey, ignoreCase = true)) {
                            filteredContacts.add(contact)
                            break
                        } else if (numberName != null && numberName.contains(searchKey, ignoreCase = true)) {
                            filteredContacts.add(contact)
                            break
                        } else if (e164NumberName != null && e164NumberName.contains(searchKey, ignoreCase = true)) {
                            filteredContacts.add(contact)
                            break
                        } else if (name.isNotEmpty() && name.length >= searchKey.length && name.contains(searchKey, ignoreCase = true)) {
                            filteredContacts.add(contact)
                            break
                        }
                    }
                }
            }
            displayItems?.let {
                it.clear()
                it.addAll(filteredContacts)
            }
        } else {
            displayItems?.let {
                // Refilling is skipped when the list already holds as many rows as allItems.
                if (it.size != allItems.size) {
                    it.clear()
                    it.addAll(allItems)
                }
            }
        }
        // The adapter is refreshed with the current content whether or not a search ran.
        displayItems?.let {
            contactsAdapter?.setItemsAndRefresh(it)
        }
    }

    fun getFunctionalButton(): FloatingActionButton? {
        return functionalButton
    }

    fun getSelectedContactList(): MutableList<Contact>? {
        return selectedContactList
    }
    fun getInviteTask(): AsyncTask<*, *, *>? {
        return inviteTask
    }

    fun getCheckedContacts(): TreeSet<Contact>? {
        return checkedContacts
    }

    fun getChosenNumbers(): MutableMap<String, String> {
        return chosenNumbers
    }

    fun getHorizontalLayoutManager(): LinearLayoutManager? {
        return horizontalLayoutManager
    }

    /**
     * Used in INVITE mode for an unchecked contact with more than one number: the dialog lists its
     * numbers, and tapping one records it in chosenNumbers and toggles the row, updating
     * isSelected, selectedItems, selectedContactList, selectedCount and the checkbox together like
     * the click handler.
     */
    @SuppressLint("SetTextI18n")
    fun showNumberPicker(bean: MultiSelectListItem, actionButton: FloatingActionButton, view: CustomCheckBox) {
        val builder = DialogUtils.createAlertDialogBuilder(context)
        builder.setTitle(R.string.choose_number)

        val adapter = AledtDialogAdapter(context, bean.getContact(), AledtDialogAdapter.ListType.ALL)
        adapter.setInvite(true)

        builder.setAdapter(adapter, DialogInterface.OnClickListener { dialog, index ->
            if (bean.getContact() != null && bean.getContact().contactNumbers[index].number != null) {
                this.chosenNumbers[bean.getContact().identifire] = bean.getContact().contactNumbers[index].number ?: ""

                if (bean.isSelected) {
                    selectedItems?.let {
                        if (it.contains(bean)) {
                            it.remove(bean)
                            selectedItems?.let {
                                // When the last chip goes, both the strip and the action button
                                // are hidden.
                                if (it.size == 0) {
                                    horizontalRecyclerView.visibility = View.GONE
                                    actionButton.visibility = View.GONE
                                } else {
                                    horizontalAdapter?.updateItems(selectedItems!!)
                                }
                            }
                        }
                    }
                    view.isCheked = false
                    bean.isSelected = false
                    --selectedCount
                    selectedContactList?.remove(bean.contact)
                } else {
                    // Selecting shows the button and the strip again if an earlier removal hid
                    // them.
                    if (actionButton.visibility == View.GONE) {
                        actionButton.visibility = View.VISIBLE
                    }
                    horizontalRecyclerView.visibility = View.VISIBLE
                    selectedItems?.add(bean)
                    horizontalAdapter?.updateItems(selectedItems!!)
                    view.isCheked = true
                    bean.isSelected = true
                    selectedContactList?.add(bean.contact)
                    ++selectedCount
                }

                // The button's clickable and enabled state follows selectedCount after each pick.
                if (selectedCount > 0) {
                    actionButton.isClickable = true
                    actionButton.isEnabled = true
                } else {
                    actionButton.isClickable = false
                    actionButton.isEnabled = false
                }
                // A full refresh is used because the row's position is not known inside the dialog
                // callback.
                contactsAdapter!!.notifyDataSetChanged()
            }
        })

        val dialog = builder.create()
        dialog.show()
        // Width comes from DialogUtils, while the height wraps the list.
        dialog.window!!.setLayout(DialogUtils.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        val rootView = inflater.inflate(R.layout.multi_select_list_fragment, container, false)
        selectedContactList = ArrayList()

        toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        horizontalRecyclerView = rootView.findViewById<View>(R.id.recycler_view_send_contact_horizontal) as RecyclerView
        recyclerView = rootView.findViewById<View>(R.id.recycler_view_send_contact) as RecyclerView
        functionalButton = rootView.findViewById<View>(R.id.multi_select_functional_button) as FloatingActionButton
        progressLayout = rootView.findViewById<View>(R.id.progress_layout) as FrameLayout
        noResultsView = rootView.findViewById<View>(R.id.tv_no_found) as TextView
        // A missing extra yields -1, while a missing activity or intent yields 0.
        minInviteCount = activity?.intent?.getIntExtra(Constants.MIN_INVITATION_COUNT, -1) ?: 0
        giftCount = activity?.intent?.getStringExtra(Constants.GIFT_COUNT)
        giftMessageId = activity?.intent?.getStringExtra(Constants.GIFT_MESSAGE_ID)
        contactsAdapter = ContactListAdapter(activity)
        val customLayoutManager = CustomLayoutManager(activity)
        recyclerView?.layoutManager = customLayoutManager
        recyclerView?.adapter = contactsAdapter

        mode = activity?.intent?.getSerializableExtra(Constants.CONTACT_LIST_ACTION) as ContactListAction? ?: ContactListAction.BLOCK_CONTACTS
        contactsAdapter?.setLayoutManager(customLayoutManager)
        // Touching the list hides the keyboard; returning false lets the RecyclerView still handle
        // the touch.
        recyclerView?.setOnTouchListener { v, event ->
            hideKeyboard(v)
            false
        }


        horizontalLayoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        selectedItems = ArrayList()
        horizontalRecyclerView.layoutManager = horizontalLayoutManager
        horizontalRecyclerView.setPadding(ViewUtils.dpToPx(6), 0, ViewUtils.dpToPx(6), 0)
        horizontalRecyclerView.clipToPadding = false
        horizontalRecyclerView.itemAnimator = DefaultItemAnimator()
        horizontalRecyclerView.visibility = View.VISIBLE
        // The adapter only gets the listener through a WeakReference, so it does not keep a strong
        // reference to the fragment.
        context?. let {
            horizontalAdapter = MultiSelectHorizontalAdapter(it, selectedItems!!)
            horizontalAdapter?.setListener(WeakReference(this))
        }
        horizontalRecyclerView.adapter = horizontalAdapter
        // Block and favorite modes load synchronously, the other listed modes load in the
        // background; CONVERSTAION_CONTACTS and any other value load nothing here.
        when (mode) {
            ContactListAction.BLOCK_CONTACTS -> {
                loadBlockedContacts(ZangiFilter.ZANGI)
            }
            ContactListAction.ADD_TO_FAVORITES -> {
                loadFavoriteContacts(ZangiFilter.ALL)
            }
            ContactListAction.ADD_TO_FAVORITES_ZANGI -> {
                loadFavoriteContacts(ZangiFilter.ZANGI)
            }
            ContactListAction.INVITE -> {
                loadContactsInBackground(mode, ZangiFilter.NON_ZANGI, null)
            }
            // SEND_CONTACTS turns on search mode, shows numbers in rows, disables and hides the
            // button, and runs an empty filter before loading all contacts.
            ContactListAction.SEND_CONTACTS -> {
                functionalButton?.isClickable = false
                functionalButton?.isEnabled = false
                isSearchActive = true
                contactsAdapter?.setShowNumbers(true)
                contactsAdapter?.getFilter()?.filter("")
                functionalButton?.visibility = View.GONE
                loadContactsInBackground(mode, ZangiFilter.ALL, null)
            }
            ContactListAction.RESTART_REGISTRATION -> {
                loadContactsInBackground(mode, ZangiFilter.ZANGI, null)
            }
            else -> {
            }
        }

        // The -1 guard keeps the first captured value if the view is created again.
        if (initialCount == -1) {
            initialCount = selectedCount
        }

        // Each click cancels the previous task without interrupting it, since cancel(false) lets a
        // running doInBackground finish, and starts a new one on the background executor.
        functionalButton?.setOnClickListener { clickedView ->

            if (inviteTask != null) {
                inviteTask?.let {
                    if (!it.isCancelled) {
                        it.cancel(false)
                    }
                }
            }
            // The Boolean result decides the outcome: true closes the screen, false hides the
            // progress layout and enables the button again.
            inviteTask = object : AsyncTask<Void, Boolean, Boolean>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                    progressLayout?.visibility = View.VISIBLE
                    functionalButton?.isEnabled = false
                }

                override fun doInBackground(vararg params: Void): Boolean {
                    // Nothing to apply without rows, so the screen stays open.
                    if (displayItems == null) {
                        return false
                    }
                    when (mode) {
                        // For each selected row, its own ContactNumber is formatted with zipCode;
                        // a row without one contributes every non-null full number of its contact.
                        ContactListAction.BLOCK_CONTACTS -> {
                            val phones = arrayListOf<String>()
                            for (i in 0 until displayItems!!.size) {
                                if (displayItems!![i].isSelected) {
                                    val contactNumber = displayItems!![i].getContactNumber()
                                    if (contactNumber != null) {
                                        val num = ZangiEngineUtils.formatNumber(displayItems!![i].getContactNumber().number, zipCode, false)
                                        if (num != null) {
                                            phones.add(num)
                                        }
                                    } else {
                                        displayItems!![i].getContact()?.let {
                                            for (number in displayItems!![i].contact.contactNumbers) {
                                                if (number.fullNumber != null) {
                                                    phones.add(number.fullNumber!!)
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // blocked numbers that are no longer selected get unblocked
                            var blockedList = mutableListOf<String>()
                            // Only blocked entries tied to a contact loaded on this screen are
                            // considered, matched by blockedExField against the rows' identifiers.
                            val shownIds = allItems.map { it.getContact()?.identifire }
                            engine.zangiBlockContactService.getBlockedNumbers().forEach {
                                if (shownIds.contains(it.blockedExField)) {
                                    blockedList.add(it.blockedNumber)
                                }
                            }
                            if (blockedList.size > phones.size) {
                                blockedList.removeAll(phones)
                            }
                            // Unblocking runs first, then the log call, then blocking of the
                            // selected numbers.
                            engine.zangiBlockContactService.unblockNumbers(blockedList, zipCode)
                            onBlockNumbers(phones)
                            engine.zangiBlockContactService.blockNumbers(phones, zipCode)
                        }
                        // Both favorite modes read selectedItems rather than displayItems, so
                        // selections hidden by a search are still saved.
                        ContactListAction.ADD_TO_FAVORITES ->{
                            addFavoriteContacts(selectedItems)
                        }
                        ContactListAction.ADD_TO_FAVORITES_ZANGI -> {
                            addFavoriteContacts(selectedItems)
                        }
                        // A selected contact with several numbers sends the number picked for it
                        // and is skipped without a pick; one with a single number sends it, using
                        // an empty string for a null number; one with no numbers sends nothing.
                        ContactListAction.INVITE -> {
                            val numbers = ArrayList<String>()
                            val birthdayNumbers = ArrayList<String>()
                            for (i in 0 until displayItems!!.size) {
                                if (displayItems!![i].isSelected) {
                                    val contact = displayItems!![i].contact
                                    if (contact.contactNumbers.size > 1) {
                                        val num = chosenNumbers[contact.identifire]
                                        if (num != null) {
                                            numbers.add(num)
                                        }
                                    } else if (contact.contactNumbers.size == 1) {
                                        val num = contact.getFirstContactNumber()!!.number ?: ""
                                        numbers.add(num)
                                    }
                                }
                            }
                            InvitationSender.sendInvites(
                                numbers, birthdayNumbers, false, this@MultiSelectContactsFragment, null
                            )
                        }
                        // Rows whose number fails to format are left out of both lists, so the
                        // string list and the parcelable list stay aligned.
                        ContactListAction.SEND_CONTACTS ->{
                            val list = arrayListOf<String>()
                            val contactList = arrayListOf<Parcelable>()
                            for (bean in displayItems!!) {
                                if (bean.isSelected) {
                                    val num = ZangiEngineUtils.formatNumber(
                                            bean.getContactNumber().number, ZangiEngineUtils.getZipCode(), false)
                                    if (num != null) {
                                        list.add(num)
                                        contactList.add(bean.getContactNumber())
                                    }
                                }
                            }
                            // Example: minInviteCount 3 with two formatted numbers shows the
                            // minimum-count message and returns false, leaving the screen open.
                            if (list.size >= minInviteCount) {
                                // UI work is posted to the clicked view so it runs on the main
                                // thread instead of the task's background thread.
                                clickedView.post {
                                    val messageIntent = Intent(activity, SendSmsActivity::class.java)
                                    var numberList = list.toString()
                                    // The list's string form "[+111, +222]" becomes "+111,+222"
                                    // for the comma-separated extra.
                                    numberList = numberList.replace("[", "").replace("]", "").replace(" ", "")
                                    messageIntent.putExtra("com.zalrebex.elloapp.NUMBERS_LIST_INVITE", numberList)
                                    messageIntent.putParcelableArrayListExtra("com.zalrebex.elloapp.NUMBERS_ARRAY_LIST_INVITE", contactList)
                                    messageIntent.putStringArrayListExtra("com.zalrebex.elloapp.PHONE_NUMBERS_ARRAY_LIST_INVITE", list)
                                    messageIntent.putExtra("com.zalrebex.elloapp.GIFT_COUNT_INVITE", giftCount)
                                    messageIntent.putExtra("com.zalrebex.elloapp.GIFT_MESSAGE_ID", giftMessageId)
                                    activity!!.startActivity(messageIntent)
                                }
                                return true
                            } else {
                                clickedView.post{
                                    val minInviteCountValue = String.format(Locale.getDefault(), getString(R.string.min_invitation_count), minInviteCount)
                                    DialogUtils.showMessage(context, minInviteCountValue, true)
                                }
                                return false
                            }
                        }
                        // For each selected row with a non-null number, a message carrying the
                        // contact's display name is sent to the current conversation, if one
                        // exists.
                        ContactListAction.RESTART_REGISTRATION -> {
                            for (i in 0 until displayItems!!.size) {
                                if (displayItems!![i].isSelected) {
                                    val commBeanJid = displayItems!![i].getContactNumber().number
                                    val contactDisplayName = displayItems!![i].getContactNumber().getFirstContact()?.getDisplayName()
                                    if (commBeanJid != null) {
                                        if (ZangiConversationManager.getCurrentConversation() != null) {
                                            engine.zangiMessagingService
                                                .sendMessage(ZangiConversationManager.getCurrentConversation()!!.conversationJid,
                                                    null, null, contactDisplayName, ZangiConversationManager.getCurrentConversation()!!.isGroup, null)
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                        }
                    }
                    return true
                }

                override fun onPostExecute(aBoolean: Boolean?) {
                    super.onPostExecute(aBoolean)
                    if (aBoolean == true) {
                        closeScreen()
                    } else {
                        progressLayout?.visibility = View.GONE
                        functionalButton?.isEnabled = true
                    }
                }
            }.executeOnExecutor(MainApplication.getBackgroundExecutor())
        }
        // A row click either opens the contact info screen in search mode or toggles the row and
        // keeps the strip, counters and button in step.
        contactsAdapter?.setClickListener(object : ContactListAdapter.ContactClickListener {
            @SuppressLint("SetTextI18n")
            override fun onContactClick(checkBox: CustomCheckBox, position: Int, contact: Contact) {
                // The clicked contact is stored as current and the toolbar and menu hidden before
                // the next screen is opened; onResume shows the toolbar again.
                if (isSearchActive) {
                    setHasOptionsMenu(false)
                    toolbar?.let { ViewUtils.hideToolbar(it) }
                    ContactsManagerHelper.setCurrentContact(contact)
                    openNextScreen()
                } else {
                    displayItems?.let {
                        // Position indexes displayItems, so it relies on the adapter showing that
                        // same list.
                        val item = it[position]
                        when (mode) {
                            ContactListAction.INVITE -> {
                                // For an unchecked contact with several numbers the picker
                                // performs the toggle, so the handler stops here.
                                if (!item.isSelected && item.getContact().contactNumbers.size > 1) {
                                    showNumberPicker(item, functionalButton!!, checkBox)
                                    return
                                }
                            }
                            else -> {

                            }
                        }

                        if (item.isSelected) {
                            showSelectedList()
                            selectedItems?.let { selectedItemsList ->
                                if (selectedItemsList.contains(item)) {
                                    selectedItemsList.remove(item)
                                    selectedItems?.let {
                                        if (it.size == 0) {
                                            horizontalRecyclerView.visibility = View.GONE
                                        } else {
                                            horizontalAdapter?.updateItems(selectedItems!!)
                                        }
                                    }
                                }
                            }
                            checkBox.isCheked = false
                            item.isSelected = false
                            --selectedCount
                            // With no stored favorites and an empty strip, the button stays only
                            // if rows were preselected at load, so their removal can still be
                            // applied.
                            if ((checkedContacts?.size ?:0) == 0) {
                                selectedItems?.let {
                                    if (it.size == 0) {
                                        functionalButton?.let {
                                            if (it.visibility == View.VISIBLE) {
                                                val selectedItemCount = selectedItems?.size ?: 0
                                                if (initialCount > selectedItemCount) {
                                                    functionalButton?.visibility = View.VISIBLE
                                                } else {
                                                    functionalButton?.visibility = View.GONE
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            selectedContactList?.remove(item.contact)
                        } else {
                            showSelectedList()
                            selectedItems?.add(item)
                            selectedItems?.let {
                                if (it.size == 0) {
                                    horizontalRecyclerView.visibility = View.GONE
                                } else {
                                    horizontalAdapter?.updateItems(it)
                                    // The newly appended chip is refreshed and scrolled into view
                                    // with a 2 pixel offset.
                                    horizontalAdapter?.notifyItemChanged(it.size - 1)
                                    getHorizontalLayoutManager()?.scrollToPositionWithOffset(it.size - 1, 2)
                                }
                            }
                            checkBox.isCheked = true
                            item.isSelected = true
                            selectedContactList?.add(item.contact)
                            ++selectedCount
                        }

                        when (mode) {
                            ContactListAction.BLOCK_CONTACTS -> {
                                if (selectedCount >= minInviteCount) {
                                }
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        })
        return rootView
    }

    /**
     * Replaces the tracked task, which the next click and onDestroy will cancel.
     */
    fun setInviteTask(task: AsyncTask<*,*,*>?) {
        inviteTask = task
    }

    /**
     * Shows the button and the strip whenever a row is toggled from the list.
     */
    fun showSelectedList() {
        functionalButton?.let {
            if (it.visibility == View.GONE) {
                it.visibility = View.VISIBLE
            }
        }
        horizontalRecyclerView.visibility = View.VISIBLE
    }

    /**
     * Inflates the search menu and styles its SearchView; the menu must contain a search item
     * backed by a SearchView, or the non-null assertion throws.
     */
    override fun onCreateOptionsMenu(menu: Menu?, menuInflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater?.inflate(R.menu.multyselect_list_menu, menu)
        val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu?.findItem(R.id.search)
        val searchView = (searchItem?.actionView as? SearchView)!!
        // Maximum width lets the search field take the full toolbar width.
        searchView.maxWidth = Integer.MAX_VALUE
        val editText = searchView.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete?
        var layout = searchView.findViewById<LinearLayout>(R.id.search_edit_frame)
        var layoutParams = layout?.layoutParams as LinearLayout.LayoutParams?
        layoutParams?.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin)
        editText?.layoutParams = layoutParams
        editText?.setPadding(0, editText.paddingTop, 0, editText.paddingBottom)
        editText?.setTextColor(resources.getColor(R.color.color_white))
        editText?.setHintTextColor(resources.getColor(R.color.search_view_text_color))
        editText?.setHint(R.string.search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(searchKey: String): Boolean {
                // Search mode filters through the adapter's Filter; the listed modes filter
                // through filterContacts instead.
                if (isSearchActive) {
                    contactsAdapter?.let {
                        it.filter?.let {
                            // The no-results text is shown exactly when the filter reports zero
                            // matches.
                            val listener = Filter.FilterListener { count ->
                                val noResultsVisibility = if (count == 0) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                                noResultsView?.let {
                                    it.visibility = noResultsVisibility
                                }
                            }
                            it.filter(searchKey, listener)
                        }
                    }
                } else {
                    when (mode) {
                        ContactListAction.BLOCK_CONTACTS,
                        ContactListAction.ADD_TO_FAVORITES,
                        ContactListAction.ADD_TO_FAVORITES_ZANGI,
                        ContactListAction.INVITE,
                        ContactListAction.SEND_CONTACTS,
                        ContactListAction.RESTART_REGISTRATION -> {
                            filterContacts(searchKey)
                        }
                        else -> {
                        }
                    }
                }
                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        // Search configuration is taken from the hosting activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
    }

    /**
     * Removing a chip from the strip unchecks the same item in the list, updating selectedCount
     * and selectedContactList and refreshing only that row.
     */
    override fun onItemSelected(position: Int) {
        val item = selectedItems?.get(position)
        selectedItems?.remove(item)
        item?.let {
            --selectedCount
            selectedContactList?.remove(it.contact)
        }
        selectedItems?.let {
            if (it.size == 0) {
                horizontalRecyclerView.visibility = View.GONE
            } else {
                horizontalAdapter?.updateItems(it)
            }
        }
        displayItems?.let {
            for (i in 0 until it.size) {
                val check = it[i]
                // Rows are matched against the removed item by equals, so the same instance shared
                // with displayItems is found.
                if (check == item) {
                    check.isSelected = false
                    contactsAdapter?.notifyItemChanged(i)
                }
            }
        }
        // True only when checkedContacts exists and is empty and the strip is empty; then a
        // visible button is hidden, and in every other case it is made visible.
        val nothingSelected = checkedContacts?.size == 0
                && (selectedItems?.size == 0)
        if (nothingSelected) {
            if (functionalButton?.visibility == View.VISIBLE) {
                functionalButton?.visibility = View.GONE
                return
            }
        }
        functionalButton?.visibility = View.VISIBLE
    }

    /**
     * Replaces the main layout with the contact info screen on the back stack;
     * executePendingTransactions applies the transaction at once instead of waiting for the next
     * frame.
     */
    private fun openNextScreen() {
        val sendContactInfoFragment = SendContactInfoFragment()
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.setCustomAnimations(R.anim.slide_left_open, 0)
        fragmentTransaction?.replace(R.id.main_layout_general, sendContactInfoFragment)
        fragmentTransaction?.addToBackStack(sendContactInfoFragment.getScreenTag())
        fragmentTransaction?.commitAllowingStateLoss()
        activity?.supportFragmentManager?.executePendingTransactions()
    }

    /**
     * Cancelling without interrupting lets a running doInBackground finish; its onPostExecute is
     * then skipped.
     */
    private fun cancelLoadTask() {
        loadTask?.let {
            if (!it.isCancelled) {
                loadTask?.cancel(false)
            }
        }
    }

    /**
     * The flag is set before cancelling so a task callback that still runs returns early.
     */
    override fun onDestroy() {
        isDestroyed = true
        cancelLoadTask()
        inviteTask?.cancel(false)
        super.onDestroy()
    }

    /**
     * Shows the toolbar again after returning from the contact info screen, which hid it.
     */
    override fun onResume() {
        toolbar?.let { ViewUtils.showToolbar(it) }
        super.onResume()
    }

    /** Between unblocking and blocking: the numbers about to be blocked are logged. */
    private fun onBlockNumbers(numbers: List<String>) {
        Logger.info(TAG, "blocking ${numbers.size} numbers")
    }
}
