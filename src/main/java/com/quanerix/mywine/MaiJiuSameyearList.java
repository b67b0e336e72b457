/*
 * Lists the wine items that SearchSameItem returns for the WineId passed in the launching intent,
 * fetched in one request with no paging. onCreate calls initView, getParameters and loadData in
 * that order. initView must run first, because loadData and its callback use the progress bar and
 * the adapter it creates. The adapter holds wineItemList, which each successful response clears
 * and refills in place.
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
import com.quanerix.mywine.entity.WineItem;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.List;

public class MaiJiuSameyearList extends Activity implements View.OnClickListener{
	
	private ProgressBar progHeader;
	private Button btnBack;	
	private ListView listView;

	/**
	 * Set from getIntExtra with a default of 0, so it is never null once getParameters has run.
	 */
	private Integer wineId;	
	private WineItemAdapter adapter;
	/**
	 * The same list object the adapter was given, so it must be changed in place rather than
	 * reassigned.
	 */
	private List<WineItem> wineItemList = null;
	private AsyncTaskRequestAPI taskRequest = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.maijiu_sameyear_list);
   
    	initView();
    	getParameters();
    	loadData();    	 	
    	}
    	
    
    private void initView()
    {
		progHeader = (ProgressBar) findViewById(R.id.progHeader);	
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		listView = (ListView)findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				WineItem item = (WineItem)adapter.getItem(position);
				if (item.Wine_2!=null){
					//转入葡酒详情页面
					Intent intent = new Intent(MaiJiuSameyearList.this, MaiJiuDetail.class);
					intent.putExtra("WineItemId", item.ItemId);
					intent.putExtra("WineId", item.WineId);
					if (item.Wine_2.Vintages != null && item.Wine_2.Vintages.size() > 0) {
						intent.putExtra("Year", item.Wine_2.Vintages.get(0).Year);
					}
					startActivity(intent);
				}
			}
		});
		
		//初始化
		wineItemList = new ArrayList<WineItem>();
		adapter = new WineItemAdapter(MaiJiuSameyearList.this, wineItemList); 
        listView.setAdapter(adapter);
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
     * 获取参数
     */
    private void getParameters() {
    	Intent intent = getIntent();
		wineId = intent.getIntExtra("WineId", 0);
		// A missing or non-positive WineId opens a dialog whose OK button finishes the activity.
		if (wineId <=0){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create().show();
		}
    }
    
    private void loadData() {
    	if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
    		taskRequest.cancel(true);
    	}
    	taskRequest = new AsyncTaskRequestAPI(this);
    	progHeader.setVisibility(View.VISIBLE);
    	
    	RequestPacket rp = new RequestPacket();
		rp.servicePath = "/WineShopService/";
		rp.action = "SearchSameItem";
		rp.addArgument("fields", "ItemId,WineId,Price,Wine.Name,Wine.EName,Wine.Country,Wine.PicUrl,Wine.Vintages.Year,Wine.Vintages.Appraise.Recommend,Wine.Vintages.Appraise.OverallScore,ShopId,WineShop.Name,WineShop.CityId");
		rp.addArgument("wineId", wineId);
		
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket resp) {
				progHeader.setVisibility(View.GONE);			
				if (resp.Error!=null){
					Utility.showToast(MaiJiuSameyearList.this, resp.Error.Message, Toast.LENGTH_LONG);
				}else{
					// Starts empty, so a body of two characters or fewer clears the displayed
					// list.
					List<WineItem> items = new ArrayList<WineItem>();
					if (resp.ResponseHTML.length()>2){
						items = WineItem.parseJsonArray(resp.ResponseHTML);
						// A parse result of null shows the timeout toast and returns before
						// clearing, so the previous items stay on screen.
						if (items==null) {
							Utility.showToast(MaiJiuSameyearList.this, R.string.alert_Timeout, Toast.LENGTH_LONG);
							return;
						}
					}
					// Clears in place so the adapter's list reflects the new items after
					// notifyDataSetChanged.
					wineItemList.clear();
					if (items !=null && items.size()>0) wineItemList.addAll(items);					
					adapter.notifyDataSetChanged();
				}
			}
		});
		taskRequest.execute(rp);		
    }
    
	/**
	 * Only the back button is handled here; clicks from any other view do nothing.
	 */
	public void onClick(View v) {
		if (v.getId()==R.id.btnBack){
			finish();
		}

	}
   
}
