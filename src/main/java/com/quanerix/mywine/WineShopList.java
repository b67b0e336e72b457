/*
 * Shows a paged, searchable list of wine shops fetched from the remote "/WineShopService/" search
 * action, with pull-down refresh and pull-up loading of further pages. loadData builds a request
 * from the current pageIndex and from two filters kept as view tags: a city id on btnCity and a
 * name keyword on btnCreate. It runs the request in an AsyncTaskRequestAPI, and its completion
 * listener appends the rows to shopList, which WineShopAdapter reads in place. refresh resets to
 * page 1 and is called by the header pull, the search button, a city choice and the refresh menu
 * item; the footer pull calls loadData directly for the next page. pnlWhenEmpty replaces the list
 * whenever the first page comes back empty.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.WineShop;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WineShopList extends Activity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {
	
	/**
	 * Used both as the requested pageSize and as the threshold for another page: a reply of 15
	 * rows enables footer loading, fewer disables it.
	 */
	private static final int PAGE_SIZE = 15;	//分页大小
	/**
	 * Request code matched in onActivityResult to recognise the city picker's reply.
	 */
	private static final int RESULT_REQUEST_CITY = 103;	//选择城市

	private Button btnBack;						//返回按钮
	/**
	 * Its tag holds the trimmed search keyword as a String, or null for no name filter; loadData
	 * sends it as "name".
	 */
	private Button btnCreate;					//搜索按钮	
	private Button btnHistory;					//足迹
	private RelativeLayout pnlKeyword;			//搜索框
	private EditText txtKeyword;				//搜索关键字
    private Button btnDoSearch;					//搜索确认		
	private TextView labTitle;					//标题文字
	/**
	 * Its tag holds the chosen city id as an Integer, or null for nationwide; loadData sends it as
	 * "cityId".
	 */
	private Button btnCity;						//选择城市

	ListView listView;							//列表
    PullToRefreshView mPullToRefreshView;		//自定义ScrollView,用来实现上拉下拉刷新
    PullToRefreshView pnlWhenEmpty;				//数据为空时
    private ProgressBar progHeader;				//上部快速加载条
    
	private WineShopAdapter adapter;			//列表绑定适配器
	/**
	 * The adapter receives this same instance, so rows appended here show up after
	 * notifyDataSetChanged; it is created once in initView and never replaced.
	 */
	private List<WineShop> shopList = null;		//酒商列表	
	
	private boolean haveMore = true;			//是否有下页的标志
	/**
	 * Next page to request, 1-based; it advances only after a full page arrives.
	 */
	private int pageIndex = 1;					//当前分页序号
	public static boolean requestRefresh = true;
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.wine_shop);
        
        // initView must run first, because loadData uses progHeader, the title buttons and
        // shopList.
        initView();
        loadData();
    }
	

	@Override
	protected void onResume() {
		super.onResume();
	    // Analytics session tracking, paired with the call in onPause.
	    MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
	}
		
	/**
	 * 初始化各界面组件
	 */
    
    private void initView()
    {    	
    //标题栏
	labTitle = (TextView) findViewById(R.id.labTitle);
		
    btnBack = (Button) findViewById(R.id.btnBack);
    btnBack.setOnClickListener(this);
    
    btnCreate = (Button) findViewById(R.id.btnCreate);
    btnCreate.setOnClickListener(this);
    
    btnHistory = (Button) findViewById(R.id.btnHistory);
    btnHistory.setOnClickListener(this);
    
    btnCity = (Button) findViewById(R.id.btnCity);
    btnCity.setOnClickListener(this);
    
    //搜索框
    pnlKeyword = (RelativeLayout) findViewById(R.id.pnlKeyword);
    
	txtKeyword = (EditText) findViewById(R.id.txtKeyword);
	
	btnDoSearch = (Button) findViewById(R.id.btnDoSearch);
	btnDoSearch.setOnClickListener(this);
	
	
	//List View
	listView = (ListView) findViewById(R.id.ListView01);
	
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The position counts header views, so they are subtracted before indexing the
				// adapter; with one header, position 3 maps to item 2.
				WineShop shop = (WineShop) adapter.getItem(position-listView.getHeaderViewsCount());
				Intent nextActivity = new Intent(WineShopList.this, WineShopDetail.class);
				nextActivity.putExtra("ShopId", shop.ShopId);
				startActivity(nextActivity);
			}
		});
    
	//滚动Scroll View
	mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
	mPullToRefreshView.setEnableFooterRefresh(true);
	mPullToRefreshView.setOnHeaderRefreshListener(this);
	mPullToRefreshView.setOnFooterRefreshListener(this);

	//当没有数据时
	pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
	// Hidden until a first page returns no rows; it has its own header listener so the user can
	// pull to retry from the empty state.
	pnlWhenEmpty.setVisibility(View.GONE);
	pnlWhenEmpty.setOnHeaderRefreshListener(this);
	
	progHeader = (ProgressBar) findViewById(R.id.progHeader);

	shopList = new ArrayList<WineShop>();
    }
    
    @Override    
    public void onHeaderRefresh(PullToRefreshView view) {
        refresh();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        loadData();
    }
		
    @Override
    protected void onDestroy() {    	
    	super.onDestroy();
    	
    	// Requests cancellation of a still-running search when the screen is destroyed.
    	if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
        	taskRequest.cancel(true);
    	
    	requestRefresh = true;
    }
    
    @Override    
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item id is its string resource id, so onOptionsItemSelected can switch on the same
        // constants.
        menu.add(0,R.string.optionmenu_refresh, 1, R.string.optionmenu_refresh)
        	.setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(1,R.string.optionmenu_setting, 1, R.string.optionmenu_setting)
        	.setIcon(android.R.drawable.ic_menu_manage);
        menu.add(2,R.string.optionmenu_exit, 1, R.string.optionmenu_exit)
        	.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {        
        case R.string.optionmenu_refresh:
        	refresh();
            break;
        case R.string.optionmenu_setting:
        	//设置
        	Intent intentSetting = new Intent(this, Setting.class);
        	startActivity(intentSetting);            
        	
        	break;
        case R.string.optionmenu_exit:
        	Utility.logout(this);        	
        	
        	break;
        }
        return true;
    }
    
    private AsyncTaskRequestAPI taskRequest = null;	
    
	//开启线程去网络获取数据
	private void loadData()
	{
		// Cancels a running request before starting another, for example a refresh started during
		// a footer load.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
        	taskRequest.cancel(true);
		
		taskRequest = new AsyncTaskRequestAPI(this);
        
        // While the request runs, the progress bar replaces the title buttons; OnPostExecute
        // restores them.
        progHeader.setVisibility(View.VISIBLE);
        btnCreate.setVisibility(View.GONE);
        btnCity.setVisibility(View.GONE);
        btnHistory.setVisibility(View.GONE);
        pnlWhenEmpty.setVisibility(View.GONE);
        
	    RequestPacket rp = new RequestPacket();  
	    rp.servicePath = "/WineShopService/";  
	    rp.action = "SearchWineShop";
	    
	    //分成以后要显示的字段
	    rp.addArgument("fields", "ShopId,Name,CityId,PicUrl,Address,Phone");	    
	    
	    //设定搜索条件
	    if (btnCity.getTag() != null) rp.addArgument("cityId", (Integer) btnCity.getTag());
	    if (btnCreate.getTag() != null) rp.addArgument("name", (String) btnCreate.getTag());
	    
	    rp.addArgument("pageIndex", pageIndex);
	    rp.addArgument("pageSize", PAGE_SIZE);
	    
        
        taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
		        
				progHeader.setVisibility(View.GONE);
				btnCreate.setVisibility(View.VISIBLE);	
				btnCity.setVisibility(View.VISIBLE);
				btnHistory.setVisibility(View.VISIBLE);
				
				// A page-1 load, which is what refresh triggers, discards earlier rows before
				// anything is appended, even when the request fails.
				if (pageIndex == 1)
	        	{
	        		shopList.clear();
	        		if (adapter != null) adapter.notifyDataSetChanged();
	        	}
				
				// On error pageIndex is left unchanged, so the next footer pull asks for the same
				// page again.
				if (response.Error != null)
				{
					Utility.showToast(WineShopList.this, response.Error.Message, Toast.LENGTH_LONG);
					if (pageIndex == 1)
					{
						// Both pull views are completed, since either one may have started the
						// page-1 load; the label shows the time as hours and minutes.
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"+ StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"+ StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
					else
					{
						mPullToRefreshView.onFooterRefreshComplete();
					}
				}
				else
				{
					List<WineShop> newShopList = null;
					
					//得到JSon对象
					if (response.ResponseHTML.length() > 2) {				
						newShopList = WineShop.parseJsonArray(response.ResponseHTML);
					}
					
					if (newShopList != null && newShopList.size() > 0) {
						shopList.addAll(newShopList);
					}
					
					bindView();
					
					if (pageIndex == 1)
					{
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"+ StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"+ StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
					else
					{
						mPullToRefreshView.onFooterRefreshComplete();
					}
					
					// The empty panel is shown only when the first page has no rows; an empty
					// later page keeps the rows already listed.
					if (pageIndex == 1 && (newShopList == null || newShopList.size() <= 0))
					{
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					}
					else
					{
						pnlWhenEmpty.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					}
					
					//记录还有没有下页数据
					if (newShopList == null || newShopList.size() < PAGE_SIZE)
					{
						mPullToRefreshView.setEnableFooterRefresh(false);
					}
					else
					{
						mPullToRefreshView.setEnableFooterRefresh(true);
						
						//有下一页时分页序号+1
						pageIndex++;
					}
				}
			}
		});
        
        taskRequest.execute(rp);
	}

    
    /**
     * The first call creates the adapter over shopList and attaches it; later calls only notify
     * it. In either case the list or the empty panel is shown depending on the row count.
     */
    private void bindView()
    {    	
		if (adapter == null)
		{
			adapter = new WineShopAdapter(shopList);
	        listView.setAdapter(adapter);
		} 
		else
		{
			adapter.notifyDataSetChanged();
		}
		
		if (adapter.getCount() <= 0)
		{
			pnlWhenEmpty.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		else
		{
			pnlWhenEmpty.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
    }

    
	/**
	 * 检索
	 */
	private void refresh()
	{
		haveMore = true;
		// Resetting to page 1 makes the completion listener clear shopList before appending the
		// new results.
		pageIndex = 1;
		
		loadData();
		
		// Scrolls back to the first item below any header views.
		listView.setSelectionAfterHeaderView();
	}
    
    @Override
	public void onClick(View v) {
    	switch (v.getId())
		{
			case R.id.btnBack: 
				//返回按钮
				if (pnlKeyword.getVisibility() == View.VISIBLE)
				{
					pnlKeyword.setVisibility(View.GONE);
					
					Utility.closeKeyboard(this);
				} else
					finish();
				
				break;
			case R.id.btnHistory:
				//足迹
				Intent nextActivity = new Intent(this, HistoryList.class);
				startActivity(nextActivity);
				break;
			case R.id.btnCreate:
				//搜索
				pnlKeyword.setVisibility(View.VISIBLE);
				txtKeyword.requestFocus();
				break;
			case R.id.btnDoSearch:
				// A non-blank trimmed keyword filters by name; a blank one clears the filter. Both
				// reload the list from page 1.
				if (txtKeyword.getText().toString().trim().length() > 0)
				{
					btnCreate.setTag(txtKeyword.getText().toString().trim());
				} else
					btnCreate.setTag(null);
				refresh();
				
				pnlKeyword.setVisibility(View.GONE);
				Utility.closeKeyboard(this);
				
				break;
			case R.id.btnCity:
				//开启选择城市界面
				Intent intent = new Intent(this, MaiJiuDGCity.class); 
				startActivityForResult(intent, RESULT_REQUEST_CITY);
				break;
		}
	}
    
    //返回键时关闭搜索框
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		// The hardware Back key mirrors btnBack while the search panel is open; returning true
		// consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (pnlKeyword.getVisibility() == View.VISIBLE)) {
			pnlKeyword.setVisibility(View.GONE);
			Utility.closeKeyboard(this);
			return true;
		}
		
    	return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data);
	    Utility.log("onActivityResult requestCode:" + requestCode);
	    // Only an OK result from the city picker changes the filter; a cancelled pick leaves the
	    // current city in place.
	    if (requestCode == RESULT_REQUEST_CITY && resultCode == RESULT_OK)
	    {			
	    	// A missing CityId defaults to 0, and any value that is not positive selects
	    	// nationwide: the label is reset and the tag cleared, so no cityId is sent.
	    	Integer cityId = Integer.valueOf(data.getIntExtra("CityId", 0));
	    	
			if (cityId > 0)
			{
				btnCity.setText(data.getStringExtra("City"));
				btnCity.setTag(data.getIntExtra("CityId", 0));
			}
			else
			{
				btnCity.setText("全国");
				btnCity.setTag(null);
			}
			refresh();
	    }
	}	
	
	/**
	 * Displays the caller's list directly without copying it, so the activity's changes become
	 * visible after notifyDataSetChanged.
	 */
	protected class WineShopAdapter extends BaseAdapter {
		private List<WineShop> list;
		private LayoutInflater inflater = getLayoutInflater();
		
		BitmapDrawable iconLoading = null;
		BitmapDrawable iconNone = null;
		
		public WineShopAdapter(List<WineShop> list) {
			this.list = list;
			
			// The two placeholder images are decoded once per adapter and shared by all rows.
			iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_waiting));
			iconNone = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_winenone));
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < list.size()) {
				return list.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void reload(ArrayList<WineShop> list) {
			this.list = list;
		}
		
		public void addItem(WineShop wineShop) {
			list.add(wineShop);
		}
		
		public void removeItem(int position) {
			list.remove(position);
		}
		
		public List<WineShop> getAllItem() {
			return list;
		}
		
		public void clear() {
			list.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			WineShop shop = list.get(position);
			// A new row view is inflated and its child views are cached in a ViewHolder stored as
			// its tag; a recycled view reuses the holder.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.wineshop_listitem, null);
					    		
	    		holder = new ViewHolder();
	    		
	    		holder.labName = (TextView) convertView.findViewById(R.id.labName);
	    		holder.labAddress = (TextView) convertView.findViewById(R.id.labAddress);
	    		holder.labTel = (TextView) convertView.findViewById(R.id.labTel);
	    		holder.labCity = (TextView) convertView.findViewById(R.id.labCity);
	    		holder.imgThumb = (AutoImageView) convertView.findViewById(R.id.imgThumb);
	    		convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//定义图片下载完成的事件
			if (holder.imgThumb.getOnImageDownloadedListener() == null)
			{
				holder.imgThumb.setOnImageDownloadedListener(new OnImageDownloadedListener()
		    	{   			
					@Override
					public void OnImageDownloaded(String Url, String LocalFileName, boolean currentUrl) {
						if (!currentUrl)
							adapter.notifyDataSetChanged();
					}
		    	});
			}
			
			//设置图片地址后会自动下载
    	    if (shop.PicUrl != null && shop.PicUrl.startsWith("http"))
    	    {	    	
    	    	holder.imgThumb.setImageDrawable(iconLoading);
    	    	holder.imgThumb.setUrl(Utility.getThumbByPicUrl(shop.PicUrl, 90, 90));			
	    		holder.imgThumb.autoDownload();
    	    } else {
    	    	holder.imgThumb.setImageDrawable(iconNone);    	    	
    	    }
    	    
    	    holder.labName.setText(shop.Name);
    	    holder.labAddress.setText(shop.Address);
    	    holder.labTel.setText(shop.Phone);
    	    // The city id is turned into a display name by Utility.getCityName.
    	    holder.labCity.setText(Utility.getCityName(WineShopList.this, shop.CityId));
			
			return convertView;
		}
		
		/**
		 * Caches a row's child views so that getView skips findViewById on recycled rows.
		 */
		private class ViewHolder {
    		AutoImageView imgThumb;
    		TextView labCity;
    		TextView labName;
    		TextView labAddress;    		
    		TextView labTel;
    	}
	}
}
