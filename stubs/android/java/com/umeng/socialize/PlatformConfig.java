/* Stand-in for the Umeng share SDK platform keys (not served by any registry): the keys are not used. */
package com.umeng.socialize;

public class PlatformConfig {

	public static void setWeixin(String appId, String appSecret) {
	}

	public static void setQQZone(String appId, String appKey) {
	}

	public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
	}
}
