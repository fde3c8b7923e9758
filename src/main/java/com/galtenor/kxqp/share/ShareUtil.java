package com.galtenor.kxqp.share;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.GameUtil;
import com.galtenor.kxqp.AppConstants;
import com.galtenor.kxqp.ui.util.AdFreeChecker;
import com.galtenor.kxqp.device.DeviceIds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtil {
	private static ShareUtil util = null;

	private ShareUtil() {
	}
	
	public static ShareUtil getInstance() {
		if(util == null) {
			synchronized (ShareUtil.class) {
				if(util == null){
					util = new ShareUtil();
				}
			}
		}
		return util;
	}
	
	/**
	 * String.valueOf(null) yields "null", so null values are skipped here, as is the literal text
	 * "null".
	 */
	private StringBuilder appendParam(StringBuilder buffer, String paramName, Object param) {
		if (buffer != null && !TextUtils.isEmpty(paramName) &&
				!TextUtils.isEmpty(String.valueOf(param)) && !String.valueOf(param).equalsIgnoreCase("null")) {
			buffer.append(paramName + param);
		}
		return buffer;
	}
	
	/**
	 * String arguments resolve to this overload; null, empty and "null" values add nothing to the
	 * buffer.
	 */
	private StringBuilder appendParam(StringBuilder buffer, String paramName, String param) {
		if (buffer != null && !TextUtils.isEmpty(paramName) &&
				!TextUtils.isEmpty(param) && !param.equalsIgnoreCase("null")) {
			buffer.append(paramName + param);
		}
		return buffer;
	}
	
	/**
	 * Returns [status, time, flag] in that order. The list is empty when the response is empty, is
	 * an empty object, or lacks a non-empty "free" field. Missing keys inside "free" read as 0.
	 */
	public List<Integer> queryTrialStatus(Context context) throws JSONException {
		List<Integer> list = new ArrayList<Integer>();
		GameUtil util = GameUtil.getIntance();
		util.a(context);
		AppConstants constants = AppConstants.a();
		constants.a(context);
		
		// Every later parameter uses "&", which assumes the "?" parameter is present.
		StringBuilder url = new StringBuilder("https://trial.vendor.example/apliaytrialOversea.php");
		appendParam(url, "?sdkver=", GameUtil.f(context));
		appendParam(url, "&vc=", GameUtil.g(context));
		appendParam(url, "&vn=", GameUtil.w(context));
		appendParam(url, "&compver=", constants.g());
		appendParam(url, "&mainver=", util.h());
		appendParam(url, "&chid=", GameUtil.d(context));
		appendParam(url, "&subchid=", GameUtil.e(context));
		appendParam(url, "&uid=", constants.c());
		appendParam(url, "&aid=", DeviceIds.getAndroidId(context));
		appendParam(url, "&im=", DeviceIds.getImei(context));
		appendParam(url, "&issl=", "1");
		Log.d("ShareUtil", "url：" + url.toString());
		String results = constants.a(url.toString(), false, 15000, 15000);
		Log.d("ShareUtil", "result:_" + results);
		if (!TextUtils.isEmpty(results)) {
			// Throws JSONException when the body or the "free" value is not a JSON object string.
			JSONObject jsonObject = new JSONObject(results);
			if (jsonObject.length() > 0) {
				String json = jsonObject.optString("free");
				if (!TextUtils.isEmpty(json)) {
					JSONObject obj = new JSONObject(json);
					int status = obj.optInt("status");
					int mHour = obj.optInt("time");
					int flag = obj.optInt("flag");
					// The flag is handed to AdFreeChecker before the list is filled.
					AdFreeChecker.a(context, flag);
					list.add(status);
					list.add(mHour);
					list.add(flag);
				}
			} else {
				Log.d("ShareUtil", "jsonObject is null");
			}
		}
		return list;
	}

}
