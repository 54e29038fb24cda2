package com.zalrebex.zangi.screens

import android.os.Bundle
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import java.lang.ref.WeakReference

/**
 * Shows the contact info screen (ContactInfoFragmentView) for the contact chosen through
 * ContactsManagerHelper, and keeps a reference to itself so the conversation manager can close it.
 */
class ContactInfoActivity : BaseFragmentActivity() {

    /** Set when the screen is closed without its exit animation. */
    var withoutAnimator: Boolean = false

    val fragment: ContactInfoFragmentView?
        get() = supportFragmentManager.findFragmentById(R.id.main_layout_general) as? ContactInfoFragmentView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The hosted fragment is named in the intent, as BaseFragmentActivity expects.
        intent.putExtra("com.zalrebex.elloapp.FragmentName", ContactInfoFragmentView::class.java)
        super.onCreate(savedInstanceState)
        reference = WeakReference(this)
        ZangiConversationManager.contactInfoActivityRef = reference
    }

    override fun onDestroy() {
        if (reference?.get() === this) {
            reference = null
            ZangiConversationManager.contactInfoActivityRef = null
        }
        super.onDestroy()
    }

    companion object {
        const val FROM_RECENT_KEY = "com.zalrebex.elloapp.CONTACT_INFO_FROM_RECENT"

        private var reference: WeakReference<ContactInfoActivity>? = null

        fun getInstance(): WeakReference<ContactInfoActivity>? = reference
    }
}
