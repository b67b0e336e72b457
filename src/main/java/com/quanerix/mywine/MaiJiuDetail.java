/*
 * Hosts a tabbed detail screen: it reads WineItemId, WineId and Year from the launching intent and
 * adds child activities as tabs, passing each the ids it needs. Four buttons act as the tab bar,
 * and switchTab selects the tab named by the pressed button's tag and highlights that button. A
 * Year below 0, including the -1 used when the extra is missing, adds only the INFO and INTRO tabs
 * and hides the tab bar. The setWine, getWine and setHeaderProgressVisibility overrides of
 * WineAndMJDetail keep the current Wine and drive the header progress bar.
 */
package com.quanerix.mywine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Wine;

import java.util.ArrayList;
import java.util.List;

public class MaiJiuDetail extends WineAndMJDetail implements
		android.view.View.OnClickListener {

	private MyWineApp app;
	public final static String TAB_INFO = "INFO";
	public final static String TAB_INTRO = "INTRO";
	public final static String TAB_DP = "DP";
	public final static String TAB_DG = "DG";

	private final static int RESULT_PHOTO_BROWER = 100 + 3;
	private TextView labTitle;
	private TabHost tabHost;
	private ProgressBar prsHeader;
	private Integer WineItemId;// 本次查看的ID
	private Integer year;

	private Wine wine;
	private Integer wineId;
	/**
	 * Holds the tab buttons in the order Info, Intro, DP, DG; the back button is not added, so
	 * switchTab never restyles it.
	 */
	private List<Button> TabButtons = new ArrayList<Button>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.maijiu_detail);

		// Must run before the tabs are built, because the tab intents read WineItemId, wineId and
		// year.
		getParameters();

		labTitle = (TextView) findViewById(R.id.labTitle);
		prsHeader = (ProgressBar) this.findViewById(R.id.progHeader);

		{
			Button btn = (Button) findViewById(R.id.btnBack);
			btn.setOnClickListener(this);
		}
		{
			Button btn = (Button) findViewById(R.id.btnInfo);
			btn.setOnClickListener(this);
			this.TabButtons.add(btn);
		}
		{
			Button btn = (Button) findViewById(R.id.btnIntro);
			btn.setOnClickListener(this);
			this.TabButtons.add(btn);
		}
		{
			Button btn = (Button) findViewById(R.id.btnDP);
			btn.setOnClickListener(this);
			this.TabButtons.add(btn);
		}
		{
			Button btn = (Button) findViewById(R.id.btnDG);
			btn.setOnClickListener(this);
			this.TabButtons.add(btn);
		}

		// initialize tab
		tabHost = this.getTabHost();

		{
			Intent intent = new Intent(this, TabMaiJiuInfo.class);
			intent.putExtra("WineItemId", WineItemId);
			tabHost.addTab(tabHost.newTabSpec(TAB_INFO).setIndicator(TAB_INFO)
					.setContent(intent));
		}
		{
			Intent intent = new Intent(this, TabMaiJiuIntro.class);
			intent.putExtra("WineItemId", WineItemId);
			intent.putExtra("Url", "http://www.cellar.example/WineItemIntro.aspx?id="
					+ WineItemId);
			tabHost.addTab(tabHost.newTabSpec(TAB_INTRO)
					.setIndicator(TAB_INTRO).setContent(intent));
		}
		// DP and DG tabs need a year of 0 or more; otherwise the bar holding their buttons is
		// hidden so they can't be pressed.
		if (this.year >= 0) {
			{
				Intent intent = new Intent(this, TabMaiJiuDP.class);
				intent.putExtra("WineId", wineId);
				intent.putExtra("Year", year);
				tabHost.addTab(tabHost.newTabSpec(TAB_DP).setIndicator(TAB_DP)
						.setContent(intent));
			}
			{
				Intent intent = new Intent(this, TabMaiJiuDG.class);
				intent.putExtra("WineId", wineId);
				intent.putExtra("Year", year);
				tabHost.addTab(tabHost.newTabSpec(TAB_DG).setIndicator(TAB_DG)
						.setContent(intent));
			}
		} else {
			LinearLayout panel = (LinearLayout) findViewById(R.id.pnlTabBar);
			panel.setVisibility(View.GONE);
		}

		// Opens on the INFO tab and sets the initial button highlight.
		switchTab(R.id.btnInfo);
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

	/*
	 * 获取传递过来的参数
	 */
	private void getParameters() {
		Intent intent = this.getIntent();
		// Missing extras default to 0 for both ids and -1 for Year.
		WineItemId = intent.getIntExtra("WineItemId", 0);
		wineId = intent.getIntExtra("WineId", 0);
		year = intent.getIntExtra("Year", -1);
		// The dialog does not stop onCreate, which goes on building the tabs; the activity closes
		// only when the dialog's button is pressed.
		if (wineId <= 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.alert_title));
			dialog.setMessage(getString(R.string.alert_ParameterErr));
			dialog.setNeutralButton(getString(R.string.btn_ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MaiJiuDetail.this.finish();
						}
					});
			dialog.create().show();
		}
	}

	@Override
	public void switchTab(int btnId) {
		Button btn = (Button) findViewById(btnId);
		// Each tab button's tag must equal one of the TAB_ strings, since it is passed to
		// setCurrentTabByTag as the tab spec tag.
		tabHost.setCurrentTabByTag(btn.getTag().toString());
		// Exactly one button, the one matching btnId, gets the selected background; all others are
		// reset.
		for (Button b : this.TabButtons) {
			if (b.getId() == btnId) {
				b.setBackgroundResource(R.drawable.v2_btn_topbar_1);
			} else {
				b.setBackgroundResource(R.drawable.btn_toptab_none);
			}
		}
	}

	@Override
	public void setWine(Wine wine) {
		this.wine = wine;
	}

	@Override
	public Wine getWine() {
		return this.wine;
	}

	@Override
	public void setHeaderProgressVisibility(int visibility) {
		this.prsHeader.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnInfo:
		case R.id.btnIntro:
		case R.id.btnDP:
		case R.id.btnDG:
			this.switchTab(v.getId());
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
