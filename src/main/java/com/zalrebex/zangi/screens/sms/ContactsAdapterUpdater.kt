/*
 * Runs on the main thread after ContactsFilterLoader finishes, wrapping its name and JID pairs in
 * a FilterableContactsAdapter and attaching it to the conversation's contact filter list, with the
 * screen as delegate.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.adapter.FilterableContactsAdapter

internal class ContactsAdapterUpdater(private val loader: ContactsFilterLoader) : Runnable {
    override fun run() {
        // Without a context the screen is detached, so no adapter is built and the loaded results
        // are left unused.
        if (loader.outer.getContext() != null) {
            loader.outer.setContactsAdapter(
                FilterableContactsAdapter(
                    loader.outer.getContext(),
                    loader.results,
                    loader.outer.getConversationScreen2()?.getContactFilterListView()
                )
            )
            // The adapter was just set on the line above, so the non-null assertion holds here.
            loader.outer.getContactsAdapter()!!.setDelegate(loader.outer)
            loader.outer.getConversationScreen2()?.getContactFilterListView()
                ?.setAdapter(loader.outer.getContactsAdapter())
        }
    }
}
