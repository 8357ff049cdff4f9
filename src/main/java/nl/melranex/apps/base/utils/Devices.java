package nl.melranex.apps.base.utils;

import android.os.Build;

public class Devices {
	/**
	 * The phone's maker and model, e.g. "Fairphone FP4".
	 */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
