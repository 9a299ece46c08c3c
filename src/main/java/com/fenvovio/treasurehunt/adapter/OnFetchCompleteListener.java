/*
 * Callback that receives a fetched bitmap together with a caller-defined cookie.
 */
package com.fenvovio.treasurehunt.adapter;

import android.graphics.Bitmap;

public interface OnFetchCompleteListener {
	public void onFetchComplete(Object cookie, Bitmap image);
}
