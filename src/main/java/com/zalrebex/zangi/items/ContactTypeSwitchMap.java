/*
 * Builds three lookup tables at class load over ContactListUtils.ItemType: the first numbers six
 * item types 1 to 6, and the other two mark only CREATE_CONTACT_TYPE as 1. Each array is sized by
 * values().length, so every constant has a slot and any type not assigned reads 0.
 */
package com.zalrebex.zangi.items;

import com.zalrebex.zangi.utils.ContactListUtils;

// Ordinal lookup tables used by switch statements over contact list item types
public final class ContactTypeSwitchMap {
	public static final int[] $SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType = new int[ContactListUtils.ItemType.values().length];
	public static final int[] $SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType$;
	public static final int[] $SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType$$;

	static {
		// Example: FAVORITE_TYPE reads 1, CHAT_TYPE 3 and TITLE_TYPE 6 in this table.
		$SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType[ContactListUtils.ItemType.FAVORITE_TYPE.ordinal()] = 1;
		$SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType[ContactListUtils.ItemType.CONTACT_TYPE.ordinal()] = 2;
		$SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType[ContactListUtils.ItemType.CHAT_TYPE.ordinal()] = 3;
		ContactListUtils.ItemType createContact = ContactListUtils.ItemType.CREATE_CONTACT_TYPE;
		$SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType[createContact.ordinal()] = 4;
		$SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType[ContactListUtils.ItemType.PERSONAL_TYPE.ordinal()] = 5;
		$SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType[ContactListUtils.ItemType.TITLE_TYPE.ordinal()] = 6;
		// In this table and the next, CREATE_CONTACT_TYPE reads 1 and every other type reads 0, so
		// a lookup only tells create-contact apart from the rest.
		$SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType$ = new int[ContactListUtils.ItemType.values().length];
		$SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType$[createContact.ordinal()] = 1;
		$SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType$$ = new int[ContactListUtils.ItemType.values().length];
		$SwitchMap$com$beint$zangi$utils$ContactListUtils$ItemType$$[createContact.ordinal()] = 1;
	}
}
