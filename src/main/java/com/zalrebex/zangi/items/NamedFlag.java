/*
 * Mutable holder for a name and a selected flag; name starts null and selected starts false.
 */
package com.zalrebex.zangi.items;

public class NamedFlag {
	private String name;
	private boolean selected;
	
	public String getName() {
		return name;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
