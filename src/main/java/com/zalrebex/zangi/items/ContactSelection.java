/*
 * Mutable holder pairing a Contact with one ContactNumber and a selected flag; nothing ties the
 * number to the contact, so callers must set a matching pair, and selected starts false.
 */
package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;

public class ContactSelection {
	private Contact contact;
	private ContactNumber number;
	private boolean selected;
	
	public Contact getContact() {
		return contact;
	}
	
	public ContactNumber getNumber() {
		return number;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	public void setNumber(ContactNumber number) {
		this.number = number;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
}
