package com.fenvovio.treasurehunt.dto;

import android.graphics.drawable.Drawable;

/**
 * One share target of the share list: application label, package name and icon.
 */
public class AppRowItem {

	private String appName;
	private String packageName;
	private Drawable icon;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
