/*
 * Mutable holder for one string, null until setText is called.
 */
package com.zalrebex.zangi.items;

public class TextHolder {
	private String text;
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
