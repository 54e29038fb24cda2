/*
 * Name and text pair with no setters, whose natural ordering compares only text length, so items
 * with equal-length text compare as equal.
 */
package com.zalrebex.zangi.items;

public class NamedTextItem implements Comparable<NamedTextItem> {
	private String name;
	private String text;
	
	public NamedTextItem(String name, String text) {
		this.name = name;
		this.text = text;
	}

	// Orders items by text length, longest first
	@Override
	public int compareTo(NamedTextItem obj) {
		// Example: this text "hello" (5) against obj text "abc" (3) returns -1, so this item sorts
		// first; a null text on either side throws NullPointerException.
		if (obj.getText().length() > text.length())
			return 1;
		else if (obj.getText().length() < text.length())
			return -1;
		else if (obj.getText().length() == text.length())
			return 0;
		return 0;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		return name;
	}

	public String getText() {
		return text;
	}
}
