/*
 * Shows recent calls in a RecyclerView list with a search filter, binding one-to-one calls and
 * group calls with different row layouts. updateGroups stores the full list, then re-runs the last
 * search; the filter builds its matches from unfilteredGroups, and publishResults swaps them into
 * recentGroups, which is the list that binding, counting and removal use. bindRecentItem picks the
 * row style from the call status and passes group calls to bindGroupCallRow. Row and button clicks
 * go through a 500 ms debounce in handleClick before reaching the listener. The lock object guards
 * recentGroups across the UI thread and the filter's worker thread.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.recent.CallStatus
import com.zalrebex.zangi.core.model.recent.GroupedRecentCall
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.recent.RecentItemView
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import org.jsoup.internal.StringUtil
import java.util.ArrayList
import java.util.Locale

class RecentGroupAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecentGroupAdapter.RecentViewHolder>(), Filterable {

    /**
     * Holds the query of the previous filter run and stays null until the first run. Number, email
     * and profile matching in the filter are skipped while it is null.
     */
    private var lastQuery: String? = null
    /**
     * Holds the rows currently shown. Positions given to the listener, getGroupAt and the remove
     * methods all index into this list, not the full one.
     */
    private var recentGroups = ArrayList<GroupedRecentCall>()
    private val lock = Any()
    /**
     * Holds the full list from the last updateGroups call, and the filter always searches this
     * list. Removals never touch it.
     */
    private var unfilteredGroups: List<GroupedRecentCall> = emptyList<GroupedRecentCall>()

    var listener: RecentGroupListener? = null

    /**
     * The three row colours are read once from resources when the adapter is built.
     */
    private var callOutColor: Int = 0
    private var incomingOutgoingColor: Int = 0
    private var missedColor: Int = 0

    init {
        loadColors()
    }

    private fun loadColors() {
        missedColor = ContextCompat.getColor(context, R.color.screen_recent_missed_text_color)
        incomingOutgoingColor = ContextCompat.getColor(context, R.color.screen_recent_outgoing_incoming_color)
        callOutColor = ContextCompat.getColor(context, R.color.zangi_out_text_color_in_recent_list)
    }

    /**
     * Some callbacks pass a position read when the click happens, and others pass the item
     * captured when the row was bound.
     */
    interface RecentGroupListener {
        fun onCallClick(item: GroupedRecentCall)
        fun onGroupCallClick(position: Int)
        fun onContactInfoClick(position: Int)
        fun onItemLongClick(position: Int)
        fun onGroupClick(item: GroupedRecentCall)
        fun onJoinClick(item: GroupedRecentCall)
        fun onGroupsChanged(groups: List<GroupedRecentCall>, updatesFromServer: Boolean)
    }

    /**
     * Fills a group-call row. For group rows the count is always shown, so a count of 1 appears as
     * " (1)".
     */
    @SuppressLint("SetTextI18n")
    private fun bindGroupCallRow(holder: RecentViewHolder, item: GroupedRecentCall, position: Int) {
        when (item.callStatus) {
            CallStatus.GROUP_INCOMING -> {
                holder.callCountView.text = String.format(Locale.getDefault(), " (%d)", item.callCount)
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming, 0, 0, 0)
                holder.callCountView.setTextColor(incomingOutgoingColor)
            }
            CallStatus.GROUP_OUTGOING -> {
                holder.callCountView.text = String.format(Locale.getDefault(), " (%d)", item.callCount)
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing, 0, 0, 0)
                holder.callCountView.setTextColor(incomingOutgoingColor)
            }
            else-> {
                holder.callCountView.text = String.format(Locale.getDefault(), " (%d)", item.callCount)
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_missing, 0, 0, 0)
                holder.callCountView.setTextColor(missedColor)
            }
        }
        // If the user has already joined this conference, the row shows the call button and not
        // the join button. Otherwise the join button appears whenever the item reports that
        // joining is possible.
        val activeSession = CallSession.findActiveSession()
        if (activeSession != null && activeSession.callId == item.callId && activeSession.isConferenceJoined) {
            holder.callButton.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE
        }
        else if (item.isJoinAvailable) {
            holder.callButton.visibility = View.GONE
            holder.joinLayout.visibility = View.VISIBLE
        } else {
            holder.callButton.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE
        }

        // A group with no group object gets the literal label "Group" and a default avatar
        // background instead of a loaded image.
        val group = item.group
        if (group != null) {
            holder.numberView.text = group.filedName
            holder.avatar.loadAvatar(group.filedUid, true)
        } else {
            holder.numberView.text = "Group"
            holder.avatar.setBackgroundResource(R.drawable.default_contact_avatar)
        }

        // On RTL layouts the small group icon goes at the right, so it stays at the start of the
        // text.
        if (RtlUtils.isRtl) {
            holder.numberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group_icon_small, 0)
        } else {
            holder.numberView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group_icon_small, 0, 0, 0)
        }
        holder.numberView.compoundDrawablePadding = dipToPxInt(2)
        holder.itemView.setOnLongClickListener {
            // The long click and the call button both read the position at click time.
            listener?.onItemLongClick(holder.adapterPosition)
            true
        }
        // The row click and the join button pass the item captured at bind time, not a position.
        holder.itemView.setOnClickListener {
            listener?.onGroupClick(item)
        }
        holder.callButton.setOnClickListener {
            listener?.onGroupCallClick(holder.adapterPosition)
        }
        holder.joinLayout.setOnClickListener {
            listener?.onJoinClick(item)
        }
    }

    /**
     * Binds one row while holding the lock. Because holders are recycled, each call first resets
     * the call button, join layout and name icon that a previous group row may have changed.
     */
    @SuppressLint("SetTextI18n")
    private fun bindRecentItem(holder: RecentViewHolder, position: Int) {
        synchronized(lock) {
            val currentPosition = holder.adapterPosition
            val item = recentGroups[position]
          
            UiUtils.setTextDirectionRtl(holder.numberView)
            holder.dateView.text = item.dateTime

            holder.callButton.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE

            holder.numberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            // Sets only the colour and icon here; the count text is set below for every non-group
            // status.
            when (item.callStatus) {
                CallStatus.MISSED -> {
                    holder.callCountView.setTextColor(missedColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_missing, 0, 0, 0)
                }

                CallStatus.OUTGOING -> {
                    holder.callCountView.setTextColor(incomingOutgoingColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing, 0, 0, 0)
                }

                CallStatus.INCOMING -> {
                    val incoming = context.resources.getString(R.string.status_incoming)
                    holder.callCountView.setTextColor(incomingOutgoingColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming, 0, 0, 0)
                }

                CallStatus.CALL_OUT -> {
                    holder.callCountView.setTextColor(callOutColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_out_call_info, 0, 0, 0)
                }

                // Group statuses are delegated to bindGroupCallRow. The return leaves the
                // synchronized block and releases the lock.
                CallStatus.GROUP_INCOMING, CallStatus.GROUP_OUTGOING, CallStatus.MISSED_GROUP_CALL -> {
                    bindGroupCallRow(holder, item, position)
                    return
                }

                else -> {}
            }

            // The count is shown only for repeated calls: a count of 3 gives " (3)", and a count
            // of 1 gives empty text.
            if (item.callCount > 1) {
                holder.callCountView.text = String.format(Locale.getDefault(), " (%d)", item.callCount)
            } else {
                holder.callCountView.text = ""
            }

            val numberFormatter = item.displayNumber
            // Holds the number without plus signs, so "+123" becomes "123". Contact and profile
            // lookups use this form.
            val callNumber = numberFormatter?.replace("+", "")

            var name: String? = null
            var uriSuffix: String? = null
            var contact: Contact? = null

            // A non-empty number is used first for the contact lookup. Email is used only when
            // there is no number and email support is on. Otherwise there is no contact.
            contact = if (numberFormatter != null && item.displayNumber != "") {
                ContactUtils.findContact(callNumber, null)
            } else if (item.displayEmail != null && item.displayEmail != "" && AppConstants.isEmailEnabled) {
                ContactUtils.findContact(null, item.displayEmail)
            } else {
                null
            }
            if (contact != null) {
                name = contact.getDisplayName()
                // The avatar key is the contact's own suffix when it is non-empty. Otherwise it
                // falls back to the bare number.
                uriSuffix = if (contact.ppUriSuffix != null && contact.ppUriSuffix?.isEmpty() != true) {
                    contact.ppUriSuffix
                } else {
                    callNumber
                }
            } else {
                val simpleNumber = callNumber ?: ""
                uriSuffix = simpleNumber
                // Profiles are cached by displayNumber. On a miss, the profile is looked up by the
                // number without "+" and stored under the original number for the next bind. A row
                // without a number has no profile, and its name falls back to the email.
                val profile = if (callNumber == null) null else ZangiEngine.getInstance().profileManager.getProfile(item.displayNumber) ?: run {
                    val prf = ZangiEngine.getInstance().profileManager.findProfile(simpleNumber)
                    ZangiEngine.getInstance().profileManager.putProfile(item.displayNumber, prf)
                    prf
                }

                // The name comes from the profile if one was found, or else from the number, or
                // from the email when there is no number.
                name = ProfileService.profileDisplayName(profile, item.displayNumber ?: item.displayEmail)

                // When the resulting name is only digits once "+" is removed, for example "+123"
                // giving "123", and the profile has no display name, the email is shown instead,
                // provided email support is on.
                if (item.displayEmail != null && item.displayEmail != "") {
                    val strName = name!!.replace("+", "")
                    if (StringUtil.isNumeric(strName) && TextUtils.isEmpty(profile?.displayName)
                        && AppConstants.isEmailEnabled) {
                        name = item.displayEmail
                    }
                }
            }
            // If there is no contact and no avatar key, the avatar view is left as it was.
            if (contact != null) {
                holder.avatar.loadAvatar(contact.identifire)
            } else if (uriSuffix != null && uriSuffix.isEmpty() == false) {
                holder.avatar.loadAvatar(uriSuffix)
            }
            name = UiHelper.normalizePhoneNumber(name)
            holder.numberView.text = name
            holder.itemView.setOnLongClickListener {
                listener?.onItemLongClick(holder.adapterPosition)
                true
            }
            // The row click and the call button share handleClick, which tells them apart by view
            // id. Both read adapterPosition when clicked, not the bind-time position.
            holder.itemView.setOnClickListener {
                handleClick(it, holder.adapterPosition)
            }

            holder.callButton.setOnClickListener {
                handleClick(it, holder.adapterPosition)
            }
        }
    }

    // Ignores clicks that come within 500 ms of the previous one.
    private fun handleClick(view: View, position: Int) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return
        }
        // The position can be out of range after a search or a removal. Out-of-range clicks are
        // dropped and do not reset the debounce time.
        if (position >= 0 && position < recentGroups.size) {
            lastClickTime = SystemClock.elapsedRealtime()
            val item = recentGroups[position]
            // For the call button, the call starts at once when requestPermissions returns true.
            // Otherwise the callback starts it only if permission is granted.
            if (view.id == R.id.recent_call_button) {
                if (PermissionHelper.requestPermissions(
                        context,
                        1001,
                        true,
                        object : PermissionHelper.PermissionCallback {
                            override fun onResult(results: ArrayList<Pair<String, Boolean>>?, isGranted: Boolean) {
                                if (isGranted) {
                                    listener?.onCallClick(item)
                                }
                            }
                        })) {
                    listener?.onCallClick(item)
                }
            } else {
                // Any other view opens contact info, using the position checked above.
                listener?.onContactInfoClick(position)
            }
        }
    }

    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        bindRecentItem(holder, position)
    }

    /**
     * Every holder wraps a new RecentItemView; viewType is not used, so group rows and single-call
     * rows share one layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        val context = parent.context
        val view = RecentItemView(context)
        return RecentViewHolder(view)
    }

    override fun getItemCount(): Int {
        synchronized(lock) {
            return recentGroups.size
        }
    }

    /**
     * Each call builds a new filter object, but all of them share the adapter's lastQuery and
     * lists.
     */
    override fun getFilter(): Filter {
        return RecentGroupFilter()
    }

    /**
     * Returns null for any position outside the shown list, including negatives.
     */
    fun getGroupAt(position: Int): GroupedRecentCall? {
        synchronized(lock) {
            return if (position >= recentGroups.size || position < 0) null else recentGroups[position]
        }
    }

    /**
     * Returns every shown index whose number equals displayNumber, in ascending order. Non-group
     * rows are compared in the form produced by parsePhoneNumberWithoutPlus with the identity zip
     * code, while group rows are compared by their raw displayNumber. Rows whose number is empty
     * never match.
     */
    fun findPositionsByNumber(displayNumber: String): List<Int> {
        synchronized(lock) {
            val positions = mutableListOf<Int>()
            val size = recentGroups.size
            for (i in 0 until size) {
                val item = recentGroups.get(i)

                var phone: String? = null
                if (item.group == null) {

                    phone = AppUtils.parsePhoneNumberWithoutPlus(item.displayNumber,
                        AppUtils.getIdentityZipCode(), true
                    )
                } else {
                    phone = item.displayNumber
                }

                if (!TextUtils.isEmpty(phone)) {
                    if (phone == displayNumber) positions.add(i)
                }
            }

            return positions
        }
    }

    /**
     * Finds the row with indexOf, which compares by equals, and redraws only that row.
     */
    fun refreshGroup(zangiRecentGroup: GroupedRecentCall) {
        synchronized(lock) {
            val indexOf = recentGroups.indexOf(zangiRecentGroup)
            notifyItemChanged(indexOf)
        }
    }

    /**
     * Stores a copy as the shown list and the original list as the unfiltered source. Then it
     * re-applies the last query, so the shown list matches the search again once the asynchronous
     * filter publishes its results.
     */
    @Synchronized
    fun updateGroups(zangiRecentGroups: List<GroupedRecentCall>) {
        synchronized(lock) {
            recentGroups = ArrayList(zangiRecentGroups)
            unfilteredGroups = zangiRecentGroups
        }
        filter.filter(lastQuery ?: "")
        listener?.onGroupsChanged(zangiRecentGroups, true)
    }

    /**
     * Removes the row only from the shown list. It stays in unfilteredGroups, so a later filter
     * run can bring it back unless updateGroups supplies a list without it.
     */
    fun removeGroupAt(position: Int) {
        synchronized(lock) {
            if (position < recentGroups.size) {
                recentGroups.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    fun removeGroup(group: GroupedRecentCall) {
        synchronized(lock) {
            val position = recentGroups.indexOf(group)
            // removeGroupAt takes the same lock again, which the JVM allows for a thread that
            // already holds the lock.
            if (position >= 0) removeGroupAt(position)
        }
    }

    /** Removes every shown row of the call; rows not shown stay in the unfiltered list. */
    fun removeGroupByCallId(callId: String) {
        synchronized(lock) {
            // Walking backwards keeps the indices still to be checked valid after each removal.
            for (position in recentGroups.indices.reversed()) {
                if (recentGroups[position].callId == callId) removeGroupAt(position)
            }
        }
    }

    /**
     * Takes the list by reference and does not notify the RecyclerView; publishResults does the
     * notifying. A null list becomes an empty one.
     */
    fun setRecentGroups(groups: ArrayList<GroupedRecentCall>?) {
        synchronized(lock) {
            if (groups != null) {
                recentGroups = groups
            } else {
                recentGroups = ArrayList()
            }
        }
    }

    /**
     * When several rows share the call id, the last one found is refreshed. refreshGroup takes the
     * lock itself, outside this block.
     */
    fun refreshGroupByCallId(callId: String) {
        var foundItem: GroupedRecentCall? = null
        synchronized(lock) {
            for (item in recentGroups) {
                if (item.callId == callId) {
                    foundItem = item
                }
            }
        }
        foundItem?.let { refreshGroup(it) }
    }

    /**
     * Matches each row against the query in a fixed order: its number, its number with a leading
     * "0" or "+" dropped from the query, its email, its contact name, then its cached profile
     * names. A row is added on the first match, so it appears at most once.
     */
    inner class RecentGroupFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val query = constraint.toString()
            val filteredData = ArrayList<GroupedRecentCall>()

            // An empty query restores a copy of the whole list without matching anything.
            if (constraint == "") {
                lastQuery = query
                return FilterResults().apply {
                    values = ArrayList(unfilteredGroups)
                    count = unfilteredGroups.size
                }
            }
            synchronized(lock) {

                for (item in unfilteredGroups) {
                    // Rows with neither a number nor an email never match a non-empty query.
                    if (item.displayNumber == null && item.displayEmail == null) {
                        continue
                    }
                    if (lastQuery != null) {
                        // The number is matched only for rows without an email. The comparison is
                        // a case-insensitive substring match.
                        if ((item.displayNumber ?: "").lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault())) && (item.displayEmail == null || item.displayEmail == "")) {
                            filteredData.add(item)
                            continue
                        }
                    }

                    // A query such as "+123" or "0123" is retried without its first character, as
                    // "123", against the number.
                    if ((query.startsWith("0") || query.startsWith("+")) && (item.displayEmail == null || item.displayEmail == "")) {
                        val temp = query.substring(1)

                        if (lastQuery != null) {
                            if (item.displayNumber.lowercase(Locale.getDefault()).contains(temp.lowercase(Locale.getDefault()))) {
                                filteredData.add(item)
                                continue
                            }
                        }
                    }

                    if (lastQuery != null) {
                        if (item.displayEmail != null && item.displayEmail!!.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                            filteredData.add(item)
                            continue
                        }
                    }

                    // Contact names are looked up even on the first run, when lastQuery is still
                    // null.
                    val contact = ContactUtils.findContact(item.displayNumber?.replace("+", ""), item.displayEmail)
                    if (contact != null && contact.getName() != null) {
                        if (contact.getName()!!.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                            filteredData.add(item)
                            continue
                        }
                    }
                    // Only profiles already in the cache are checked, with no lookup by the bare
                    // number as in binding. Display, first and last names are each tried.
                    val profile = if (item.displayNumber == null) null else ZangiEngine.getInstance().profileManager.getProfile(item.displayNumber)

                    if (profile != null) {
                        val prfDisplay = profile.displayName
                        val prfFirst = profile.firstName
                        val prfLast = profile.lastName

                        if (lastQuery != null) {

                            if ((prfDisplay != null && prfDisplay.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) || (prfFirst != null && prfFirst.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) || (prfLast != null && prfLast.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault())))) {
                                filteredData.add(item)
                            }
                        }
                    }
                }
            }
            // lastQuery is updated only after matching, so the checks above see the previous run's
            // value.
            lastQuery = query
            return FilterResults().apply {
                values = filteredData
                count = filteredData.size
            }
        }

        /**
         * A result that is not an ArrayList leaves the list empty, and the whole list is then
         * redrawn.
         */
        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            val resultList = filterResults.values as? ArrayList<GroupedRecentCall>
            setRecentGroups(resultList)
            notifyDataSetChanged()
        }
    }

    /**
     * Caches the child views of RecentItemView so binding does not look them up again.
     */
    class RecentViewHolder(itemView: RecentItemView) : RecyclerView.ViewHolder(itemView) {
        val numberView: TextView = itemView.tvDisplayNumber
        val callCountView: TextView = itemView.tvRecentCallCount
        val dateView: TextView = itemView.tvRecentDateAndTime
        val callButton: ImageView = itemView.recentCallButton
        val avatar: AvatarImageView = itemView.avatarImg
        val joinLayout: FrameLayout = itemView.joinLayout
    }

    /**
     * Holds the time of the last accepted click, on the elapsedRealtime clock; it starts at 0.
     */
    private var lastClickTime: Long = 0
}
