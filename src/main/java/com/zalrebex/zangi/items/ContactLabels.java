/*
 * Mutable holder for three strings, mobile, home and work, each null until its setter is called;
 * the setters store values unchecked.
 */
package com.zalrebex.zangi.items;

public class ContactLabels {
	private String mobile;
	private String home;
	private String work;
	
	public String getMobile() {
		return mobile;
	}

	public String getHome() {
		return home;
	}

	public String getWork() {
		return work;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setHome(String home) {
		this.home = home;
	}

	public void setWork(String work) {
		this.work = work;
	}

}
