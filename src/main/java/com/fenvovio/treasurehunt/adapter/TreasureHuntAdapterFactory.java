package com.fenvovio.treasurehunt.adapter;

import android.content.Context;

/**
 * Factory class that generates application adapters
 * 
 * 
 */
public class TreasureHuntAdapterFactory {
	/**
	 * Gets the adapter instance
	 * 
	 * @param context
	 *            the context to create the adapter with
	 * 
	 * @return the {@link ITreasureHuntAdapter}
	 */
	public static ITreasureHuntAdapter getAdapter(Context context) {
		// Returns a new adapter on every call. Nothing is cached or shared between callers.
		return new TreasureHuntAdapter(context);
	}
}
