package com.zalrebex.zangi.core.managers

/**
 * File-private log tag; it does not clash with the same-named tag in the other manager files.
 */
private val TAG = "ContactsNativeManager"
