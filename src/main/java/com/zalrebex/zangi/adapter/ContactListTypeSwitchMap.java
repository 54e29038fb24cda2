/*
 * Maps each ContactListItem.ItemType to a case number through an array indexed by the constant's
 * ordinal, so a switch can branch on table[type.ordinal()]. The five types listed get 1 to 5. Any
 * slot not assigned keeps 0 and matches no numbered case.
 */
package com.zalrebex.zangi.adapter;

import com.zalrebex.zangi.utils.ContactListItem;

public final class ContactListTypeSwitchMap {
    // Case index for each ContactListItem.ItemType, looked up by ordinal
    public static final int[] $SwitchMap$com$beint$zangi$utils$ContactListItem$ItemType = new int[ContactListItem.ItemType.values().length];

    static {
        // The case numbers come from the order of these assignments, not from the ordinals. For
        // example, CREATE_CONTACT_TYPE reads as 1 wherever it sits in the enum.
        $SwitchMap$com$beint$zangi$utils$ContactListItem$ItemType[ContactListItem.ItemType.CREATE_CONTACT_TYPE.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$utils$ContactListItem$ItemType[ContactListItem.ItemType.PERSONAL_TYPE.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$utils$ContactListItem$ItemType[ContactListItem.ItemType.FAVORITE_TYPE.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$utils$ContactListItem$ItemType[ContactListItem.ItemType.CONTACT_TYPE.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$utils$ContactListItem$ItemType[ContactListItem.ItemType.CHAT_TYPE.ordinal()] = 5;
    }
}
