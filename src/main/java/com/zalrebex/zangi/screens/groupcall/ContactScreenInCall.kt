/*
 * Builds a contact picker in code as one vertical column. From the top it holds: a bar with back
 * and confirm icons around a title and subtitle, a search field shown open, a horizontal strip
 * with a divider, a not-found row, and the contact list taking the remaining height under a
 * progress overlay. The strip, divider, not-found row and overlay start hidden; the owner shows
 * them and fills the lists. Each user action goes to an InCallListener held through a weak
 * reference set by setDelegate. Without a delegate, or once it is collected, taps and typing do
 * nothing.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.dipToPxInt
import java.lang.ref.WeakReference

/**
 * The contact picker shown over a group call: a top bar (back, title, counter, confirm), a search
 * field, the strip of picked contacts, the contact list, and a "not found" row offering the typed
 * number or email. Back (closing the picker), confirm, typing and a tap on the not-found row go to
 * the delegate.
 */
class ContactScreenInCall(context: Context) : LinearLayout(context) {

    /** A row showing the typed text when no contact matches it. */
    class NotFoundContactItem(context: Context) : LinearLayout(context) {
        /**
         * Public so the owner can put the typed text in it.
         */
        val textView = TextView(context)

        init {
            setPadding(16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt())
            textView.textSize = 16f
            addView(textView)
        }
    }

    val topLayout = LinearLayout(context)
    val backButton = ImageView(context)
    val tvTitle = TextView(context)
    val tvSubTitle = TextView(context)
    val confirmButton = ImageView(context)
    val searchView = SearchView(context)
    val horizontalRecyclerView = RecyclerView(context)
    val horizontalRecyclerDivider = View(context)
    val contactsRecyclerView = RecyclerView(context)
    val notFoundContactItem = NotFoundContactItem(context)
    val progressLayout = FrameLayout(context)
    /**
     * Null until setDelegate is called; weak, so the picker does not keep its listener alive.
     */
    private var delegate: WeakReference<InCallListener>? = null

    init {
        orientation = VERTICAL
        topLayout.gravity = Gravity.CENTER_VERTICAL
        topLayout.addView(backButton, LayoutParams(48.dipToPxInt(), 48.dipToPxInt()))
        val titles = LinearLayout(context)
        titles.orientation = VERTICAL
        tvTitle.textSize = 18f
        titles.addView(tvTitle)
        titles.addView(tvSubTitle)
        topLayout.addView(titles, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        topLayout.addView(confirmButton, LayoutParams(48.dipToPxInt(), 48.dipToPxInt()))
        addView(topLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Not iconified, so the field shows open as a text box instead of a search icon.
        searchView.setIconifiedByDefault(false)
        addView(searchView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        horizontalRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        horizontalRecyclerView.visibility = View.GONE
        addView(horizontalRecyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        horizontalRecyclerDivider.setBackgroundColor(0x1F000000)
        horizontalRecyclerDivider.visibility = View.GONE
        // A 1 dp line under the strip, shown and hidden by the owner along with it.
        addView(horizontalRecyclerDivider, LayoutParams(LayoutParams.MATCH_PARENT, 1.dipToPxInt()))

        notFoundContactItem.visibility = View.GONE
        addView(notFoundContactItem, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val listFrame = FrameLayout(context)
        contactsRecyclerView.layoutManager = LinearLayoutManager(context)
        listFrame.addView(contactsRecyclerView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The spinner sits centred in an overlay the size of the list, so showing progressLayout
        // covers the list.
        progressLayout.addView(ProgressBar(context), FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        progressLayout.visibility = View.GONE
        listFrame.addView(progressLayout, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Height 0 with weight 1 gives the list and its overlay all height left below the rows
        // above.
        addView(listFrame, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // Back goes to the delegate's onCallStarted and confirm to its onHangUp; a listener must
        // handle those two methods to react to these icons.
        backButton.setOnClickListener { delegate?.get()?.onCallStarted() }
        confirmButton.setOnClickListener { delegate?.get()?.onHangUp() }
        // a group call adds the typed number on onKeypadShown, a channel's add-member screen on onMuteToggled
        notFoundContactItem.setOnClickListener { delegate?.get()?.run { onKeypadShown(); onMuteToggled() } }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView's own handling; only text changes
            // reach the delegate.
            override fun onQueryTextSubmit(query: String?): Boolean = false

            override fun onQueryTextChange(newText: String?): Boolean {
                // A cleared query arrives as an empty string, never null.
                delegate?.get()?.onNameChanged(newText ?: "")
                return true
            }
        })
    }

    /**
     * Passing null detaches the picker from its listener.
     */
    fun setDelegate(delegate: WeakReference<InCallListener>?) {
        this.delegate = delegate
    }
}
