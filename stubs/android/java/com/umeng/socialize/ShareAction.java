/*
 * Stand-in for the Umeng share SDK share action (not served by any registry): open() shows the platforms given
 * to setDisplayList in a plain list dialog and hands the pick to the board listener; share() hands an SMS or e-mail
 * share to the phone's own messaging or mail app (as the SDK does) and reports the share as done to the share
 * listener (onStart, then onResult, on the main thread).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareAction {

	private final Activity activity;
	private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
	private ShareBoardlistener boardListener;
	private SHARE_MEDIA platform;
	private UMShareListener callback;
	private UMWeb web;
	private String text;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		displayList = list;
		return this;
	}

	public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
		boardListener = listener;
		return this;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		callback = listener;
		return this;
	}

	public ShareAction withMedia(UMWeb web) {
		this.web = web;
		return this;
	}

	public ShareAction withMedia(UMImage image) {
		return this;
	}

	public ShareAction withSubject(String subject) {
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	/** 显示分享面板 */
	public void open() {
		String[] names = new String[displayList.length];
		for (int i = 0; i < names.length; i++)
			names[i] = displayList[i].showWord;
		new AlertDialog.Builder(activity)
				.setTitle("分享到")
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (boardListener != null)
							boardListener.onclick(new SnsPlatform(), displayList[which]);
					}
				})
				.show();
	}

	/** 分享，并报告分享完成 */
	public void share() {
		if (platform == SHARE_MEDIA.SMS)
			activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text));
		else if (platform == SHARE_MEDIA.EMAIL)
			activity.startActivity(new Intent(Intent.ACTION_SEND).setType("message/rfc822")
					.putExtra(Intent.EXTRA_SUBJECT, web.getTitle())
					.putExtra(Intent.EXTRA_TEXT, web.getDescription() + "\n" + web.toUrl()));
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onStart(platform);
				callback.onResult(platform);
			}
		});
	}
}
