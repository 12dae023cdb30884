/*
 * Loads the DecodeWlt native library when the class initializes and records whether that worked,
 * which isLoaded reports.
 */
package com.brameza.bluetooth;

import android.util.Log;

public class DecodeWlt {
	static private boolean loaded;

	public static boolean isLoaded() {
		return loaded;
	}

	public native int Wlt2Bmp(String szWltInfoFile, String szBmpFile);

	static {
		try {
			System.loadLibrary("DecodeWlt");
			loaded = true;
		} catch (Throwable e) {
			loaded=false;
			Log.e("DecodeWlt", e.toString());
		}
	}
}
