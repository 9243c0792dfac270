/*
 * Per-install device id: the first call stores a random UUID under "openudid", and later calls
 * return the same value. The context held by PPServiceManager's PPConfigs must already be set.
 */
package com.Belvaren.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.Belvaren.PPServiceManager;

import java.util.UUID;

public class SysUtils {

	/**
	 * 本设备的唯一标识：第一次调用时生成，保存在应用的SharedPreferences中
	 */
	public String getOpenUDID() {
		SharedPreferences sp = PPServiceManager.GetInstance().GetPPConfigs().context
				.getSharedPreferences("openudid", Context.MODE_PRIVATE);
		String udid = sp.getString("openudid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is saved before it is returned.
			sp.edit().putString("openudid", udid).commit();
		}
		return udid;
	}
}
