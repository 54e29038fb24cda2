/*
 * Commands for chat search: step between hits, or set a new key and search mode.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.ConversationType;

interface ChatSearchController {
    void movePrevious();

    void moveNext();

    void updateSearch(String key, boolean withQuery, ConversationType searchBy);
}
