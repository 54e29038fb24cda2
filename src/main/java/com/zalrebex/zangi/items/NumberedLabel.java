/*
 * Mutable holder for a label and an int count; label starts null and count starts 0, with no range
 * checks.
 */
package com.zalrebex.zangi.items;

public class NumberedLabel {
	private String label;
	private int count;
	
	public String getLabel() {
		return label;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
}
