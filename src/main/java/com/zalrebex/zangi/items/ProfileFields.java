/*
 * Mutable holder for four strings: title, subtitle, note and footer. The no-argument constructor
 * leaves all four null, while the four-argument one sets them at once in that parameter order;
 * setters can replace any field later.
 */
package com.zalrebex.zangi.items;

public class ProfileFields {
	private String title;
	private String subtitle;
	private String note;
	private String footer;

	public ProfileFields() { }
	
	public ProfileFields(String title, String subtitle, String note, String footer) {
		this.title = title;
		this.subtitle = subtitle;
		this.note = note;
		this.footer = footer;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public String getFooter() {
		return footer;
	}
	
	public String getNote() {
		return note;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
