/*
 * Lists the shops that sell one wine, with promotion sites at the top, inside a parent
 * WineAndMJDetail screen that shows the header progress indicator. onCreate reads the wine and
 * year extras, builds the views and tries to turn DaemonService.location into a city id by
 * geocoding. On first resume it fetches the promotions, then always calls loadData, which pages
 * through SearchWineItem. Page 1 clears the adapter and puts the promotions back first, and later
 * pages only append shop rows. pageIndex, orderBy, cityId and the one taskRequest are shared, so
 * refresh, sort and city change each reset pageIndex to 1 before calling loadData.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.AreaItem;
import com.quanerix.mywine.entity.Promotion;
import com.quanerix.mywine.entity.WineItem;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 卖酒当血界面
 */
public class TabMaiJiuDG extends Activity
	implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener
{
	/**
	 * cityId is set by geocoding or by the city picker; loadData sends it only when it is above 0.
	 */
	private Integer wineId, cityId;
	/**
	 * Set to -1 when the "Year" extra is absent; loadData sends year only when it is 0 or more.
	 */
	private Integer year;
	/**
	 * A response with at least this many items is taken as a full page, so footer loading stays
	 * enabled.
	 */
	private static final int PAGE_SIZE = 15;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * These values are returned straight from getItemViewType, so they must stay within
	 * 0..getViewTypeCount()-1.
	 */
	final int TYPE_WINEITEM = 0;
	final int TYPE_PROMOTION = 1;
	/**
	 * The 1-based page that the next loadData asks for. It is reset to 1 on refresh, sort or city
	 * change, and goes up only after a full page arrives.
	 */
	private int pageIndex = 1;
	private ListView listView;		//酒信息列表
	private Button btnCity;		//切换城市按钮
	private Button btnSortByPrice;
	private WineItemAdapter adapter = null;	//酒列表适配器
	/**
	 * Filled once in onResume; every page-1 load inserts these rows again ahead of the shop rows.
	 */
	public List<Promotion> promotionItems = new ArrayList<Promotion>();	//推广网站列表
	/**
	 * Sort code sent to the server: it starts at 1 and the sort button switches it between 3 and
	 * 4.
	 */
	private Integer orderBy = 1;
	private WineAndMJDetail parent = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_wine_dg);
         
        // With a bad wineId, views are never built, so listView stays null and onResume never
        // starts a request.
        if (!this.getParameters())
        	return;
        
        // The cast requires this activity to be hosted by a WineAndMJDetail; otherwise it throws
        // ClassCastException.
        parent = (WineAndMJDetail)getParent();
        this.adapter = new WineItemAdapter(this);
        this.initView();

        // A null location leaves cityId null, so the first load has no city filter.
        Location location = DaemonService.location;
        if (location != null)
        {
        	Geocoder geoCoder = new Geocoder(this);
        	//传入经纬度得到所在地点
    		List<Address> addresses=null;
    		try {
    			// A synchronous lookup asking for at most one address; an IOException leaves
    			// addresses null and the city unset.
    			addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		if (addresses!=null && addresses.size()>0)
    		{
    			Address address = addresses.get(0);
    			String city = address.getLocality();	//检测到的地址
	    		btnCity.setText("当前城市："+city+"/切换城市");
	    		// getCityId returns 0 when the locality is null or unmatched, which loadData
	    		// treats as no city filter.
	    		cityId = this.getCityId(city);
    		}
        }
    }
    
    /**
     * 检查传递参数
     */
    private boolean getParameters()
    {
    	Intent intent = getIntent();
    	wineId = intent.getIntExtra("WineId", 0);
    	// Missing extras give wineId 0, which fails the check below, and year -1.
    	year = intent.getIntExtra("Year", -1);
    	
    	// Returns false at once while the dialog is still shown; tapping OK then finishes the
    	// activity.
    	if (wineId<=0)
    	{
			//参数错误
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					TabMaiJiuDG.this.finish();
				}});
			builder.create().show();
			return false;
    	}

    	return true;
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	MobclickAgent.onResume(this);
    	
        // A null adapter means no shop list has been bound yet. This covers the first resume and
        // any resume after a failed load, because the error path never calls bindView.
        if(listView!=null && listView.getAdapter()==null){
        	pageIndex=1;
    		// Only one request runs at a time; a running one is cancelled before its replacement
    		// starts.
    		if (taskRequest!=null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
    			taskRequest.cancel(true);
    		
    		//获取推广信息
    		taskRequest = new AsyncTaskRequestAPI(this);
    		parent.setHeaderProgressVisibility(View.VISIBLE);
 	    	parent.setHeaderProgressVisibility(View.VISIBLE);
    		RequestPacket pack = new RequestPacket();
    		pack.servicePath = "/WineShopService/";
	    	pack.action = "GetWinePromotionList";
	    	pack.addArgument("wineId", wineId);
	    	pack.addArgument("sort", 1);
    	
	    	taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener(){
	            public void OnPostExecute(ResponsePacket result)
	            {
	            	parent.setHeaderProgressVisibility(View.GONE);
			    	
	            	// On error the shop list still loads; promotionItems keeps its previous
	            	// contents, which are empty on the first call.
	            	if (result.Error!=null) {
	    	    		Utility.showToast(TabMaiJiuDG.this, result.Error.Message, Toast.LENGTH_LONG);
	    	    		loadData();
	            	}else{
			   		 	List<Promotion> objs = null;
			   		 	// A body of two characters or fewer, such as an empty JSON array, is not
			   		 	// parsed.
			   		 	if (result.ResponseHTML.length()>2)
			   		 		objs = Promotion.parseJsonArray(result.ResponseHTML);
			   		 	// Clearing first stops repeated resumes from adding the same promotions
			   		 	// twice.
			   		 	promotionItems.clear();
			   		 	if (objs!=null && objs.size()>0)
			   		 	{
			   		 		promotionItems.addAll(objs);
			   		 	}
			   		 	
			   		 	// Shops load only after the promotions arrive, so page 1 can put
			   		 	// promotions first.
			   		 	loadData();
	            	}
	            }
			});
	    	taskRequest.execute(pack);

        }
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
	    MobclickAgent.onPause(this);
    }
    
    /**
     * Builds two pull-to-refresh panels: the main list panel, and pnlWhenEmpty, which bindView
     * shows in its place when nothing was found. The empty panel supports only header refresh.
     */
    private void initView(){
       mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
       mPullToRefreshView.setEnableFooterRefresh(true);
       mPullToRefreshView.setOnHeaderRefreshListener(this);
       mPullToRefreshView.setOnFooterRefreshListener(this);
       
       pnlWhenEmpty = (PullToRefreshView)findViewById(R.id.pnlWhenEmpty);
       pnlWhenEmpty.setVisibility(View.GONE);
       pnlWhenEmpty.setOnHeaderRefreshListener(this);
       
       btnCity = (Button)this.findViewById(R.id.btnCity);
       btnCity.setOnClickListener(this);
       btnSortByPrice = (Button)this.findViewById(R.id.btnSortByPrice);
       btnSortByPrice.setOnClickListener(this);
       
       listView = (ListView)this.findViewById(R.id.ListView01);
   	   listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)adapter.getItem(position-TabMaiJiuDG.this.listView.getHeaderViewsCount());
				
				int type = (Integer)map.get("type");
				if (type==TYPE_WINEITEM){
					//如果是商家信息
					Intent intent = new Intent(TabMaiJiuDG.this, MaiJiuDetail.class);
					intent.putExtra("WineItemId", (Integer)map.get("wineItemId"));
					intent.putExtra("WineId", (Integer)map.get("wineId"));
					// The "year" key exists only when the shop's wine had at least one vintage.
					if (map.containsKey("year"))
						intent.putExtra("Year", (Integer)map.get("year"));	//如果有年份则增加过来
					startActivity(intent);
				
				}else if (type==TYPE_PROMOTION){
					//如果是推广信息，判断是否有相关配置
					if (map.containsKey("target")){
						String target = (String)map.get("target");
						if (target!=null && target.length()>0) {
							try {
								// Any failure to open the link, such as no app handling the URI,
								// is caught and only logged.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
								intent.addFlags(0);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
	       });
    }
    
    /**
     * Reloads from page 1, then scrolls back to the first row after the headers.
     */
    public void onHeaderRefresh(PullToRefreshView view) {
    	pageIndex = 1;
    	this.loadData();
    	this.listView.setSelectionAfterHeaderView();
    }
    
    /**
     * No reset here: pageIndex was already advanced after the last full page, so this fetches the
     * next one.
     */
    public void onFooterRefresh(PullToRefreshView view) {
    	this.loadData();
    }
    
    /**
     * Shared by the promotion request and the shop request, and cancelled in onDestroy.
     */
    private AsyncTaskRequestAPI taskRequest = null;
    /**
     * 载入当血商家
     */
    private void loadData()
    {
	    //取得当前城市所有商家信息
    	if (taskRequest!=null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
		
		taskRequest = new AsyncTaskRequestAPI(this);
		parent.setHeaderProgressVisibility(View.VISIBLE);
	    
    	RequestPacket pack = new RequestPacket();
    	pack.servicePath = "/WineShopService/";
    	pack.action = "SearchWineItem";
    	// Besides the item's own ids and price, it asks for the shop's details and the wine's
    	// vintage years, which addWineItem reads.
    	pack.addArgument("fields", 
    			"ItemId,WineId,Price,ShopId,WineShop.ShopId,WineShop.Name,WineShop.Status,WineShop.CityId,WineShop.Address,WineShop.Phone,Wine.Vintages.Year");
    	pack.addArgument("pageIndex", pageIndex);
    	pack.addArgument("pageSize", PAGE_SIZE);
    	if (wineId!=null && wineId>0) pack.addArgument("wineId", wineId);
    	if (year!=null && year>=0) pack.addArgument("year", year);
    	if (cityId!=null && cityId>0) pack.addArgument("cityId", cityId);
    	if (orderBy!=null) pack.addArgument("orderBy", orderBy);
    	
    	taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener(){
            public void OnPostExecute(ResponsePacket result)
            {
            	parent.setHeaderProgressVisibility(View.GONE);
	    		// The footer spinner is stopped on every response, including errors.
	    		mPullToRefreshView.onFooterRefreshComplete();
	    		// Page 1 clears rows and adds the promotions before the error check, so this also
	    		// happens when the shop request fails.
	    		if (pageIndex==1){
	    			adapter.clear();
	    			if (promotionItems.size()>0){
						for (Promotion promotion : promotionItems){
							adapter.addPromotion(promotion);
						}
					}
	    		}
	    		
            	// On error pageIndex is unchanged, so the next footer pull asks for the same page
            	// again.
            	if (result.Error!=null) {
    	    		Utility.showToast(TabMaiJiuDG.this, result.Error.Message, Toast.LENGTH_LONG);
    	    		if (pageIndex==1){
    	    			pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
    	    			mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
    	    		}
            	}else{
		   		 	List<WineItem> objs = null;
		   		 	if (result.ResponseHTML.length()>2)
		   		 		objs = WineItem.parseJsonArray(result.ResponseHTML);
		   		 	if (objs!=null && objs.size()>0)
		   		 	{
		   		 		for(WineItem wi : objs){
		   		 			adapter.addWineItem(wi);
		   		 		}
		   		 	}
		   		    
		   		 	// Binding happens even when no shop came back, so page 1 can still show the
		   		 	// promotions alone or the empty panel.
		   		 	bindView();	//绑定ListView
		   		    
		   		 	if (pageIndex==1){ //刷新完成
		   		 		pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
		   		 		mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
		   		 	}
		   		 	
		   		 	// Example: 15 items on page 1 keep the footer enabled and move pageIndex to 2.
		   		 	// A later page of 7 disables the footer and leaves pageIndex as it was.
		   		 	if (objs!=null && objs.size()>=PAGE_SIZE){
		   		 		mPullToRefreshView.setEnableFooterRefresh(true);
		   		 		pageIndex++;
		   		 	}else{
		   		 		mPullToRefreshView.setEnableFooterRefresh(false);
		   		 	}
            	}
            }
		});
    	taskRequest.execute(pack);
    }
    
    /**
     * 列表绑定酒信息适配器
     */
    private void bindView()
    {
    	// The first successful load attaches the adapter, which also stops onResume from
    	// reloading; later loads only notify.
    	if(listView.getAdapter() == null) {
    		listView.setAdapter(adapter);
    	}else{
    		adapter.notifyDataSetChanged(); 
    	}
        // The count includes promotion rows, so the empty panel appears only when there are no
        // promotions and no shops.
        if (adapter.getCount()<=0){
        	pnlWhenEmpty.setVisibility(View.VISIBLE);
        	mPullToRefreshView.setVisibility(View.GONE);
        }else{
			pnlWhenEmpty.setVisibility(View.GONE);
        	mPullToRefreshView.setVisibility(View.VISIBLE);
        }
    }

    
   private PullToRefreshView pnlWhenEmpty;
    /**
     * 查找某城市的ID
     */
    private Integer getCityId(String cityName)
    {
		// Returns the Id of the first area entry that has a parent above 0 and whose name starts
		// with cityName. It returns 0 when the list or the name is null, or when nothing matches.
		List<AreaItem> list = Utility.getAreaItems(this, -1);
		if (list!=null && cityName!=null)
			for(AreaItem ai : list)
			{
				if (ai.ParentId>0 && ai.Name.startsWith(cityName))	//按城市名称前缀匹配
				{
					return ai.Id;
				}
			}
		
    	return 0;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		if (taskRequest!=null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
    }

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnCity:
			// The chosen city comes back through onActivityResult with request code SELECT_CITY.
			this.startActivityForResult(new Intent(this, MaiJiuDGCity.class), SELECT_CITY);//切换城市
			break;
			
		case R.id.btnSortByPrice:
			// Switches sort order: from 1 (initial) or 3 it goes to 4, ascending; from 4 it goes
			// to 3, descending. The promotions are sorted here on the device, while the shops are
			// sorted by the server through orderBy.
			if (orderBy!=1 && orderBy!=3){
				//按照价格降序排列
				orderBy = 3;
				Collections.sort(promotionItems, new SortByPriceDesc());
				this.btnSortByPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_desc, 0);
			}else{
				//按照价格升序排列
				orderBy = 4;
				Collections.sort(promotionItems, new SortByPriceAsc());
				this.btnSortByPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_asc, 0);
			}

			// Page 1 makes loadData clear the rows and re-add the promotions in their new order.
			this.pageIndex = 1;
			this.loadData();
			break;
		}
	}
	
	final static int SELECT_CITY = 0x0065;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Utility.println("TabMaiJiuDG.onActivityResult, requestCode="+requestCode);
		switch (requestCode)
		{
		case SELECT_CITY:
			// A cancelled picker is ignored. The list reloads only when the returned id differs
			// from the current one, and the null check comes first because comparing with a null
			// Integer would throw.
			if (resultCode==RESULT_OK)
			{
				//选择了不同的城市
				int cityId = data.getIntExtra("CityId", 0);
				if (this.cityId==null || cityId!=this.cityId){
					btnCity.setText("当前城市："+data.getStringExtra("City")+"/切换城市");
					this.cityId = cityId;
					
					//更新当前商家列表信息
					pageIndex = 1;
					this.loadData();
				}
			}
			break;
		}
	}
	
	/**
	 * Compares by effective price: WapPrice when a WAP target is set, otherwise WebPrice, the same
	 * choice addPromotion makes for the shown price.
	 */
	class SortByPriceDesc implements Comparator<Promotion> {
		//价格降序排序
		public int compare(Promotion p1, Promotion p2) {
			Double d1 = (p1.WapTarget!=null && p1.WapTarget.length()>0) ? p1.WapPrice : p1.WebPrice;
			Double d2 = (p2.WapTarget!=null && p2.WapTarget.length()>0) ? p2.WapPrice : p2.WebPrice;
			return d2.compareTo(d1);
		}
	}
	
	class SortByPriceAsc implements Comparator<Promotion> {
		//价格升序排序
		public int compare(Promotion p1, Promotion p2) {
			Double d1 = (p1.WapTarget!=null && p1.WapTarget.length()>0) ? p1.WapPrice : p1.WebPrice;
			Double d2 = (p2.WapTarget!=null && p2.WapTarget.length()>0) ? p2.WapPrice : p2.WebPrice;
			return d1.compareTo(d2);
		}
	}
	
	/**
	 * Holds each row as a map whose "type" entry picks one of two layouts; promotion and shop rows
	 * share the one list in insertion order.
	 */
	private class WineItemAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflater;
		private List<Map<String, Object>> list;
		/**
		 * Both icons are decoded once here and the same drawables are reused by every promotion
		 * row.
		 */
		BitmapDrawable iconLoading = null;
		BitmapDrawable iconNone = null;
		
		public WineItemAdapter (Context context) {
	    	mContext = context;
		    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    list = new ArrayList<Map<String, Object>>();
		    iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_waiting));
		    iconNone = new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_winenone));
		}
                              
        public Context getContext() { return mContext; }
		@Override
		public int getCount() {
			return (list==null) ? 0 : list.size();
		}

		public Object getItem(int position) {
			// Returns null for a position past the end of the list.
			return (position<list.size()) ? list.get(position) : null;
		}

		/**
		 * Turns a shop offer into a row map. Name, address, phone and city are added only when
		 * WineShop_2 is present, and a missing CityId shows a fixed unknown-city label.
		 */
		public void addWineItem(WineItem wi){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", TYPE_WINEITEM);
			map.put("wineItemId", wi.ItemId);
			map.put("wineId", wi.WineId);
			if (wi.Wine_2.Vintages!=null && wi.Wine_2.Vintages.size()>0)		//年份
				map.put("year", wi.Wine_2.Vintages.get(0).Year);
			if (wi.WineShop_2!=null) {
				map.put("name", wi.WineShop_2.Name);				//商家名称
				map.put("address", wi.WineShop_2.Address);				//商家地址
				map.put("phone", wi.WineShop_2.Phone);					//商家电话
				if (wi.WineShop_2.CityId!=null) {
					map.put("cityName", Utility.getCityName(TabMaiJiuDG.this, wi.WineShop_2.CityId)); 	//城市名称
				}else{
					map.put("cityName", "未知城市");
				}
			}
			// The price is stored as display text with a currency sign in front, e.g. 88.0 becomes
			// "￥88.0".
			map.put("price", "￥"+wi.Price.toString());					//价格
			list.add(map);
		}
		
		/**
		 * Prefers the WAP target and price over the web ones. A price of 0 or less shows a "check
		 * price" label instead, and with neither target set the row has no target or price keys.
		 */
		public void addPromotion(Promotion pp){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", TYPE_PROMOTION);
			map.put("siteName", pp.SiteName);	
			map.put("siteIcon", pp.SiteIcon);	
			map.put("siteUrl", pp.SiteUrl);	
			if (pp.WapTarget!=null && pp.WapTarget.length()>0) {
				//优先显示wap广告
				map.put("target", pp.WapTarget);
				if (pp.WapPrice>0){
					map.put("price", "￥"+pp.WapPrice.toString());		//最低价格
				}else{
					map.put("price", "查看价格");
				}
			}else{
				if (pp.WebTarget!=null && pp.WebTarget.length()>0){
					//显示webTarget
					map.put("target", pp.WebTarget);
					if (pp.WebPrice>0){
						map.put("price", "￥"+pp.WebPrice.toString());	//最低价格
					}else{
						map.put("price", "查看价格" );
					}
				}
			}
			
			list.add(map);
		}
		
		public void clear(){
	    	list.clear();
		}
		
		/**
		 * ListView uses this to hand getView only recycled views of the same layout, so the tag
		 * cast below matches.
		 */
		public int getItemViewType(int position) {
			Map<String, Object> map = list.get(position);
			return (Integer)map.get("type");
		}

		public int getViewTypeCount() {
			return 2;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Inflates a layout and ViewHolder only when no view is passed in for reuse; otherwise it
		 * reuses the holder stored in the view's tag and only rebinds the text and images.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {		
			Map<String, Object> item = this.list.get(position);
			int type = (Integer)item.get("type");
			if (type==TYPE_WINEITEM){
				ViewHolderWineItem viewholder;   
				if (convertView==null) {  
					convertView = inflater.inflate(R.layout.maijiu_dg_listitem, null);  
					viewholder = new ViewHolderWineItem();  
			        viewholder.labName = (TextView)convertView.findViewById(R.id.labName);       
			        viewholder.labCity = (TextView)convertView.findViewById(R.id.labCity); 
			        viewholder.labPrice = (TextView)convertView.findViewById(R.id.labPrice); 
			        viewholder.labAddress = (TextView)convertView.findViewById(R.id.labAddress);
			        viewholder.labTel = (TextView)convertView.findViewById(R.id.labTel); 
			        
			        convertView.setTag(viewholder); //存入ViewHolder 
				}else{
					viewholder = (ViewHolderWineItem)convertView.getTag();
				}  
	          
				viewholder.labName.setText((String)item.get("name"));
				viewholder.labAddress.setText((String)item.get("address"));
				viewholder.labTel.setText((String)item.get("phone"));
				viewholder.labCity.setText((String)item.get("cityName"));
				viewholder.labPrice.setText((String)item.get("price"));
			}else if (type==TYPE_PROMOTION){
				ViewHolderPromotion viewholder;   
				if (convertView==null) {  
					convertView = inflater.inflate(R.layout.promotion_listitem, null);  
					viewholder = new ViewHolderPromotion();  
			        viewholder.imgIcon = (AutoImageView)convertView.findViewById(R.id.imgIcon);       
			        viewholder.labPrice = (TextView)convertView.findViewById(R.id.labPrice); 
			        convertView.setTag(viewholder); //存入ViewHolder 
				}else{
					viewholder = (ViewHolderPromotion)convertView.getTag();
				}  
	          
				String icon = (String)item.get("siteIcon");
				// The listener is attached once per recycled view and kept across rebinds. When it
				// reports currentUrl as false, the whole list is redrawn.
				if (viewholder.imgIcon.getOnImageDownloadedListener()==null){
					viewholder.imgIcon.setOnImageDownloadedListener(new OnImageDownloadedListener() {
						public void OnImageDownloaded(String imageUrl, String fileName, boolean currentUrl)
						{
							if (!currentUrl) notifyDataSetChanged();
						}
					});
				}
				// Only icons whose URL starts with "http" are downloaded, showing the loading icon
				// until then; any other value shows the no-image icon.
				if (icon!=null && icon.startsWith("http")){
					viewholder.imgIcon.setImageDrawable(iconLoading);
					viewholder.imgIcon.setUrl(icon);
					viewholder.imgIcon.autoDownload();
				}else{
					viewholder.imgIcon.setImageDrawable(iconNone);
				}	
				 
				// A promotion without a target has no price key, so its label text is not set
				// here.
				if (item.containsKey("price"))
					viewholder.labPrice.setText((String)item.get("price"));
			}
			
			return convertView;   
		}
		/**
		 * Caches one shop row's text views so rebinding skips findViewById.
		 */
		private class ViewHolderWineItem{
			public TextView labName;
			public TextView labPrice;
			public TextView labCity;
			public TextView labAddress;
			public TextView labTel;
		}
		
		/**
		 * Caches one promotion row's icon view and price label.
		 */
		private class ViewHolderPromotion{
			public AutoImageView imgIcon;
			public TextView labPrice;
		}
	}
}
