package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.ListItemType;

/**
 * Tables from ListItemType ordinals to case numbers starting at 1. Constants that are not listed keep
 * the array default of 0.
 */
public final class ChatTypeSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$EntryType = new int[ListItemType.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$EntryType$;

    static {
        ListItemType chatContacts = ListItemType.CHAT_CONTACTS;
        $SwitchMap$com$beint$zangi$core$enums$EntryType[chatContacts.ordinal()] = 1;
        // The second table maps the same first entry type, then adds two more as cases 2 and 3.
        $SwitchMap$com$beint$zangi$core$enums$EntryType$ = new int[ListItemType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$EntryType$[chatContacts.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$EntryType$[ListItemType.ZANGI_CONTACT.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$EntryType$[ListItemType.ZANGI_MESSAGE.ordinal()] = 3;
    }
}
