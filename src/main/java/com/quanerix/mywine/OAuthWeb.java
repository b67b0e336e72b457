/*
 * Shows an authorization page in a WebView and waits for the page to report the outcome through a
 * JavaScript alert. The target URL and a code arrive as intent extras. An alert message that is
 * non-empty and does not start with error: counts as success, and the activity returns RESULT_OK
 * with Result true, the code and the user name. An error message is shown in a dialog while the
 * page stays open. The back and cancel buttons finish without setting a result.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * OAuth验证用浏览页面。
 *
 */
public class OAuthWeb extends Activity implements View.OnClickListener {
	private TextView labTitle;			//标题 
	private ProgressBar progHeader;     //顶部进度条
	private Button btnBack;				//返回按钮
	private String url;					//浏览地址
	private WebView webView = null;
	/**
	 * Not used by the page; it is handed back unchanged in the result bundle.
	 */
	private String code;				//返回的编码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getParameters always returns true, so the layout is always set and the page always
		// loads.
		if(!getParameters())
			return;
		setContentView(R.layout.oauth);
		initView();
	}
	
	/**
	 * 初始化界面控件。
	 */
	private void initView(){
		labTitle=(TextView)findViewById(R.id.labTitle);
		progHeader=(ProgressBar)findViewById(R.id.progHeader);
		btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);		

		webView = (WebView) findViewById(R.id.webView);
		initWebView(webView);
		//获取认证页面
		Utility.println("authurl:" + url);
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

	/**
	 * 取得界面数据。
	 * @return 成功true,失败false
	 */
	private boolean getParameters(){
		Intent intent=this.getIntent();
		url=intent.getStringExtra("Url");
		code=intent.getStringExtra("Code");
		return true;
	}

	private void initWebView(WebView webView) {
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(false);
		// JavaScript must stay enabled because the page reports its outcome by calling alert.
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportMultipleWindows(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utility.println("redir " + url);
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load, so that page is not shown.
				handler.cancel();
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Confirming first lets the page's alert call return. Returning true below means
				// the default alert dialog is never shown.
				result.confirm();
				Utility.println("alert(\"" + message + "\")");
				boolean bSuccess = false;
				String userName = "";
				// An empty message is treated as failure, the same as one starting with error:. On
				// success the success: prefix is removed to leave the user name, so "success:abc"
				// gives "abc".
				if (message.length() > 0 && !message.startsWith("error:")) {
					bSuccess = true;
					userName = message.replace("success:", "");
				} else {
					bSuccess = false;
					Utility.showMessageDialog(OAuthWeb.this, message.replace("error:", ""));
				}
				if ( bSuccess ) {
					Utility.println("oauth nickname:" + userName);
					Intent dataIntent = new Intent(); 
		            Bundle bundle = new Bundle();
		            bundle.putBoolean("Result", bSuccess);
		            bundle.putString("Code", code);
		            bundle.putString("UserName", userName);
		            dataIntent.putExtras(bundle);
		            OAuthWeb.this.setResult(RESULT_OK, dataIntent);
					OAuthWeb.this.finish();
				}
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The header bar is visible while loading and hidden once progress reaches 100.
				if (newProgress < 100)
					progHeader.setVisibility(View.VISIBLE);
				else
					progHeader.setVisibility(View.GONE);
			}
		});
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){		
		case R.id.btnBack:
		case R.id.btnCancel:			//后退
			this.finish();
			break;
		}	
	}

}
