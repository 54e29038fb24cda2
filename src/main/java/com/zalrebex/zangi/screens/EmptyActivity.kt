package com.zalrebex.zangi.screens

import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Hosts the conversation screen (ScreenNavigatorImpl opens it for SmsConversationScreen); it shows
 * the fragment named in the intent as BaseFragmentActivity does, and keeps a reference to itself
 * so the conversation manager can close it.
 */
class EmptyActivity : BaseFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reference = WeakReference(this)
    }

    override fun onDestroy() {
        if (reference?.get() === this) {
            reference = null
        }
        super.onDestroy()
    }

    companion object {
        private var reference: WeakReference<EmptyActivity>? = null

        fun getReference(): WeakReference<EmptyActivity>? = reference

        fun getInstance(): WeakReference<EmptyActivity>? = reference

        fun getActivityRef(): WeakReference<EmptyActivity>? = reference

        fun getInstanceReference(): WeakReference<EmptyActivity>? = reference
    }
}
