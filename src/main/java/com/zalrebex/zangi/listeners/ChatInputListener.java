package com.zalrebex.zangi.listeners;

import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

/**
 * Shows the menu of a message: the string resources of its items, the message, and the contact
 * and number it is from when known.
 */
public interface ChatInputListener {

    void showMenu(List<Integer> menuItems, ZangiMessage message, Contact contact, ContactNumber contactNumber);
}
