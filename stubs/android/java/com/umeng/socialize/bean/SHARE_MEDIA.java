/* Stand-in for the Umeng share SDK platform list (not served by any registry): the platforms the app names, with their board names. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN("微信"),
	WEIXIN_CIRCLE("微信朋友圈"),
	WEIXIN_FAVORITE("微信收藏"),
	QQ("QQ"),
	QZONE("QQ空间"),
	SINA("新浪微博"),
	SMS("短信"),
	EMAIL("邮件");

	/** 分享面板上显示的名称 */
	public final String showWord;

	SHARE_MEDIA(String showWord) {
		this.showWord = showWord;
	}
}
