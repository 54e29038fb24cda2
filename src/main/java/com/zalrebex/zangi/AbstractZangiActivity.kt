package com.zalrebex.zangi

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.screens.ContactInfoActivity

/**
 * Starts the app's own activities from anywhere, and sends the app to the background.
 */
object AbstractZangiActivity {

    /**
     * Shows the contact chosen through ContactsManagerHelper. fromRecent tells the screen it was
     * opened from the call history.
     */
    @JvmStatic
    fun startContactInfoACtivity(context: Context?, fromRecent: Boolean) {
        val from = context ?: MainApplication.getContext()
        val intent = Intent(from, ContactInfoActivity::class.java)
        intent.putExtra(ContactInfoActivity.FROM_RECENT_KEY, fromRecent)
        if (from !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        from.startActivity(intent)
    }

    /**
     * Opens the new-contact form with the number and names filled in; requestCode > 0 asks for a
     * result.
     */
    @JvmStatic
    @JvmOverloads
    fun startAddContactActivity(activity: Activity?, number: String?, firstName: String?, lastName: String?, requestCode: Int = 0) {
        if (activity == null) return
        if (!firstName.isNullOrEmpty() || !lastName.isNullOrEmpty()) {
            AddContact.contactInfoItem = ContactInfoItem().apply {
                setFirstName(firstName)
                setLastName(lastName)
            }
        }
        val intent = Intent(activity, AddContact::class.java)
        intent.putExtra("com.zalrebex.elloapp.ADD_CONTACT_NUMBER", number)
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode)
        } else {
            activity.startActivity(intent)
        }
    }

    /** Shows the home screen, leaving the app running behind it. */
    @JvmStatic
    fun goToBackground() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        MainApplication.getContext().startActivity(intent)
    }
}
