package com.fenvovio.treasurehunt.platform;

import android.content.Context;

import com.fenvovio.treasurehunt.utils.EmulatorUtils;

/**
 * Factory to return the platform instance
 */
public class PlatFormFactory {

	/** Mobile platform */
	private static MobilePlatform mobilePlatform = new MobilePlatform();

	/** ArcWelder platform, created on first use */
	private static ArcWelderPlatform arcPlatform;

	/**
	 * This method return the platform implementation
	 */
	public static Plaform getPlatForm(Context context) {

		// Checked on every call; the ArcWelder instance is created once and then shared.
		if (EmulatorUtils.isARCWelderEmulator()) {
			if (arcPlatform == null)
				arcPlatform = new ArcWelderPlatform();
			return arcPlatform;
		} else
			return mobilePlatform;
	}
}
