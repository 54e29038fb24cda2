package com.zalrebex.zangi.screens.groupcall

import android.view.View
import android.widget.Toast
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl

/**
 * Runs off the main thread: asks the server whether the typed number (or email) belongs to a
 * user. A user is added to the picked strip; anyone else gets the "not a user" message. The
 * progress shown while asking is hidden either way.
 */
class NumberLookup(
    private val presenter: GroupCallPresenter,
    private val number: String?,
    private val normId: String
) : Runnable {

    override fun run() {
        val id = number ?: normId
        val result = HttpServiceImpl.getInstance().isUserRegistered(id, false)
        val registered = result != null && result.isOk && result.body == true
        MainApplication.mainHandler.post {
            presenter.getViewRef()?.get()?.view?.contactScreen?.progressLayout?.visibility = View.GONE
            if (registered) {
                val contactNumber = ContactNumber()
                if (id.contains("@")) contactNumber.email = id else contactNumber.number = id
                contactNumber.fullNumber = number ?: ""
                contactNumber.isZangi = 1
                presenter.addNewContact(contactNumber, normId)
            } else {
                Toast.makeText(MainApplication.context, R.string.not_zangi_user, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
