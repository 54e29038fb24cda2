/*
 * An add-member contact picker. onCreateView builds a ContactScreenInCall in code instead of
 * inflating a layout, and onViewCreated attaches an AddMemberPresenter view model, which then
 * drives the screen through the ChatInputCallbacks methods. Those callbacks show or hide the
 * contact list, the selection strip, the progress layout and the not-found item. They also attach
 * the two adapters, scroll the strip, set the search query and close the screen by popping the
 * back stack. The presenter receives this fragment through attach, while the screen holds the
 * presenter only through a WeakReference delegate.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.groupchat.adapter.ChannelMembersAdapter
import com.zalrebex.zangi.iGospel.components.ChatInputCallbacks
import com.zalrebex.zangi.iGospel.components.AddMemberPresenter
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.groupcall.ContactScreenInCall
import com.zalrebex.zangi.screens.groupcall.HorizontalMembersAdapter
import java.lang.ref.WeakReference

class ContactScreenFragment : BaseZangiFragment(), ChatInputCallbacks {

    private var contactScreen: ContactScreenInCall? = null
    private var closeListener: CloseCallback? = null
    private lateinit var viewModel: AddMemberPresenter

    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // intentionally empty: only makes the view consume clicks
        }
    }

    /**
     * Builds the contact screen inset from the system bars, then applies colours, icons, list
     * padding, the search icon and the search cursor. The top margin is the platform status bar
     * height. The bottom margin is the navigation bar height when a navigation bar is shown, and 0
     * otherwise.
     */
    private fun setupContactScreen(context: Context) {
        val res = context.resources
        // Looks up the framework's own dimension resources by name; getIdentifier returns 0 for an
        // unknown name, which is why the checks are > 0.
        val statusBarResId = res.getIdentifier("status_bar_height", "dimen", "android")
        val navBarResId = res.getIdentifier("navigation_bar_height", "dimen", "android")
        val statusBarHeight =
            if (statusBarResId > 0) res.getDimensionPixelSize(statusBarResId) else null
        val navBarHeight =
            if (navBarResId > 0) res.getDimensionPixelSize(navBarResId) else null
        val hasNav = hasNavigationBar(context.resources)
        // For example, a shown navigation bar with no height resource gives dipToPxInt(30), and no
        // navigation bar gives 0 whatever the dimension is.
        val navBarHeightPx = if (hasNav) navBarHeight ?: dipToPxInt(30) else 0
        contactScreen = ContactScreenInCall(context)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.topMargin = statusBarHeight!!
        params.bottomMargin = navBarHeightPx

        contactScreen?.layoutParams = params

        contactScreen?.topLayout?.setBackgroundResource(R.color.app_main_color)
        contactScreen?.backButton?.setImageResource(R.drawable.ic_back)
        contactScreen?.tvTitle?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        contactScreen?.tvSubTitle?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        contactScreen?.confirmButton?.setImageResource(R.drawable.confirm)

        contactScreen?.contactsRecyclerView?.setPadding(dipToPxInt(18), 0, dipToPxInt(18), 0)
        contactScreen?.horizontalRecyclerView?.setPadding(dipToPxInt(18), 0, dipToPxInt(18), 0)

        // Replaces the icon of the SearchView's search button with the app's own drawable.
        val searchImage = contactScreen?.searchView?.findViewById<View>(R.id.search_button) as ImageView
        searchImage.setImageResource(R.drawable.search_button)

        // Sets the search field's cursor drawable by writing TextView's private mCursorDrawableRes
        // field through reflection. If the field or the view lookup fails, the exception is
        // swallowed and the default cursor stays.
        try {
            val fragmentClass = TextView::class.java
            val cursorField = fragmentClass.getDeclaredField("mCursorDrawableRes")
            cursorField.isAccessible = true
            val searchView =
                contactScreen?.searchView?.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
            cursorField.set(searchView, R.drawable.cursor)
        } catch (ex: Exception) { }

        contactScreen?.setBackgroundResource(R.color.background_color)
        contactScreen?.setOnClickListener(NoOpClickListener)

    }

    /**
     * Returns true only when the framework's config_showNavigationBar resource exists and is set
     * to true.
     */
    private fun hasNavigationBar(res: Resources): Boolean {
        val hasNavigationBarId = res.getIdentifier("config_showNavigationBar", "bool", "android")
        return hasNavigationBarId > 0 && res.getBoolean(hasNavigationBarId)
    }

    override fun setHintText(text: String) {
        contactScreen?.notFoundContactItem?.textView?.text = text
    }

    /**
     * Shows or hides the horizontal selection list together with its divider, and only touches
     * them when the list's visibility actually changes.
     */
    override fun setSelection(visibility: Int) {
        if (contactScreen?.horizontalRecyclerView?.visibility != visibility) {
            contactScreen?.horizontalRecyclerView?.visibility = visibility
            contactScreen?.horizontalRecyclerDivider?.visibility = visibility
        }
    }

    override fun setVisibilityState(visibility: Int) {
        if (contactScreen?.contactsRecyclerView?.visibility != visibility) {
            contactScreen?.contactsRecyclerView?.visibility = visibility
        }
    }

    /**
     * Applies the given visibility to the progress layout, but only when it differs from the
     * current one.
     */
    override fun setTextColor(visibility: Int) {
        if (contactScreen?.progressLayout?.visibility != visibility) {
            contactScreen?.progressLayout?.visibility = visibility
        }
    }

    override fun setMaxLines(maxLines: Int) {
        val ctx = context ?: MainApplication.getMainContext()
        // the counter text is built but not shown; the subtitle stays hidden
        val subTitle = "$maxLines / ${ctx?.getString(R.string.unlimited)}"
        contactScreen?.tvSubTitle?.visibility = View.GONE
    }

    override fun attachMedia(adapter: HorizontalMembersAdapter?) {
        contactScreen?.horizontalRecyclerView?.adapter = adapter
    }

    override fun attachMedia(adapter: ChannelMembersAdapter?) {
        contactScreen?.contactsRecyclerView?.adapter = adapter
    }

    override fun submit() {
        hideKeyboard2(contactScreen?.searchView)
    }

    override fun setTitle(text: String) {
        contactScreen?.searchView?.setQuery(text, false)
    }

    /**
     * Closes this screen by popping the activity's back stack.
     */
    override fun clearInput() {
        activity?.supportFragmentManager?.popBackStack()
    }

    override fun setInputType(visibility: Int) {
        if (contactScreen?.notFoundContactItem?.visibility != visibility) {
            contactScreen?.notFoundContactItem?.visibility = visibility
        }
    }

    /**
     * Scrolls the selection strip so that the item at the given position sits 2 px from the list's
     * start. The strip's layout manager must be a LinearLayoutManager for the cast to succeed.
     */
    override fun setOrientation(orientation: Int) {
        val lManager = contactScreen?.horizontalRecyclerView?.layoutManager
        (lManager as LinearLayoutManager).scrollToPositionWithOffset(orientation, 2)
    }

    /**
     * Returns the text now shown in the not-found item, which setHintText writes.
     */
    override fun getInputText(): String? {
        return contactScreen?.notFoundContactItem?.textView?.text?.toString()
    }

    fun setCloseListener(closeListener: CloseCallback?) {
        this.closeListener = closeListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Falls back to the application context when the fragment has no context, so contactScreen
        // is built before it is returned as the root view.
        if (context != null) {
            setupContactScreen(requireContext())
        } else {
            setupContactScreen(MainApplication.getMainContext())
        }

        return contactScreen
    }

    override fun onStop() {
        super.onStop()
        closeListener?.onFragmentStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel =
            ViewModelProviders.of(this).get(AddMemberPresenter::class.java)
        viewModel.attach(context, this)
        contactScreen?.setDelegate(WeakReference(viewModel))
    }

}
