package com.zalrebex.zangi.screens.sms;

/**
 * Told when the help link inside a dialog's text is tapped.
 */
public interface HelpLinkListener {
    void onLinkClick();
}
