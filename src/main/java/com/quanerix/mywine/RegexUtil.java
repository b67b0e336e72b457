/*
 * Keeps a table of named regular expressions and tests strings against them. isMatch looks the key
 * up in matchExpSet and returns false for a key that is not there. Otherwise, like isMatchRegex,
 * it compiles the pattern on every call and uses matches(), so the whole string must match.
 */
package com.quanerix.mywine;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

	/**
	 * The map is public and mutable, so callers can add or replace keys at run time, and isMatch
	 * sees any such change.
	 */
	public static Map<String, String> matchExpSet = new HashMap<String, String>();

	static {

		matchExpSet.put("int", "^([+-]?)[0-9]+$");
		matchExpSet.put("int+", "^([+]?)[0-9]+$");
		matchExpSet.put("int-", "^-[0-9]+$");

		// num allows an optional dot, so 3, .5 and -3.25 all match. float requires the dot, so 3
		// fails it.
		matchExpSet.put("num", "^([+-]?)[0-9]*\\.?[0-9]+$");
		matchExpSet.put("num+", "^([+]?)[0-9]*\\.?[0-9]+$");
		matchExpSet.put("num-", "^-[0-9]*\\.?[0-9]+$");

		matchExpSet.put("float", "^([+-]?)[0-9]*\\.[0-9]+$");
		matchExpSet.put("float+", "^([+]?)[0-9]*\\.[0-9]+$");
		matchExpSet.put("float-", "^-[0-9]*\\.[0-9]+$");

		matchExpSet.put("double", "^[+-]?(([0-9]{1,3}(\\,[0-9]{3})*)|([0-9]+))(\\.[0-9]{0,16})?$");// 双精度数字

		matchExpSet.put("email", "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$"); // 电子邮箱

		// This pattern has no end anchor, but matches() still needs the whole string. So only a #
		// followed by exactly six hex digits passes.
		matchExpSet.put("color", "^#[a-fA-F0-9]{6}"); // 颜色

		matchExpSet.put("url", "^http[s]?:\\/\\/([\\w-]+\\.)+[\\w-]+([\\w-./?%&=]*)?$"); // url

		matchExpSet.put("chinese", "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$"); // 中文

		matchExpSet.put("ascii", "^[\\x00-\\xFF]+$"); // 单字节字符

		matchExpSet.put("zipcode", "^[0-9]{6}$"); // 邮编

		matchExpSet.put("mobile", "^0{0,1}1[0-9]{10}$"); // 手机号

		matchExpSet.put(
				"ip4",
				"^(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))\\.(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))\\.(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))\\.(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))$");// IPv4地址

		matchExpSet.put("notempty", "^[^ ]+$"); // 非空

		matchExpSet.put("picture", "^(.*)\\.(jpg|bmp|gif|ico|pcx|jpeg|tif|png|raw|tga)$"); // 图片

		matchExpSet.put("rar", "^(.*)\\.(rar|zip|7zip|tgz)$"); // 压缩文件

		// The back-reference to group 1 forces the same separator twice: four digits, a separator,
		// one or two digits, the same separator again, then one or two digits.
		matchExpSet.put("date", "^[0-9]{4}(\\-|\\/|\\.)[0-9]{1,2}\\1[0-9]{1,2}$"); // 日期

		matchExpSet.put("money", "^[0-9]{1,12}(?:\\.?[0-9]{1,6})?$"); // 货币
	}

	public static boolean isMatch(String regexKey, String str) {
		boolean result;
		if (matchExpSet.containsKey(regexKey)) {
			result = isMatchRegex(matchExpSet.get(regexKey), str);
		} else {
			result = false;
		}
		return result;
	}

	public static boolean isMatchRegex(String regex, String str) {
		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(str);
		return m.matches();
	}

}
