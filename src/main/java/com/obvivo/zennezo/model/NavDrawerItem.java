/*
 * Plain holder for one drawer row, never changed after construction.
 */
package com.obvivo.zennezo.model;

/**
 * One row of the navigation drawer: title, icon resource and an optional counter.
 */
public class NavDrawerItem {
	private String title;
	private int icon;
	private String count = "0";
	private boolean isCounterVisible = false;

	/**
	 * Leaves the counter hidden with count "0".
	 */
	public NavDrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	/**
	 * The count is kept as text, exactly as passed.
	 */
	public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count) {
		this.title = title;
		this.icon = icon;
		this.isCounterVisible = isCounterVisible;
		this.count = count;
	}

	public String getTitle() {
		return this.title;
	}

	public int getIcon() {
		return this.icon;
	}

	public String getCount() {
		return this.count;
	}

	public boolean getCounterVisibility() {
		return this.isCounterVisible;
	}
}
