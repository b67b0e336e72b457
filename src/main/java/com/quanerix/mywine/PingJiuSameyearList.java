/*
 * Shows the wines the server returns for a SearchSameWine query on the given wine id. onCreate
 * reads the id, then loadData runs one asynchronous request. The response is parsed and replaces
 * the contents of wineList, the list the adapter holds, and the adapter is notified. Tapping a
 * wine that has at least one vintage opens WineInfoTabs for that wine and its first vintage year.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.List;

public class PingJiuSameyearList extends Activity implements
		View.OnClickListener {

	private ProgressBar progHeader;
	private Button btnBack;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingjiu_sameyear_list);
		initView();

		getParameters(); // 获取参数
		// loadData runs right after getParameters whatever the id check found.
		loadData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The adapter is created later in this method, but it exists before any
						// click can arrive.
						Wine item = (Wine) adapter.getItem(position);
						// Wines without vintage data only show a toast, since the details screen
						// needs a year.
						if(item.Vintages == null || item.Vintages.size()<=0) {
							Utility.showToast(view.getContext(), "缺少年份信息，暂不能点评", Toast.LENGTH_SHORT);
							return;
						} 
						Intent intent = new Intent(
								PingJiuSameyearList.this,
								WineInfoTabs.class);
						intent.putExtra("WineId", item.WineId);
						if(item.Vintages != null && item.Vintages.size() > 0) {
							intent.putExtra("Year", item.Vintages.get(0).Year);
						}
						startActivity(intent);
					}
				});
		wineList = new ArrayList<Wine>();
		adapter = new WineAdapter(this, wineList);
		listView.setAdapter(adapter);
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

	private WineAdapter adapter;
	private List<Wine> wineList = null;
	private AsyncTaskRequestAPI taskRequest = null;

	private Integer wineId;

	private void getParameters() 
	{
		wineId = this.getIntent().getIntExtra("WineId", 0);
		// A missing or non-positive id shows a dialog whose OK button finishes the activity.
		if(wineId!=null&&wineId<=0){
			AlertDialog.Builder alertLogin = new AlertDialog.Builder(this);
			alertLogin.setTitle(getString(R.string.alert_title));
			alertLogin.setMessage(getString(R.string.alert_ParameterErr));
			alertLogin.setNeutralButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}});
			alertLogin.create().show();	
		}
	}

	private void loadData() {
		// Cancels a request that is still running so that only the newest response fills the list.
		if (taskRequest != null
				&& taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);

		taskRequest = new AsyncTaskRequestAPI(this);
		progHeader.setVisibility(View.VISIBLE);

		RequestPacket p = new RequestPacket();
		p.servicePath = "/WineService/";
		p.action = "SearchSameWine";
		// Limits the response to the fields the list and the click handler use.
		p.addArgument("fields", "WineId,Name,EName,Country,PicUrl,"
						+ "Vintages.Year");
		p.addArgument("wineId", wineId);
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket rp) {

				progHeader.setVisibility(View.GONE);

				if (rp.Error != null) {
					Utility.showToast(PingJiuSameyearList.this, rp.Error.Message,
							Toast.LENGTH_LONG);
				} else {
					List<Wine> list = new ArrayList<Wine>();
					// A body of two characters or fewer, such as "[]", counts as no results and
					// leaves the list empty.
					if (rp.ResponseHTML.length() > 2) {

						list = Wine.parseJsonArray(rp.ResponseHTML);
						// A body that fails to parse shows the timeout toast and leaves the
						// current list as it was.
						if (list == null) {
							Utility.showToast(PingJiuSameyearList.this,R.string.alert_Timeout, Toast.LENGTH_LONG);
							return;
						}
					}

					// The same list instance is refilled in place, so the adapter sees the new
					// items when notified.
					wineList.clear();
					if (list != null && list.size() > 0) {
						wineList.addAll(list);
					}
					adapter.notifyDataSetChanged(); // 列表改变，通知改变界面
				}
			}
		});
		taskRequest.execute(p);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		default:
			break;
		}
	}

}
