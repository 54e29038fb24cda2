/*
 * Declares an empty DialogFragment subclass that only inherits base behaviour.
 */
package com.zalrebex.zangi.screens.contacts;

import androidx.fragment.app.DialogFragment;

public class ContactsDialogFragment extends DialogFragment {
}
