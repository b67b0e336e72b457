/*
 * Shows a paged, filterable and sortable list of wine items fetched from the server. getParameters
 * copies the search criteria from the launching intent into fields. loadData sends those criteria
 * with the current page number, and its callback either replaces or extends the static wineItems
 * list that the adapter displays. Header pulls, sort buttons and an accepted filter result each
 * reset pageIndex to 1, so the next response clears the list first. A footer pull asks for
 * pageIndex, which moves forward only after a full page arrives. The first load runs from onResume
 * while no adapter exists yet.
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
import com.quanerix.mywine.entity.WineItem;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements both pull listeners, so header and footer gestures on either pull view call back into
 * this activity.
 */
public class MaiJiuList extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	
	/**
	 * Request code that onActivityResult checks before applying criteria returned by the filter
	 * screen.
	 */
	private static final int REQ_CODE_FILTER = 111;
	
	/**
	 * Items requested per page; a response with at least this many items means another page may
	 * exist.
	 */
	private final static int PAGE_SIZE = 15;
	private TextView labTitle;
	private ProgressBar progHeader;
	private Button btnBack;
	private Button btnSearch;
	private PullToRefreshView mPullToRefreshView;
	private PullToRefreshView pnlWhenEmpty;
	private LinearLayout pnlResult;
	private ListView listView;

	/**
	 * One-based page sent with the next request; it is reset to 1 to start over and incremented
	 * only after a full page is received.
	 */
	private int pageIndex = 1;
	/**
	 * Stays null until the first successful response reaches bindView; onResume uses the null to
	 * decide whether an initial load is still needed.
	 */
	private WineItemAdapter adapter = null;
	
	private String barcode; //条形码
	private String country; 
	private int wineId;
	private String year; 
	private String type; 
	private String name;
	private String overallScore; 
	private String vintage; 
	private String recommendBegin;
	private String recommendEnd;
	private String priceBegin;
	private String priceEnd;
	private String cityId;
    private String orderBy;
	//Button
    private Button btnSortByDefault;
    private Button btnSortByPrice;
    private Button btnSortByTJD;
    private Button btnSortByYear;
    private Button btnFilter;
    
	/**
	 * The adapter is built over this very list, so it is cleared and filled in place rather than
	 * reassigned; being static, its contents outlive any single instance of the activity.
	 */
	public static List<WineItem> wineItems = new ArrayList<WineItem>();
    
	/**
	 * The latest request; a running one is cancelled before a new one starts and when the activity
	 * is destroyed.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// getParameters currently returns true in every case, so the layout is always set.
    	if(!getParameters()) return;
    	
    	setContentView(R.layout.maijiu_list);
        
    	initView();
    	}
    
    private void initView()
    {
    	labTitle = (TextView) findViewById(R.id.labTitle);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);	
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSearch = (Button) findViewById(R.id.btnCreate);
		btnSearch.setOnClickListener(this);
		
		btnSortByDefault = (Button) findViewById(R.id.btnSortByDefault);
		btnSortByDefault.setOnClickListener(this);
		btnSortByPrice =(Button) findViewById(R.id.btnSortByPrice);
		btnSortByPrice.setOnClickListener(this);
		btnSortByPrice.setTag(4);
		btnSortByTJD =(Button) findViewById(R.id.btnSortByTJD);
		btnSortByTJD.setOnClickListener(this);
		btnSortByTJD.setTag(1);
		btnSortByYear =(Button) findViewById(R.id.btnSortByYear);
		btnSortByYear.setOnClickListener(this);
		btnSortByYear.setTag(6);
		btnFilter =(Button) findViewById(R.id.btnFilter);
		btnFilter.setOnClickListener(this);

		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setEnableFooterRefresh(true);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        
        pnlWhenEmpty = (PullToRefreshView)findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);
		pnlResult = (LinearLayout)findViewById(R.id.pnlResult);
		pnlResult.setVisibility(View.GONE);
		listView = (ListView)findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Subtracts the header views from the clicked position, e.g. with one header view
				// a tap on the first item arrives as 1 and becomes 0.
				position = position - listView.getHeaderViewsCount();
				WineItem item = (WineItem)adapter.getItem(position);
				// Only items carrying Wine_2 open the detail screen, which also gets the first
				// vintage's year when one exists.
				if (item.Wine_2!=null){
					//转入葡酒详情页面
					Intent intent = new Intent(MaiJiuList.this, MaiJiuDetail.class);
					intent.putExtra("WineItemId", item.ItemId);
					intent.putExtra("WineId", item.WineId);
					if (item.Wine_2.Vintages != null && item.Wine_2.Vintages.size() > 0) {
						intent.putExtra("Year", item.Wine_2.Vintages.get(0).Year);
					}
					startActivity(intent);
				}
			}
		});
    }
    

    
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    	// Loads only while no adapter exists, so returning from the detail or search screens keeps
    	// the current list and page.
    	if (adapter == null) {
	    	pageIndex = 1;
	    	loadData();
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    /**
     * 获取参数
     */
    private boolean getParameters() {
    	// Missing string extras leave their fields null and a missing wineId leaves 0; loadData
    	// treats both as not set.
    	Intent intent = getIntent();
		barcode = intent.getStringExtra("barcode");
		country = intent.getStringExtra("country");
		wineId = intent.getIntExtra("wineId", 0);
		year = intent.getStringExtra("year");
		type = intent.getStringExtra("type");
		name = intent.getStringExtra("name");
		overallScore = intent.getStringExtra("overallScore");
		vintage = intent.getStringExtra("vintage");
		recommendBegin = intent.getStringExtra("recommendBegin");
		recommendEnd = intent.getStringExtra("recommendEnd");
		priceBegin = intent.getStringExtra("priceBegin");
		priceEnd = intent.getStringExtra("priceEnd");
		cityId = intent.getStringExtra("cityId");
		orderBy = intent.getStringExtra("orderBy");
    	return true;
    }
    
	//刷新触发事件
	public void onHeaderRefresh(PullToRefreshView view) {
		// Restarts from page 1 so the response replaces the list, then scrolls back to the top.
		pageIndex = 1;
		loadData();
		listView.setSelectionAfterHeaderView();
	}
	/**
	 * Requests pageIndex, which the previous full page has already advanced.
	 */
	public void onFooterRefresh(PullToRefreshView view) {
		loadData();
	}
    
    private void loadData() {
    	// Cancels a request that is still running so a superseded one is not left in flight.
    	if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
    		taskRequest.cancel(true);
    	}
    	taskRequest = new AsyncTaskRequestAPI(this);
    	// The progress bar replaces the search button until the callback swaps them back.
    	progHeader.setVisibility(View.VISIBLE);
    	btnSearch.setVisibility(View.GONE);
    	
    	RequestPacket rp = new RequestPacket();
		rp.servicePath = "/WineShopService/";
		rp.action = "SearchWineItem";
		rp.addArgument("fields", "ItemId,WineId,Price,Wine.Name,Wine.EName,Wine.Country,Wine.PicUrl,Wine.Vintages.Year,Wine.Vintages.Appraise.Recommend,Wine.Vintages.Appraise.OverallScore,ShopId,WineShop.Name,WineShop.CityId");
		rp.addArgument("pageIndex", pageIndex);
		rp.addArgument("pageSize", PAGE_SIZE);
		// Sends only the criteria that are set; wineId counts as set only when positive.
		if (barcode != null) rp.addArgument("barcode",barcode);
		if (country != null) rp.addArgument("country",country);
		if (wineId > 0) rp.addArgument("wineId", String.valueOf(wineId));
		if (year != null) rp.addArgument("year", year);
		if (type != null) rp.addArgument("type", type);
		if (name != null) rp.addArgument("name", name);
		if (overallScore != null) rp.addArgument("overallScore",overallScore);
		if (vintage != null) rp.addArgument("vintage", vintage);
		if (recommendBegin != null) rp.addArgument("recommendBegin", recommendBegin);
		if (recommendEnd != null) rp.addArgument("recommendEnd", recommendEnd);
		if (priceBegin != null) rp.addArgument("priceBegin", priceBegin);
		if (priceEnd != null) rp.addArgument("priceEnd", priceEnd);
		if (cityId != null) rp.addArgument("cityId", cityId);
		if (orderBy != null) rp.addArgument("orderBy", orderBy);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket resp) {
				progHeader.setVisibility(View.GONE);
		    	btnSearch.setVisibility(View.VISIBLE);
				mPullToRefreshView.onFooterRefreshComplete();				
				// Clearing happens before the error check, so a failed first-page request also
				// empties the list.
				if (pageIndex == 1) wineItems.clear(); //原地清空，适配器仍持有同一列表
				
				// On a first-page error the list is redrawn empty and both header refreshes end;
				// on a later page, pageIndex is unchanged, so the next footer pull asks for the
				// same page again.
				if (resp.Error!=null){
					Utility.showToast(MaiJiuList.this, resp.Error.Message, Toast.LENGTH_LONG);
					if (pageIndex == 1){
						if (adapter != null) adapter.notifyDataSetChanged();
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
				}else{
					List<WineItem> items = null;
					// A body of two characters or fewer is not parsed and is handled as having no
					// items.
					if (resp.ResponseHTML.length()>2){
						items = WineItem.parseJsonArray(resp.ResponseHTML);						
					}
					if (items !=null && items.size()>0) wineItems.addAll(items);					
					bindView();
					
					if (pageIndex == 1){
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
					
					// With PAGE_SIZE 15, a page of 15 items moves pageIndex from 1 to 2 and keeps
					// the footer enabled, while a page of 9 items turns the footer off.
					if (items!=null && items.size()>=PAGE_SIZE){ //可能还有下一页
						mPullToRefreshView.setEnableFooterRefresh(true);
						pageIndex++;
					}else{
						mPullToRefreshView.setEnableFooterRefresh(false);
					}
				}
			}
		});
		taskRequest.execute(rp);		
    }
    
    /**
     * Creates the adapter over the shared list on the first call and only notifies it afterwards,
     * then sets the title from the count and shows either the empty panel or the results panel.
     */
    private void bindView(){
    	if (adapter==null){
	    	adapter = new WineItemAdapter(MaiJiuList.this, wineItems); 
	        listView.setAdapter(adapter);
    	}else{
    		adapter.notifyDataSetChanged();
    	}
        
        labTitle.setText(getString(R.string.maijiu_list_title,adapter.getCount()));
        
        if (adapter.getCount()<=0){
        	pnlWhenEmpty.setVisibility(View.VISIBLE);
    		pnlResult.setVisibility(View.GONE);
    	}else{
    		pnlWhenEmpty.setVisibility(View.GONE);
    		pnlResult.setVisibility(View.VISIBLE);
    	}
    }
    
	/**
	 * Cancels any running request so it is not left going after the activity is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
    	if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
    		taskRequest.cancel(true);
    	}		    	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
		case R.id.btnCancel:
			finish();
			break;
		case R.id.btnCreate:
			startActivity(new Intent(this, MaiJiuSearch.class));
			break;
		case R.id.btnSortByDefault:
			// The default sort sends "0" and resets every sort icon without touching any tag.
			orderBy = "0";
			pageIndex = 1;
			loadData();
			//设置sort_image
			setDefaultSortIcon();
			break;
		// The tag starts at 4 and is sent as orderBy; "3" shows the descending icon and anything
		// else the ascending one, then the tag becomes 7 minus itself, so clicks alternate 4, 3,
		// 4.
		case R.id.btnSortByPrice:
			orderBy = ((Button)v).getTag().toString();
			// Page 1 makes the response replace the list instead of appending to it.
			pageIndex = 1;
			loadData();
			//设置sort_image
			setDefaultSortIcon();
			//点击后只显示正确的升或者降图标
			if(orderBy.equals("3"))
				btnSortByPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_desc, 0);
			else
				btnSortByPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_asc, 0);
			//设置tag，在3和4之间切换
			btnSortByPrice.setTag( 7-(Integer)btnSortByPrice.getTag());
			break;
		// Same toggle as price, with codes 1 and 2 and a tag of 3 minus itself, so clicks
		// alternate 1, 2, 1, with "1" shown as descending.
		case R.id.btnSortByTJD:
			//1,2
			orderBy = ((Button)v).getTag().toString();
			pageIndex = 1;
			loadData();
			//设置sort_image
			setDefaultSortIcon();
			//点击后只显示正确的升或者降图标
			if(orderBy.equals("1"))
				btnSortByTJD.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_desc, 0);
			else
				btnSortByTJD.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_asc, 0);
			//设置tag
			btnSortByTJD.setTag( 3-(Integer)btnSortByTJD.getTag());
			break;
		// Same toggle again with codes 6 and 5 and a tag of 11 minus itself; "5" shows the
		// descending icon.
		case R.id.btnSortByYear:
			orderBy = ((Button)v).getTag().toString();
			pageIndex = 1;
			loadData();
			//设置sort_image
			setDefaultSortIcon();
			//点击后只显示正确的升或者降图标
			if(orderBy.equals("5"))
				btnSortByYear.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_desc, 0);
			else
				btnSortByYear.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_asc, 0);
			//设置tag
			btnSortByYear.setTag( 11-(Integer)btnSortByYear.getTag());
			break;
		case R.id.btnFilter:
			Intent intent = new Intent(MaiJiuList.this, MaiJiuFilter.class);
			// The chosen criteria come back through onActivityResult under REQ_CODE_FILTER.
			startActivityForResult(intent, REQ_CODE_FILTER);
			break;
		}
	}
	
	/**
	 * Puts the neutral icon on all three sort buttons; the clicked button then sets its own
	 * direction icon.
	 */
	private void setDefaultSortIcon(){
		btnSortByPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_none, 0);
		btnSortByTJD.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_none, 0);
		btnSortByYear.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_none, 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("MaiJiuList.onActivityResult requestCode:"+requestCode);
		
		// Each criterion is overwritten only when the filter returned it, so absent ones keep
		// earlier values. Range ends are copied together with their begin value and may become
		// null. The list then reloads from page 1.
		if (requestCode == REQ_CODE_FILTER && resultCode == RESULT_OK) {
			if (data.getStringExtra("country")!=null) country = data.getStringExtra("country");
			if (data.getStringExtra("type")!=null) type = data.getStringExtra("type");
			if (data.getStringExtra("recommendBegin")!=null){
				recommendBegin = data.getStringExtra("recommendBegin");
				recommendEnd = data.getStringExtra("recommendEnd");
			}
			if (data.getStringExtra("priceBegin")!=null){
				priceBegin = data.getStringExtra("priceBegin");
				priceEnd = data.getStringExtra("priceEnd");
			}
			if (data.getStringExtra("cityId")!=null){
				cityId = data.getStringExtra("cityId");
			}
			pageIndex = 1;
			loadData();
		}
	}
	
}
