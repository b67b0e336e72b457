/* Stand-in for the Umeng share SDK settings (not served by any registry): a plain flag, read by nothing. */
package com.umeng.socialize;

public class Config {

	public static boolean DEBUG = false;
}
