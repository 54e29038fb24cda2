package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.EntryType;

/**
 * Tables from EntryType ordinals to case numbers starting at 1. Constants that are not listed keep
 * the array default of 0.
 */
public final class ChatTypeSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$EntryType = new int[EntryType.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$EntryType$;

    static {
        EntryType chatContacts = EntryType.CHAT_CONTACTS;
        $SwitchMap$com$beint$zangi$core$enums$EntryType[chatContacts.ordinal()] = 1;
        // The second table maps the same first entry type, then adds two more as cases 2 and 3.
        $SwitchMap$com$beint$zangi$core$enums$EntryType$ = new int[EntryType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$EntryType$[chatContacts.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$EntryType$[EntryType.ZANGI_CONTACT.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$EntryType$[EntryType.ZANGI_MESSAGE.ordinal()] = 3;
    }
}
