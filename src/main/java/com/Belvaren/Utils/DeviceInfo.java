/*
 * Device details. Each lookup that needs a Context catches any exception and returns an empty
 * string, while the Build values are returned directly. String.valueOf turns a null answer into
 * the text "null", so callers can get "null" rather than an empty string.
 */
package com.Belvaren.Utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息，取不到时为空串
 */
public class DeviceInfo {

	public static String getMacAdress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return String.valueOf(wifi.getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			return "";
		}
	}

	public static String androidid(Context context) {
		try {
			return String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			return "";
		}
	}

	public static String ip(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int ip = wifi.getConnectionInfo().getIpAddress();
			return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
		} catch (Exception e) {
			return "";
		}
	}

	public static String deviceid(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return String.valueOf(tm.getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	public static String brand() {
		return Build.BRAND;
	}

	public static String model() {
		return Build.MODEL;
	}

	public static String osversion() {
		return Build.VERSION.RELEASE;
	}
}
