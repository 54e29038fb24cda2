package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;

import java.util.List;

/**
 * A contact row of a multi-select list, with the selection flag it inherits.
 */
public class MultiSelectListItem extends ContactSelection {

    /**
     * The number the row stands for: the chosen number, else the contact's first; null when the
     * contact has none.
     */
    public ContactNumber getContactNumber() {
        if (getNumber() != null) return getNumber();
        Contact contact = getContact();
        if (contact == null) return null;
        List<ContactNumber> numbers = contact.getContactNumbers();
        return numbers.isEmpty() ? null : numbers.get(0);
    }
}
