/*
 * Shows a wine's details as tabs in the inherited tab host, switched by custom top-bar buttons
 * instead of the tab indicators. getParameters reads either a full wine as JSON or a WineId and
 * Year from the launching intent, and onCreate builds the Info tab from that. The DP and DG tabs
 * are added only when a year of 0 or more is known; otherwise the tab bar is hidden. The edit
 * button opens WineEdit for a result, and a returned wine replaces the current one through
 * setWine, which also decides whether editing is offered.
 */
package com.quanerix.mywine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Wine;

import java.util.ArrayList;
import java.util.List;

public class WineInfoTabs extends WineAndMJDetail implements
		View.OnClickListener {

	public static final String TAB_INFO = "INFO";
	public static final String TAB_DP = "DP";
	public static final String TAB_DG = "DG";

	private TabHost tabHost;
	private ProgressBar prsHeader;
	private TextView labTitle;
	private Button btnEdit = null;
	private Wine wine;
	/**
	 * year stays null when the JSON wine has no vintages, and that hides the extra tabs.
	 */
	private Integer wineId, year;

	private List<Button> TabButtons = new ArrayList<Button>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.wine_fullinfo);

		// Must run before the tabs are built, since their intents use wine, wineId and year; an
		// invalid id only shows an alert, so setup continues until the user presses OK.
		getParameters();

		labTitle = (TextView) findViewById(R.id.labTitle);
		prsHeader = (ProgressBar) findViewById(R.id.progHeader);

		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);
		
		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);

		Button btn = (Button) findViewById(R.id.btnInfo);
		btn.setOnClickListener(this);
		TabButtons.add(btn);

		btn = (Button) findViewById(R.id.btnDP);
		btn.setOnClickListener(this);
		TabButtons.add(btn);

		btn = (Button) findViewById(R.id.btnDG);
		btn.setOnClickListener(this);
		TabButtons.add(btn);

		tabHost = getTabHost();

		Intent intent = new Intent(this, TabWineInfo.class);
		if (wine != null) {
			intent.putExtra("WineJson", wine.toJson());
		} else {
			intent.putExtra("WineId", wineId);
			intent.putExtra("Year", year);
		}
		tabHost.addTab(tabHost.newTabSpec(TAB_INFO).setIndicator(TAB_INFO)
				.setContent(intent));

		// Example: launched with only WineId 12 and no Year, year defaults to -1, so only the Info
		// tab exists and the button bar is hidden.
		if (year != null && year >= 0) {
			intent = new Intent(this, TabWineDP.class);
			intent.putExtra("WineId", wineId);
			intent.putExtra("Year", year);
			tabHost.addTab(tabHost.newTabSpec(TAB_DP).setIndicator(TAB_DP)
					.setContent(intent));

			intent = new Intent(this, TabMaiJiuDG.class);
			intent.putExtra("WineId", wineId);
			intent.putExtra("Year", year);
			tabHost.addTab(tabHost.newTabSpec(TAB_DG).setIndicator(TAB_DG)
					.setContent(intent));
		} else {
			LinearLayout pnlTabBar = (LinearLayout) findViewById(R.id.pnlTabBar);
			pnlTabBar.setVisibility(View.GONE);
		}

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

	private void getParameters() {
		Intent intent = this.getIntent();

		if (intent.getStringExtra("WineJson") != null) {
			wine = Wine.parseJson(intent.getStringExtra("WineJson"));
			wineId = wine.WineId;
			if (wine.Vintages != null && wine.Vintages.size() > 0) {
				year = wine.Vintages.get(0).Year;
			}
		} else {
			wineId = intent.getIntExtra("WineId", 0);
			year = intent.getIntExtra("Year", -1);
		}

		if (wineId <= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WineInfoTabs.this.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	public void switchTab(int buttonId) {
		Button btn = (Button) findViewById(buttonId);

		// Each button's tag in the layout must equal the tag of its tab spec (INFO, DP or DG) for
		// the button to select that tab.
		tabHost.setCurrentTabByTag(btn.getTag().toString());

		for (Button tabBtn : TabButtons) {
			if (tabBtn.getId() == buttonId) {
				tabBtn.setBackgroundResource(R.drawable.v2_btn_topbar_1);
			} else {
				tabBtn.setBackgroundResource(R.drawable.btn_toptab_none);
			}
		}
	}

	public void setWine(Wine wine) {
		this.wine = wine;
		// Editing is offered for any status other than STATUS_FINAL; wine must be non-null here.
		if (!Wine.STATUS_FINAL.equals(wine.Status)) {
			btnEdit.setVisibility(View.VISIBLE);
		} else {
			btnEdit.setVisibility(View.GONE);
		}
	}

	public Wine getWine() {
		return wine;
	}

	public void setTitle(String title) {
		labTitle.setText(title);
	}

	public void setHeaderProgressVisibility(int visibility) {
		prsHeader.setVisibility(visibility);
		// The edit button is shown whenever the progress bar is not visible, whatever status check
		// setWine made.
		if (visibility == View.VISIBLE) {
			btnEdit.setVisibility(View.GONE);
		} else {
			btnEdit.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDP:
		case R.id.btnDG:
		case R.id.btnInfo:
			switchTab(v.getId());
			break;
		case R.id.btnEdit:
			// wine is null when the activity was opened with ids only and no wine has been set
			// yet, so the user is told to wait instead.
			if(wine != null){
				Intent intent = new Intent(this, WineEdit.class);
				intent.putExtra("WineJson", wine.toJson());
				this.startActivityForResult(intent, RESULT_EDIT);
			}else{
				Utility.showToast(this,R.string.alert_waitForRead,Toast.LENGTH_SHORT);
			}
			break;
		case R.id.btnBack:
			this.finish();
			break;
		}
	}
	
	public static final int RESULT_EDIT = 105;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Utility.println("onActivityResult requestCode:" + requestCode);
		
		switch (requestCode) {
		case RESULT_EDIT:
			if (resultCode == RESULT_OK) {
				// A result that fails to parse is logged and ignored, and the current wine stays
				// unchanged.
				try {
					String json = data.getStringExtra("WineJson");
					if (json != null && json.length() > 0) {
						Wine newWine = Wine.parseJson(json);
						if (newWine != null) {
							setWine(newWine);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		}
	}
}
