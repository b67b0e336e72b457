/*
 * Shows one winery's details as a two-tab screen, with an info tab and a wine tab, each running
 * its own activity. onCreate first checks the winery id from the launching intent. Only when the
 * id is valid does it wire up the header buttons and build the tabs, then select the info tab. The
 * header's own buttons switch tabs in place of the standard tab indicators, and switchTab keeps
 * the selected tab and the button highlight in step.
 */
package com.quanerix.mywine;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

public class WineryDetailTabHost extends TabActivity implements View.OnClickListener {

	public static final String TAB_INFO = "INFO";
	public static final String TAB_WINE = "WINE";
	
	// Variables
	private List<Button> TabButtons =  new ArrayList<Button>();
	private ProgressBar prsHeader;
	private TabHost tabHost;
	private Integer wineryId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.winery_detail_tabhost);
		
		// On a failed check, prsHeader, tabHost and the buttons stay unset and the screen only
		// shows the error dialog.
		if (!getParameters())
			return;
		
		prsHeader = (ProgressBar) findViewById(R.id.progHeader);
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		Button btnInfo	= (Button) findViewById(R.id.btnInfo);
		btnInfo.setOnClickListener(this);
		TabButtons.add(btnInfo);
		
		Button btnWine	= (Button) findViewById(R.id.btnWine);
		btnWine.setOnClickListener(this);
		TabButtons.add(btnWine);
		
		tabHost = getTabHost();
		
		// Each tab's activity gets the winery id as an extra under the key "WineryId".
		Intent intent		= new Intent(this, WineryDetailTabInfo.class);
		intent.putExtra("WineryId", wineryId);
		tabHost.addTab( tabHost.newTabSpec( TAB_INFO ).setIndicator( TAB_INFO ).setContent(intent) );
		
		intent		= new Intent(this, WineryDetailTabWine.class);
		intent.putExtra("WineryId", wineryId);
		tabHost.addTab( tabHost.newTabSpec( TAB_WINE ).setIndicator( TAB_WINE ).setContent(intent) );
		
		// Mark as Selected for the first one
		switchTab(R.id.btnInfo);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	// ====================================================
	// Inner/Helper Methods
	// ====================================================
	private boolean getParameters() {
		wineryId = getIntent().getIntExtra("wineryId", 0);

		// A missing extra reads as 0, so an absent or non-positive id shows the error dialog. The
		// activity finishes only when OK is pressed, and onCreate does not go on to build the tabs.
		if (wineryId <= 0) {
			AlertDialog.Builder adParErr = new AlertDialog.Builder(this);
	        adParErr.setTitle( getString(R.string.alert_title));
	        adParErr.setMessage( getString(R.string.alert_ParameterErr) );
	        adParErr.setNeutralButton(getString(R.string.btn_ok),
	                    new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
	                    WineryDetailTabHost.this.finish();
	                }
	        });
	        adParErr.create().show();
	        
	        return false;
		}
		return true;
	}
	
	public void onClick(View v) {
		// The back button closes the screen, while both tab buttons take the same path into
		// switchTab with their own id.
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnInfo:
		case R.id.btnWine:
			switchTab(v.getId());
			break;
		}
	}

	public void switchTab(int btnid) {
		Button btn		= (Button)findViewById(btnid);
		// Switching goes by tag, not by position, so each button's tag must match a tab spec tag,
		// INFO or WINE.
		tabHost.setCurrentTabByTag( btn.getTag().toString() );
		
		// For example, pressing btnWine gives it v2_btn_topbar_1 and puts btn_toptab_none on
		// btnInfo.
		for (Button b : TabButtons) {
			if (b.getId() == btnid)
				b.setBackgroundResource(R.drawable.v2_btn_topbar_1);
			else
				b.setBackgroundResource(R.drawable.btn_toptab_none);
		}
	}
	
	public void setHeaderProgressVisibility (int visibility) {
		// Takes a View visibility constant such as View.VISIBLE or View.GONE. prsHeader is only
		// assigned after onCreate passes the id check.
		prsHeader.setVisibility(visibility);
	}
}
