/*
 * Shows the wines that match the filters carried in the launching Intent. onStart reads the extras
 * once for each new Intent and passes them to loadData, which builds a SearchWine request and runs
 * it on an AsyncTaskRequestAPI. Its listener parses the JSON reply into Wine objects, and
 * bindListView fills the list, the count in the title and the empty panel. Tapping a row routes by
 * the Intent action to the rating, cellar or info screen. The create buttons open wine entry
 * prefilled from the same extras.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.List;

public class SearchResult extends Activity implements View.OnClickListener{
	private TextView labTitle;
	private Button btnBack, btnCreate1, btnFastCreate;
	private ProgressBar prsHeader;
	private LinearLayout pnlWhenEmpty;

	private ListView listView;
	
	private WineAdapter adapter = null;
	/**
	 * A single request is tracked: a new load cancels one still running, and onDestroy cancels it
	 * too.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	private String action = null;
	/**
	 * The Intent last loaded, compared by reference in onStart so that coming back from another
	 * screen does not repeat the query.
	 */
	private Intent fromIntent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		initView();
	}
	
	private void initView() {
		labTitle = (TextView)findViewById(R.id.labTitle);
		btnBack  = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		prsHeader = (ProgressBar)findViewById(R.id.progHeader);
		
		pnlWhenEmpty = (LinearLayout)findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		
		((Button)findViewById(R.id.btnCreate)).setOnClickListener(this);
		btnCreate1 = (Button)findViewById(R.id.btnCreate1);
		btnCreate1.setOnClickListener(this);
		btnFastCreate = (Button)findViewById(R.id.btnFastCreate);
		btnFastCreate.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView positions count header rows but the adapter does not, so the header
				// count is subtracted.
				Wine wine = (Wine) adapter.getItem(position - listView.getHeaderViewsCount());
				
				// Same routing as choosing a suggestion in Search, except this screen stays open
				// so the user can return to the list.
				if(Search.ACTION_PINGJIU.equals(action)) {			// 跳转至　评酒
					if(wine.Vintages != null && wine.Vintages.size() > 0) {
						Intent intent = new Intent(SearchResult.this, PingJiuAdd.class);
						intent.putExtra("WineId", wine.WineId);
						intent.putExtra("Year", wine.Vintages.get(0).Year);
						startActivity(intent);
					} else {
						Utility.showToast(view.getContext(), "缺少年份信息，暂不能点评", Toast.LENGTH_SHORT);
					}
				} else if(Search.ACTION_CANGJIU.equals(action)) {		// 跳转至　藏酒
					if(wine.Vintages != null && wine.Vintages.size() > 0) {
						Intent intent = new Intent(SearchResult.this, CangJiuAdd.class);
						intent.putExtra("WineId", wine.WineId);
						intent.putExtra("Year", wine.Vintages.get(0).Year);
						startActivity(intent);
					} else {
						Utility.showToast(view.getContext(), "缺少年份信息，暂不能点评", Toast.LENGTH_SHORT);
					}
				} else {
					Intent intent = new Intent(SearchResult.this, WineInfoTabs.class);
					intent.putExtra("WineId", wine.WineId);
					if(wine.Vintages != null && wine.Vintages.size() > 0)
						intent.putExtra("Year", wine.Vintages.get(0).Year);
					startActivity(intent);
				}
			}
		});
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
	
	@Override
	protected void onStart() {
		super.onStart();
		// Compared by identity, so only an Intent that differs from the one last loaded triggers a
		// reload.
		if(getIntent() != fromIntent) {
			fromIntent = getIntent();
			action = fromIntent.getAction();
			Utility.println("SearchResult onStart action=" + action);
			// Year defaults to -1 when absent, which loadData treats as no year filter.
			loadData(
					fromIntent.getStringExtra("Barcode"),
					fromIntent.getStringExtra("Name"),
					fromIntent.getStringExtra("Country"),
					fromIntent.getStringExtra("Type"),
					fromIntent.getStringExtra("Brand"),
					fromIntent.getStringExtra("PriceBegin"),
					fromIntent.getStringExtra("PriceEnd"),
					fromIntent.getStringExtra("Recommend"),
					fromIntent.getIntExtra("Year", -1),
					fromIntent.getStringExtra("OverallScore"),
					fromIntent.getStringExtra("Vinifera")
					);		
		}
	}
	
	private void loadData(String barcode, String name, String country, String type, String brand,
			String priceBegin, String priceEnd, String recommendBegin,
			int year, String overallScore, String vinifera){
		// An AsyncTask can execute only once, so each load creates a fresh task after cancelling
		// any that is still running.
		if(taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);
		// 显示进入状态
		prsHeader.setVisibility(View.VISIBLE);
		// The inline create button stays hidden while loading; it reappears afterwards only for
		// info or no-action searches.
		btnCreate1.setVisibility(View.GONE);
		// 请求HTTP做异步数据加载
		RequestPacket pkg = new RequestPacket(); // 该类表示客户端请求封包
		pkg.servicePath = "/WineService/";
		pkg.action = "SearchWine";
		// Limits the reply to the fields the list and the routing use, including vintage year,
		// price and appraisal values.
		pkg.addArgument("fields", "WineId,Name,EName,Country,PicUrl,Vintages.Year,Vintages.Price,Vintages.Appraise.Recommend,Vintages.Appraise.OverallScore"); //指定服务器返回的字段
		
		// 添加过滤条件
		if(name != null && name.length() > 0)
			pkg.addArgument("name", name);
		if(barcode != null && barcode.length() > 0)
			pkg.addArgument("barcode", barcode);
		if(country != null && country.length() > 0)
			pkg.addArgument("country", country);
		if(type != null && type.length() > 0)
			pkg.addArgument("type", type);
		if(brand != null && brand.length() > 0)
			pkg.addArgument("brand", brand);
		if(priceBegin != null && priceBegin.length() > 0)
			pkg.addArgument("priceBegin", priceBegin);
		if(priceEnd != null && priceEnd.length() > 0)
			pkg.addArgument("priceEnd", priceEnd);
		if(recommendBegin != null && recommendBegin.length() > 0)
			pkg.addArgument("recommendBegin", recommendBegin);
		// Year is numeric, so the -1 default, rather than an empty string, marks it as absent.
		if(year >= 0)
			pkg.addArgument("year", year);
		if(overallScore != null && overallScore.length() > 0)
			pkg.addArgument("overallScore", overallScore);
		if(vinifera != null && vinifera.length() > 0)
			pkg.addArgument("vinifera", vinifera);
		
		// 异步请求，处理完成后回调
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket responsePacket) {
				// 关闭进度框
				prsHeader.setVisibility(View.GONE);
				// Creating a new wine is offered only when the search is not for rating or
				// cellaring one.
				if(action == null || Search.ACTION_INFO.equals(action)){
					btnCreate1.setVisibility(View.VISIBLE);
				}
				
				if(responsePacket.Error != null) {
					Utility.showToast(SearchResult.this, responsePacket.Error.Message, Toast.LENGTH_LONG);
				} else {
					List<Wine> dataSource = new ArrayList<Wine>();
					// A reply of two characters or fewer, such as an empty JSON array, is treated
					// as no results and leaves the list empty.
					if(responsePacket.ResponseHTML.length() > 2){	// 有数据行就继续
						dataSource = Wine.parseJsonArray(responsePacket.ResponseHTML);
					}
					bindListView(dataSource);
				}
			}
		});
		// 异步方式执行
		taskRequest.execute(pkg);
	}
	
	private void bindListView(List<Wine> dataSource){
		if(adapter == null) {
			adapter = new WineAdapter(this, dataSource);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// The title shows the result count through the search_result_title format string, and the
		// empty panel appears when the count is 0.
		labTitle.setText(getString(R.string.search_result_title,
				dataSource.size()));
		
		if(dataSource.size() <= 0)
			pnlWhenEmpty.setVisibility(View.VISIBLE);
		else
			pnlWhenEmpty.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops an unfinished request when the screen is destroyed.
		if(taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		// Both create buttons pass on the search's name, country, type, brand and barcode so
		// WineAdd can prefill them; extras that were never set arrive as null.
		case R.id.btnCreate:
		case R.id.btnCreate1:
			intent = new Intent(this, WineAdd.class);
			intent.putExtra("Name", fromIntent.getStringExtra("Name"));
			intent.putExtra("Country", fromIntent.getStringExtra("Country"));
			intent.putExtra("Type", fromIntent.getStringExtra("Type"));
			intent.putExtra("Brand", fromIntent.getStringExtra("Brand"));
			intent.putExtra("Barcode", fromIntent.getStringExtra("Barcode"));
			startActivity(intent);
			finish();
			break;
		case R.id.btnFastCreate:
			// The quick-add screen receives only the name and the barcode.
			intent = new Intent(this, WineFastAdd.class);
			intent.putExtra("Name", fromIntent.getStringExtra("Name"));
			intent.putExtra("Barcode", fromIntent.getStringExtra("Barcode"));
			startActivity(intent);
			finish();
			break;
		}
	}
}
