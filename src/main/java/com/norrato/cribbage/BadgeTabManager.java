/*
 * Keeps one process-wide wrapper around a BadgeTabWidget so badge counts can be set from anywhere.
 * init must run before getInstance, which throws otherwise, and cleanupInstance drops both the
 * widget reference and the instance.
 */
package com.norrato.cribbage;

public class BadgeTabManager {
	private BadgeTabWidget tabWidget;
	private static BadgeTabManager instance = null;
	
	private BadgeTabManager(BadgeTabWidget tabWidget) {
		this.tabWidget = tabWidget;
	}
	
	/**
	 * A second init replaces the previous instance and its widget.
	 */
	public static void init(BadgeTabWidget tabWidget) {
		instance = new BadgeTabManager(tabWidget);
	}
	
	public static BadgeTabManager getInstance() {
		if (instance==null) {
			throw new RuntimeException("BadgeTabManager has not been initialized with a BadgeTabWidget!");
		}
		return instance;
	}
	
	public void setBadgeAtIndex(int index, int badgeCount) {
		this.tabWidget.setBadgeAtIndex(index, badgeCount);
	}
	
	public static void cleanupInstance() {
		if (instance!=null) instance.tabWidget=null;
		instance = null;
	}
}
