/*
 * Declares what a QR decoding screen must expose, namely its viewfinder, message handler and
 * camera manager, plus a callback that receives a decoded result with its barcode bitmap.
 */
package com.fenvovio.treasurehunt.qrcode;

import android.graphics.Bitmap;
import android.os.Handler;

import com.fenvovio.treasurehunt.qrcode.camera.CameraManager;
import com.google.zxing.Result;

interface IDecoderActivity {
	public ViewfinderView getViewfinder();

	public Handler getHandler();

	public CameraManager getCameraManager();

	public void handleDecode(Result rawResult, Bitmap barcode);
}
