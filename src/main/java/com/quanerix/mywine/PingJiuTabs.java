/*
 * Hosts four tab activities (news, my reviews, GJ and DR) under a header with its own row of tab
 * buttons. The TabHost's own indicators are not used for switching. switchTab selects the tab
 * named by a button's tag and highlights only that button. setTitle and
 * setHeaderProgressVisibility update the shared header. The back button finishes the activity, and
 * the new-appraisal button opens Search.
 */
package com.quanerix.mywine;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PingJiuTabs extends TabActivity implements View.OnClickListener {
	public static final String TAB_NEW = "NEW";
	public static final String TAB_MY = "MY";
	public static final String TAB_GJ = "GJ";
	public static final String TAB_DR = "DR";

	private MyWineApp app;
	private TabHost tabHost;
	/**
	 * Holds the four header tab buttons so switchTab can reset the background of every button
	 * except the selected one.
	 */
	private List<Button> TabButtons = new ArrayList<Button>();
	private TextView labTitle;
	private ProgressBar prsHeader;
	private Button btnNewPJ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingjiu);
		labTitle = (TextView)findViewById(R.id.labTitle);
		prsHeader = (ProgressBar) this.findViewById(R.id.progHeader);
		this.btnNewPJ = (Button) this.findViewById(R.id.btnNewPJ);
		this.btnNewPJ.setOnClickListener(this);

		((Button) this.findViewById(R.id.btnBack)).setOnClickListener(this);

		((Button)findViewById(R.id.btnNew)).setOnClickListener(this);
		TabButtons.add((Button)findViewById(R.id.btnNew));

		((Button)findViewById(R.id.btnGJ)).setOnClickListener(this);
		TabButtons.add((Button)findViewById(R.id.btnGJ));
		
		((Button)findViewById(R.id.btnMy)).setOnClickListener(this);
		TabButtons.add((Button)findViewById(R.id.btnMy));

		((Button)findViewById(R.id.btnDR)).setOnClickListener(this);
		TabButtons.add((Button)findViewById(R.id.btnDR));

		tabHost = getTabHost();
		// Each tab's content is a separate activity. The tab tags NEW, MY, GJ and DR are the names
		// switchTab looks up.
		Intent intent = new Intent(this, TabWineNews.class); //新鲜事 
		tabHost.addTab(tabHost
				.newTabSpec(TAB_NEW)
				.setIndicator(TAB_NEW)
				.setContent(intent));
		
		Intent myIntent = new Intent(this, TabPingJiuMy.class); //我的点评
		tabHost.addTab(tabHost
				.newTabSpec(TAB_MY)
				.setIndicator(TAB_MY)
				.setContent(myIntent));
		
		intent = new Intent(this, TabPingJiuGJ.class);
		tabHost.addTab(tabHost
				.newTabSpec(TAB_GJ)
				.setIndicator(TAB_GJ)
				.setContent(intent));
		
		intent = new Intent(this, TabPingJiuNews.class);
		tabHost.addTab(tabHost
				.newTabSpec(TAB_DR)
				.setIndicator(TAB_DR)
				.setContent(intent));
		
		// Opens on the tab named by the btnNew button's layout tag, so that tag must match one of
		// the tab tags above.
		this.switchTab(R.id.btnNew);
		Utility.println("PingJiuTabs:"+this.hashCode());
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void switchTab(int resId){
		Button btn = (Button)findViewById(resId);
		// The button's tag text must equal a tab tag; a button without a tag throws here.
		tabHost.setCurrentTabByTag(btn.getTag().toString());

		// Buttons are matched by view id, so exactly the pressed button gets the selected
		// background.
		for(Button btnTab:TabButtons){
			if (btnTab.getId()==resId){
				btnTab.setBackgroundResource(R.drawable.v2_btn_topbar_1);
			}else{
				btnTab.setBackgroundResource(R.drawable.btn_toptab_none);
			}
		}		
	}
	
	/**
	 * 设置标题
	 * @param text
	 */
	public void setTitle(String text){
		this.labTitle.setText(text);
	}
	/**
	 * 进度指示器可见性
	 * @param value
	 */
	public void setHeaderProgressVisibility(int value) {
		this.prsHeader.setVisibility(value);
		// A visible progress indicator hides the new-appraisal button. Any other value, such as
		// GONE or INVISIBLE, shows it again.
		if (value == View.VISIBLE) {
			btnNewPJ.setVisibility(View.GONE);
		} else {
			btnNewPJ.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNew:
		case R.id.btnMy:
		case R.id.btnGJ:
		case R.id.btnDR:
			switchTab(v.getId());
			break;
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnNewPJ:
			Utility.showToast(this, R.string.pingjiuadd_search_title,Toast.LENGTH_LONG);
			Intent intent = new Intent(this, Search.class);
			// Opens Search with the action "PingJiu", after a toast telling the user to search
			// first.
			intent.setAction("PingJiu");
			startActivity(intent);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{		
	    return super.onKeyDown(keyCode, event);
	}	
}
