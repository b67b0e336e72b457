/*
 * Shows a wine shop as two tabs, Info and Sale, each launched with the ShopId from the incoming
 * intent and switched by custom top-bar buttons rather than tab indicators. A ShopId that is
 * missing or below 1 shows an alert that closes the activity on OK, while onCreate still builds
 * both tabs. setTitle and setHeaderProgressVisibility give other code access to the header title
 * and progress bar. onResume and onPause report the session to MobclickAgent analytics.
 */
package com.quanerix.mywine;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class WineShopDetail extends TabActivity implements
		View.OnClickListener {

	public static final String TAB_INFO = "INFO";
	public static final String TAB_SALE = "SALE";

	private TabHost tabHost;
	private ProgressBar prsHeader;
	private TextView labTitle;
	private Integer shopId;

	private List<Button> TabButtons = new ArrayList<Button>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.wine_shop_detail);

		// Runs before the tabs are built because both tab intents carry shopId.
		getParameters();

		labTitle = (TextView) findViewById(R.id.labTitle);
		prsHeader = (ProgressBar) findViewById(R.id.progHeader);

		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);

		Button btn = (Button) findViewById(R.id.btnInfo);
		btn.setOnClickListener(this);
		TabButtons.add(btn);

		btn = (Button) findViewById(R.id.btnSale);
		btn.setOnClickListener(this);
		TabButtons.add(btn);

		tabHost = getTabHost();

		Intent intent = new Intent(this, TabWineShopInfo.class);
		intent.putExtra("ShopId", shopId);
		tabHost.addTab(tabHost.newTabSpec(TAB_INFO).setIndicator(TAB_INFO)
				.setContent(intent));

		intent = new Intent(this, TabWineShopSale.class);
		intent.putExtra("ShopId", shopId);
		tabHost.addTab(tabHost.newTabSpec(TAB_SALE).setIndicator(TAB_SALE)
				.setContent(intent));

		// Info is selected first and its button highlighted.
		switchTab(R.id.btnInfo);

		// Logs this instance's hash code for tracing.
		Utility.println("PingJiuTabs:" + this.hashCode());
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

	private void getParameters() {
		Intent intent = this.getIntent();

		// Defaults to 0 when ShopId is absent, which fails the check below.
		shopId = intent.getIntExtra("ShopId", 0);

		if (shopId <= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WineShopDetail.this.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	public void switchTab(int buttonId) {
		Button btn = (Button) findViewById(buttonId);

		// The button's tag must equal its tab's tag, INFO or SALE, for the button to select that
		// tab.
		tabHost.setCurrentTabByTag(btn.getTag().toString());

		// The pressed button gets the highlighted background and the rest get the plain one.
		for (Button tabBtn : TabButtons) {
			if (tabBtn.getId() == buttonId) {
				tabBtn.setBackgroundResource(R.drawable.v2_btn_topbar_1);
			} else {
				tabBtn.setBackgroundResource(R.drawable.btn_toptab_none);
			}
		}
	}

	public void setTitle(String title) {
		labTitle.setText(title);
	}

	public void setHeaderProgressVisibility(int visibility) {
		prsHeader.setVisibility(visibility);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnInfo:
		case R.id.btnSale:
			switchTab(v.getId());
			break;
		case R.id.btnBack:
			this.finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Key events are passed unchanged to TabActivity's default handling.
		return super.onKeyDown(keyCode, msg);
	}
}
