/*
 * Hosted as a tab page inside WineAndMJDetail, this activity loads the intent's Url into a WebView
 * and keeps every followed link in the same WebView. It shows the parent's header progress
 * indicator while each page loads and hides it when loading finishes.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;

/**
 * 买酒详情的介绍页，在WebView中显示Url指向的介绍页面。
 */
public class TabMaiJiuIntro extends Activity {
	private WineAndMJDetail parent;
	private String url;					//浏览地址
	private WebView webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getParameters())
			return;
		setContentView(R.layout.tab_maijiu_intro);
		initView();
	}

	/**
	 * 取得界面数据。
	 * @return 成功true,失败false
	 */
	private boolean getParameters() {
		Intent intent = this.getIntent();
		url = intent.getStringExtra("Url");
		return true;
	}

	/**
	 * 初始化界面控件。
	 */
	private void initView() {
		// getParent returns the hosting activity, and the cast assumes that host is
		// WineAndMJDetail; the null checks below cover running without a parent.
		parent = (WineAndMJDetail) getParent();
		webView = (WebView) findViewById(R.id.webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(false);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (parent != null)
					parent.setHeaderProgressVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (parent != null)
					parent.setHeaderProgressVisibility(View.GONE);
			}
		});
		webView.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
