/*
 * Shows the phone's contacts that are not flagged isZangi, lets the user pick several of them and
 * texts each picked number an invitation carrying the deep link. LoadContactsAsync reads the
 * contacts off the main thread and, once back, fills both allItems and visibleItems with the same
 * ContactSelection objects, so a selection flag set through one list shows in the other. Row taps,
 * the number dialog and chip removals keep selectedItems, selectedContacts, selectedCount and
 * numbersMap in step and drive the horizontal strip and the action button. The button starts
 * ActionButtonClickAsync, which gathers numbers from allItems, sends the texts and then asks
 * LoginActivity to finish with a result.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.telephony.SmsManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.MultiSelectHorizontalAdapter
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.ContactHelper
import com.zalrebex.zangi.items.ContactSelection
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference

class InviteContactsFragment : BaseScreenFragment(), MultiSelectHorizontalAdapter.PositionListener {

    private lateinit var rootView: InviteContactsFragmentView
    /**
     * Taken from the "deepLink" argument; while it is null no invitation text is sent, yet the
     * send step still finishes with a result.
     */
    private var deeplink: String? = null
    private var contactsAdapter: ContactSelectAdapter? = null
    // Contacts currently shown; allItems keeps the unfiltered list
    private var visibleItems: MutableList<ContactSelection>? = null
    private var selectedAdapter: MultiSelectHorizontalAdapter? = null
    private var horizontalLayoutManager: LinearLayoutManager? = null
    /**
     * The last send task started from the action button; a new tap cancels it before starting
     * another.
     */
    var currentTask: AsyncTask<*, *, *>? = null
    private val allItems: MutableList<ContactSelection> = ArrayList()
    /**
     * Backs the horizontal strip adapter and holds the same ContactSelection objects that are
     * flagged isSelected.
     */
    private var selectedItems: MutableList<ContactSelection> = ArrayList()
    /**
     * Contacts of the selected items, added and removed alongside selectedItems; LoadContactsAsync
     * reads it to restore check marks.
     */
    var selectedContacts: MutableList<Contact>? = null
        private set
    /**
     * Maps a contact's identifire to the number chosen in the dialog; only contacts with more than
     * one number get an entry, and a later pick overwrites it.
     */
    private var numbersMap : MutableMap<String, String> = HashMap<String, String>()
    private var viewCache: HashMap<Any, Any>? = null
    /**
     * Counts selections from taps, the dialog and chip removals; the dialog enables the action
     * button only while it is above zero.
     */
    private var selectedCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The argument is read before super.onCreate, so deeplink is already set when the base
        // class's setup runs.
        if (arguments != null) {
            deeplink = arguments!!.getString("deepLink")
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        getToolbar().title = getString(R.string.select_contact)
        setSearchEnabled(true)
        // setupViews must run before loadContacts because it creates contactsAdapter, which the
        // load task fills when it finishes.
        rootView = InviteContactsFragmentView(context!!)
        getContentLayout().addView(rootView)
        setupViews()
        loadContacts()
        return getContentLayout()
    }

    /** Sends the invitation text to the number by SMS; a long text goes in several parts. */
    private fun sendInvitationSms(number: String, text: String) {
        val smsManager = SmsManager.getDefault()
        smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(text), null, null)
    }

    /**
     * The host activity is cast to LoginActivity, so this screen expects to live there; once
     * detached it does nothing.
     */
    private fun finishWithResult() {
        if (activity != null) {
            (activity as LoginActivity).showScreen(LoginActivity.ScreenEnum.FINISH_ACTIVITY_WITH_RESULT)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        // Each new view starts with empty selection lists; the horizontal adapter below is built
        // on this very selectedItems instance.
        selectedContacts = ArrayList()
        selectedItems = ArrayList()
        contactsAdapter = ContactSelectAdapter(activity)
        rootView.verticalRecyclerView.adapter = contactsAdapter
        // Returning false lets the recycler view still handle the touch and scroll; the listener
        // only hides the keyboard.
        rootView.verticalRecyclerView.setOnTouchListener { v, event -> hideKeyboard2(v); false }
        if (context != null) {
            selectedAdapter = MultiSelectHorizontalAdapter(context!!, selectedItems)
            // The adapter holds the fragment only weakly and calls onItemSelected when a chip in
            // the strip is removed.
            selectedAdapter?.setListener(WeakReference(this))
        }
        rootView.horizontalRecyclerView.adapter = selectedAdapter
        // Kept to scroll the strip to the newest chip after a selection.
        horizontalLayoutManager = rootView.horizontalRecyclerView.layoutManager as LinearLayoutManager?
        contactsAdapter?.setOnItemClickListener(object : ContactSelectAdapter.OnItemClickListener {
            @SuppressLint("SetTextI18n", "RestrictedApi")
            override fun onItemClick(checkBox: CustomCheckBox, position: Int, shortContactDetail: Contact) {
                // position indexes the filtered visibleItems, not allItems. This returns quietly while
                // contacts are still loading and the list is null.
                val contactItem = visibleItems?.get(position) ?: return
                // A contact with two or more numbers opens the number dialog only when it is being
                // selected; an already checked one is unchecked through the branch below with no
                // dialog. For example, an unchecked contact with numbers A and B opens the dialog,
                // while the same contact already checked is simply unchecked.
                if (contactItem.contact?.contactNumbers?.size ?: 0 > 1 && !contactItem.isSelected) {
                    showNumberDialog(contactItem, rootView.floatingActionButton, checkBox)
                } else {
                    if(contactItem.isSelected){
                         showSelectionViews()
                         if (selectedItems.contains(contactItem)) {
                            selectedItems.remove(contactItem)
                            if (selectedItems.size == 0) {
                                rootView.horizontalRecyclerView.visibility = View.GONE
                                rootView.floatingActionButton.visibility = View.GONE
                            } else {
                                selectedAdapter?.updateItems(selectedItems)
                            }
                        }
                        // The row, the item flag, the counter and selectedContacts are undone
                        // together, so the send step, which reads isSelected, skips this contact.
                        checkBox.isCheked = false
                        contactItem.isSelected = false
                        selectedCount--
                        contactItem.contact?.let { selectedContacts?.remove(it) }
                    }
                    else{
                        showSelectionViews()
                        selectedItems.add(contactItem)
                        if (selectedItems.size == 0) {
                            rootView.horizontalRecyclerView.visibility = View.GONE
                            rootView.floatingActionButton.visibility = View.GONE
                        } else {
                            selectedAdapter?.updateItems(selectedItems)
                            // The new item is appended at the end, so the last index is refreshed
                            // and scrolled into view with a two-pixel offset; with three picks
                            // that is index 2.
                            selectedAdapter?.notifyItemChanged(selectedItems.size - 1)
                            horizontalLayoutManager?.scrollToPositionWithOffset(selectedItems.size - 1, 2)
                        }
                        checkBox.isCheked = true
                        contactItem.isSelected = true
                        selectedContacts?.add(contactItem.contact)
                        selectedCount++
                    }
                    // A full refresh redraws all rows so their check marks follow the isSelected
                    // flags just changed.
                    contactsAdapter!!.notifyDataSetChanged()
                }
            }

        })
        rootView.floatingActionButton.setOnClickListener {
            // cancel(false) does not interrupt a running doInBackground; it makes AsyncTask skip
            // onPostExecute for that task, so only the new task reports its result.
            if (currentTask != null && !currentTask!!.isCancelled) {
                currentTask!!.cancel(false)
            }
            currentTask = ActionButtonClickAsync(this)
            (currentTask as ActionButtonClickAsync).executeOnExecutor(MainApplication.getExecutor())
        }
    }

    @SuppressLint("SetTextI18n", "RestrictedApi")
    private fun showNumberDialog(contactSelection: ContactSelection, fab: FloatingActionButton, checkBox: CustomCheckBox) {
        val builder = AlertDialogHelper.createAlertBuilder(context)
        builder.setTitle(R.string.choose_number)
        val adapter = AledtDialogAdapter(context, contactSelection.contact, AledtDialogAdapter.ListType.ALL)
        adapter.setInvite(true)
        builder.setAdapter(adapter, DialogInterface.OnClickListener { dialog, which ->
            val contact: Contact? = contactSelection.contact
            // The tapped position is used as an index into contactNumbers; a missing contact or a
            // number with no value leaves the selection unchanged.
            if (contact == null || contact.contactNumbers.get(which).number == null) {
                return@OnClickListener
            }
            // Remember the number picked for contacts with several numbers
            numbersMap[contact.identifire] = contact.contactNumbers.get(which).number ?: ""
            // The same toggle as a row tap, except that the strip and button are shown inline and
            // the button's enabled state is then recomputed from selectedCount.
            if (contactSelection.isSelected) {
                if (selectedItems.contains(contactSelection)) {
                    selectedItems.remove(contactSelection)
                    if (selectedItems.size == 0) {
                        rootView.horizontalRecyclerView.visibility = View.GONE
                        fab.visibility = View.GONE
                    } else {
                        selectedAdapter?.updateItems(selectedItems)
                    }
                }
                checkBox.isCheked = false
                contactSelection.isSelected = false
                selectedCount--
                contactSelection.contact?.let { selectedContacts?.remove(it) }
            } else {
                if (fab.visibility == View.GONE) {
                    fab.visibility = View.VISIBLE
                }
                rootView.horizontalRecyclerView.visibility = View.VISIBLE
                selectedItems.add(contactSelection)
                selectedAdapter?.updateItems(selectedItems)
                checkBox.isCheked = true
                contactSelection.isSelected = true
                selectedContacts?.add(contactSelection.contact)
                selectedCount++
            }
            // Enabling follows selectedCount, while visibility follows selectedItems.
            if (selectedCount > 0) {
                fab.isClickable = true
                fab.isEnabled = true
            } else {
                fab.isClickable = false
                fab.isEnabled = false
            }
            contactsAdapter!!.notifyDataSetChanged()
        })
        val dialog = builder.create()
        dialog.show()
        dialog.window!!.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun loadContacts() {
        // Runs on the application's shared executor; the task holds the fragment only through a
        // weak reference.
        LoadContactsAsync(this).executeOnExecutor(MainApplication.getExecutor())
    }

    /**
     * Rebuilds visibleItems from allItems, keeping a contact when the text appears, ignoring case,
     * in any of its numbers' fullNumber, number or e164Number or in its name. For example, "an"
     * keeps a contact named "Ann" and "555" keeps one whose number holds those digits. Contacts
     * without numbers are never kept, because the name test sits inside the number loop. An empty
     * or null text restores the full list, copying only when the sizes differ.
     */
    private fun filterContacts(text: String?) {
        val filteredData: MutableList<ContactSelection> = ArrayList()
        if (!text.isNullOrEmpty()) {
            // Before loading finishes visibleItems is null and the search text has no effect.
            if (visibleItems != null) {
                for (item in allItems) {
                    val contact = item.contact
                    // The name used is name if set, else displayName, else firstName and lastName
                    // joined with no space.
                    val name: String = if (contact?.name != null && contact.name!!.isNotEmpty()) contact.name!! else if (contact?.displayName != null && contact.displayName.isNotEmpty()) contact.displayName else contact?.firstName + contact?.lastName
                    val numbers: List<ContactNumber>? = contact?.contactNumbers
                    if (numbers != null && numbers.isNotEmpty()) {
                        for (num2 in numbers) {
                            if (num2.fullNumber != null && num2.fullNumber!!.contains(text.toString(), true)
                             || num2.number != null && num2.number!!.contains(text.toString(), true)
                             || num2.e164Number != null && num2.e164Number!!.contains(text.toString(), true)
                             || (name.isNotEmpty() && name.length >= text.toString().length && name.contains(text.toString(), true))) {
                                filteredData.add(item)
                                // One match is enough; break keeps a contact from being added once
                                // per number.
                                break
                            }
                        }
                    }
                }
                // The list is refilled in place, so the object held in visibleItems stays the
                // same.
                visibleItems!!.clear()
                visibleItems!!.addAll(filteredData)
            }
        } else if (visibleItems != null && visibleItems!!.size != allItems.size) {
            visibleItems!!.clear()
            visibleItems!!.addAll(allItems)
        }
        visibleItems?.let { contactsAdapter?.updateItems(it) }
    }

    @SuppressLint("RestrictedApi")
    private fun showSelectionViews() {
        if (rootView.floatingActionButton.visibility == View.GONE) {
            rootView.floatingActionButton.visibility = View.VISIBLE
        }
        rootView.horizontalRecyclerView.visibility = View.VISIBLE
    }

    /**
     * Called by the strip adapter when a chip is removed; position indexes selectedItems. It
     * unselects the item, then searches visibleItems by equality to redraw its row, so a contact
     * hidden by the current filter has its flag cleared but no row redrawn.
     */
    @SuppressLint("RestrictedApi")
    override fun onItemSelected(position: Int) {
        val selectedCont = selectedItems.get(position)
        selectedItems.remove(selectedCont)
        selectedCont.isSelected = false
        selectedCount--
        selectedCont.contact?.let { selectedContacts?.remove(it) }
        if (selectedItems.size == 0) {
            rootView.horizontalRecyclerView.visibility = View.GONE
        } else {
            selectedAdapter?.updateItems(selectedItems)
        }
        if (visibleItems != null) {
            for (cont in 0 until visibleItems!!.size) {
                val contact = visibleItems!![cont]
                // This matches by equality against the visible list only, to refresh the row that
                // shows it.
                if (contact == selectedCont) {
                    contact.isSelected = false
                    contactsAdapter?.notifyItemChanged(cont)
                }
            }
        }
        // The button is hidden only when nothing is left and it is currently showing; in every
        // other case it is made visible.
        if (selectedItems.isEmpty() && rootView.floatingActionButton.visibility == View.VISIBLE) {
            rootView.floatingActionButton.visibility = View.GONE
        } else {
            rootView.floatingActionButton.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the selectable list in the background and, back on the main thread, hands it to the
     * fragment.
     */
    class LoadContactsAsync() : AsyncTask<Void?, Void?, List<ContactSelection>?>() {
        private var fragmentRef: WeakReference<InviteContactsFragment>? = null

        constructor(parent: InviteContactsFragment) : this() {
            fragmentRef = WeakReference(parent)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef?.get()
            fragment?.rootView?.progress?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg voids: Void?): List<ContactSelection>? {
            val list = ContactHelper.getPhoneDisplayContacts(fragmentRef?.get()?.context, false)
            var items: MutableList<ContactSelection>? = null
            if (list != null) {
                // This fills a fresh local list. It runs off the main thread and reaches the
                // fragment only through the weak reference, so every access yields null once the
                // fragment is gone.
                items = ArrayList<ContactSelection>()
                for (cn in list) {
                    val contactSelection = ContactSelection()
                    contactSelection.contact = cn
                    // Contacts flagged isZangi are left out, so only the others can be invited.
                    if (!contactSelection.contact!!.isZangi) {
                        items.add(contactSelection)
                        // Restore the check marks of contacts that were already selected
                        if (fragmentRef?.get()?.selectedContacts != null && fragmentRef?.get()?.selectedContacts!!.isNotEmpty()) {
                            // Each match by identifire sets the flag on the item in items; the
                            // inner loop rescans every item added so far.
                            for (i in 0 until fragmentRef?.get()?.selectedContacts!!.size) {
                                val selectedCont = fragmentRef?.get()?.selectedContacts!![i]
                                for (j in 0 until items.size) {
                                    val cont = items[j]
                                    if (selectedCont.identifire == cont.contact?.identifire) {
                                       cont.isSelected = true
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return items
        }

        override fun onPostExecute(contacts: List<ContactSelection>?) {
            super.onPostExecute(contacts)
            val fragment = fragmentRef?.get()
            fragment?.rootView?.progress?.visibility = View.GONE
            // The lists and adapter are updated only while the fragment is still attached to an
            // activity.
            if(fragment?.activity != null && contacts != null) {
                // One copy becomes visibleItems while allItems gets the same objects appended, so
                // a flag set through either list is seen by both.
                val items = contacts.toMutableList()
                fragment.visibleItems = items
                fragment.allItems.addAll(items)
                fragment.contactsAdapter?.updateItems(items)
            }
        }
    }

    /**
     * Collects the numbers of every selected contact, texts each one the invitation, then closes
     * the flow.
     */
    class ActionButtonClickAsync() : AsyncTask<Void?, Boolean?, Boolean?>() {
        private var fragmentRef: WeakReference<InviteContactsFragment>? = null

        constructor(parent: InviteContactsFragment) : this() {
            fragmentRef = WeakReference(parent)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef?.get()
            fragment?.rootView?.progress?.visibility = View.VISIBLE
            // The button stays disabled unless the task returns false; on success the screen is
            // finished instead.
            fragment?.rootView?.floatingActionButton?.isEnabled = false
        }

        override fun doInBackground(vararg voids: Void?): Boolean {
            // A null visibleItems means contacts have not loaded yet; false makes onPostExecute
            // restore the progress bar and button.
            if (fragmentRef?.get()?.visibleItems == null) return false
            // Reading allItems rather than visibleItems means selections hidden by the current
            // search are still sent. For example, three selected contacts, one of them with two
            // numbers and a dialog pick, give three numbers in nums.
            val list = (fragmentRef?.get()?.allItems ?: return false)
            val nums = ArrayList<String>()
            for (i in 0 until list.size) {
                if (list[i].isSelected) {
                    val contact = list[i].contact
                    if ((contact?.contactNumbers?.size ?: 0) > 1) {
                        // Contacts with several numbers use the number picked in the dialog
                        val anotherNum = contact?.let { fragmentRef?.get()?.numbersMap?.get(it.identifire) }
                        // With no dialog pick stored for this contact, it adds no number.
                        if (anotherNum != null) {
                            nums.add(anotherNum)
                        }
                    } else if (contact?.contactNumbers?.size == 1) {
                        // A single-number contact adds its only number to nums.
                        contact.firstContactNumber!!.number?.let { nums.add(it) }
                    }
                }
            }
            // Without a deep link nothing is sent, yet true is still returned and the screen
            // finishes.
            if (fragmentRef?.get()?.deeplink != null) {
                // The deep link fills the format slot of the invitation string, read through the
                // application context rather than the fragment.
                val msg = String.format(MainApplication.getMainContext().getString(R.string.invitation_email_text_from_deep_link), fragmentRef?.get()?.deeplink!!)
                for (num in nums) {
                    fragmentRef?.get()?.sendInvitationSms(num, msg)
                }
            }
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // Only a true result finishes; false or null hides the progress bar and re-enables the
            // button.
            if (result == true) {
                fragmentRef?.get()?.finishWithResult()
            } else {
                fragmentRef?.get()?.rootView?.progress?.visibility = View.GONE
                fragmentRef?.get()?.rootView?.floatingActionButton?.isEnabled = true
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's home button acts as back.
                activity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSearchTextChanged(text: String?) {
        // Every change of the search text refilters the list at once.
        filterContacts(text)
    }

    override fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is cleared after the base class has torn down the view.
        clearFindViewByIdCache()
    }
}
