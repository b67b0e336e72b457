/*
 * Stand-in for the Umeng share SDK entry point (not served by any registry). getPlatformInfo reports the platform
 * account named by the system properties mywine.oauth.uid and mywine.oauth.name (on the main thread: onStart,
 * then onComplete with uid, openid, name, iconurl, accessToken, expiration), or onError when no uid is set.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

	private static final UMShareAPI instance = new UMShareAPI();

	public static UMShareAPI get(Context context) {
		return instance;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void release() {
	}

	/** 取第三方平台账号 */
	public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
		final String uid = System.getProperty("mywine.oauth.uid");
		final String name = System.getProperty("mywine.oauth.name", "");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onStart(platform);
				if (uid == null || uid.length() == 0) {
					listener.onError(platform, 0, new Exception("未设置第三方账号"));
					return;
				}
				Map<String, String> data = new HashMap<String, String>();
				data.put("uid", uid);
				data.put("openid", uid);
				data.put("name", name);
				data.put("iconurl", "");
				data.put("accessToken", uid);
				data.put("expiration", "0");
				listener.onComplete(platform, 0, data);
			}
		});
	}
}
