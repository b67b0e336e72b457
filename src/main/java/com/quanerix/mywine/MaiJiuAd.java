/*
 * Shows recommended shop wine items in a pull-to-refresh list and opens a detail screen when one
 * is tapped. loadData sends a "GetRecommendItem" request through AsyncTaskRequestAPI; its callback
 * clears the static wineItems list on page 1, appends the parsed results, and calls bindView.
 * bindView creates the adapter over that same list object once, and after that only notifies it.
 * It then switches between the empty panel and the result panel based on the item count. onResume
 * starts the first load, and the header and footer pulls start later ones.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.WineItem;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 广告推荐列表
 */
public class MaiJiuAd extends Activity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {

	private TextView labTitle;
	private ProgressBar progHeader;
	private Button btnBack;
	
	private LinearLayout pnlResult;
	private PullToRefreshView pnlWhenEmpty;

	private ListView listView;
	
	private final static int PAGE_SIZE = 15;
	private int pageIndex = 1;
	private PullToRefreshView mPullToRefreshView;
	private WineItemAdapter adapter = null;
	private AsyncTaskRequestAPI taskRequest = null;
	/**
	 * Static, so the list outlives any one activity instance. The adapter wraps this very list
	 * object, so clearing or appending here followed by notifyDataSetChanged is how the rows get
	 * refreshed.
	 */
	public static List<WineItem> wineItems = new ArrayList<WineItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because every findViewById there depends on it.
		setContentView(R.layout.maijiu_ad);

		initView();
	}
	
	private void initView(){
		labTitle = (TextView)findViewById(R.id.labTitle);
		progHeader = (ProgressBar)findViewById(R.id.progHeader);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// The footer pull is enabled only until the first successful response, whose callback
		// turns it off.
		mPullToRefreshView.setEnableFooterRefresh(true);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// The empty-state panel is its own pull-to-refresh view with only a header listener, so
		// pulling down on an empty screen still runs onHeaderRefresh.
		pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);
		
		pnlResult = (LinearLayout)findViewById(R.id.pnlResult);
		pnlResult.setVisibility(View.GONE);

		listView = (ListView)findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The ListView position counts header views, so they are subtracted to get the
				// adapter index; with one header, position 1 maps to item 0.
				WineItem wineItem = (WineItem)adapter.getItem(position - listView.getHeaderViewsCount());
				// Rows without Wine_2 do nothing when tapped.
				if(wineItem.Wine_2 != null) {
					Intent intent = new Intent(MaiJiuAd.this, MaiJiuDetail.class);
					intent.putExtra("WineItemId", wineItem.ItemId);
					intent.putExtra("WineId", wineItem.WineId);
					if(wineItem.Wine_2.Vintages != null && wineItem.Wine_2.Vintages.size() > 0) {
						// Only the first vintage's year is passed, and only when at least one
						// vintage exists.
						intent.putExtra("Year", wineItem.Wine_2.Vintages.get(0).Year);
					}
					startActivity(intent);
				}
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		// The adapter is created only when bindView runs. A failed first load never creates it, so
		// each resume retries until a load succeeds.
		if(adapter == null) {
			pageIndex = 1;
			loadData();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	
	/* (non-Javadoc)
	 * @see com.quanerix.mywine.view.PullToRefreshView.OnHeaderRefreshListener#onHeaderRefresh(com.quanerix.mywine.view.PullToRefreshView)
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resetting to page 1 makes the callback clear wineItems before appending, so the refresh
		// replaces the list instead of extending it.
		pageIndex = 1;
		loadData();

		listView.setSelectionAfterHeaderView();
	}

	/* (non-Javadoc)
	 * @see com.quanerix.mywine.view.PullToRefreshView.OnFooterRefreshListener#onFooterRefresh(com.quanerix.mywine.view.PullToRefreshView)
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		loadData();
	}
	
	/**
	 * 加载推荐商品数据
	 */
	private void loadData(){
		// An earlier request that is still running is cancelled before the new one is created.
		if(taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
		taskRequest = new AsyncTaskRequestAPI(this);

		progHeader.setVisibility(View.VISIBLE);

		RequestPacket packet= new RequestPacket();
		packet.servicePath = "/WineShopService/";
		packet.action = "GetRecommendItem";
		// The comma-separated field list includes the nested Wine.* and WineShop.* paths that the
		// adapter reads for each row.
		packet.addArgument("fields", 
				"ItemId,WineId,Price," +
				"Wine.Name,Wine.EName,Wine.Country,Wine.PicUrl,Wine.Vintages.Year,Wine.Vintages.Appraise.Recommend,Wine.Vintages.Appraise.OverallScore," +
				"ShopId,WineShop.Name,WineShop.CityId");
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket responsePacket) {
				// Runs for both success and error, so the spinner and footer refresh state are
				// always reset first.
				progHeader.setVisibility(View.GONE);
				mPullToRefreshView.onFooterRefreshComplete();
				
				// The clear happens before the error check, so a failed page-1 load still empties
				// the list.
				if(pageIndex == 1){
					wineItems.clear();
				}
				
				if(responsePacket.Error != null){
					Utility.showToast(MaiJiuAd.this,responsePacket.Error.Message, Toast.LENGTH_LONG);
					// On error, the view is rebound only if an adapter already exists, so the
					// emptied list shows as the empty panel. Without an adapter both panels keep
					// their earlier visibility.
					if(adapter != null){
						bindView();
					}
					if(pageIndex == 1){
						// The pattern "H时mm分" gives, for example, "9时05分" for 9:05.
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
				}else{
					List<WineItem> dt = null;
					
					// A body of two characters or fewer, such as "[]", is not parsed and leaves dt
					// null, so nothing is appended.
					if(responsePacket.ResponseHTML.length() > 2){
						dt = WineItem.parseJsonArray(responsePacket.ResponseHTML);
					}
					
					if(dt != null && dt.size() > 0){
						wineItems.addAll(dt);
					}
					
					bindView();
					
					if(pageIndex == 1){
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
					
					// After any successful response, pulling up no longer triggers
					// onFooterRefresh.
					mPullToRefreshView.setEnableFooterRefresh(false);
				}
			}
		});
		taskRequest.execute(new RequestPacket[] {packet});
	}

	/**
	 * 将查询记录显示到界面上。
	 */
	private void bindView(){
		// The adapter is built once over wineItems. Later loads change that shared list, so only a
		// notify is needed.
		if(adapter == null){
			adapter = new WineItemAdapter(this, wineItems);
			listView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
		
		// The title string resource is formatted with the current row count.
		labTitle.setText(getString(R.string.maijiu_ad_title, adapter.getCount()));
		
		// Exactly one of the two panels is visible after each bind.
		if(adapter.getCount() <= 0) {
			pnlWhenEmpty.setVisibility(View.VISIBLE);
			pnlResult.setVisibility(View.GONE);
		} else {
			pnlWhenEmpty.setVisibility(View.GONE);
			pnlResult.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A pending request is cancelled when the screen is destroyed.
		if(taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		// btnBack and btnCancel both close the screen.
		case R.id.btnBack:
		case R.id.btnCancel:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * WineItemAdapter
	 * @ClassName: WineItemAdapter
	 * @Description: Adapter
	 */
	private class WineItemAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflater;
		private List<WineItem> list;
		
		/**
		 * The two placeholders are decoded once per adapter: iconLoading is shown while a
		 * thumbnail downloads, iconNone when the wine has no PicUrl.
		 */
		BitmapDrawable iconLoading = null;
		BitmapDrawable iconNone = null;
		
		public WineItemAdapter(Context context, List<WineItem> list){
			mContext = context;			
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			this.list = list; 
			
			iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_waiting));
			iconNone = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_winenone));
		}
		
		public Context getContext(){
			return mContext;
		}

		@Override
		public int getCount() {
			if (list == null)
				return 0;

			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// A position at or past the end returns null instead of throwing.
			if (position < list.size())
				return list.get(position);
			else
				return null;
		}
		
		/**
		 * 添加新的项重新显示列表
		 * @param newlist
		 */
		public void reload(ArrayList<WineItem> newlist) {
			// Swaps the backing list, after which the adapter no longer reads the static wineItems
			// that loadData fills.
			this.list = newlist;
		}
		
		/**
		 * 追加一项
		 * @param item
		 */
		public void addItem(WineItem item) {
			// Changes the backing list directly; the list view sees the change only after
			// notifyDataSetChanged.
			this.list.add(item);
		}
		
		/**
		 * 追加多项
		 * @param list
		 */
		public void addAllItems(List<WineItem> list) {
			this.list.addAll(list);
		}
		
		/**
		 * 移除一项
		 * @param position
		 */
		public void removeItem(int position) {
			this.list.remove(position);
		}
		
		/**
		 * 获取所有项
		 * @return
		 */
		public List<WineItem> getAllItem(){
			return list;
		}
		
		/**
		 * 清除所有项
		 */
		public void clear(){
			this.list.clear();
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			WineItem item = list.get(position);
			ViewHolder holder;
			// A new row inflates its layout once and caches its child views in a ViewHolder tag,
			// so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.maijiu_listitem, null);

				holder = new ViewHolder();
				holder.labName = (TextView)convertView.findViewById(R.id.labName);
				holder.labEName = (TextView)convertView.findViewById(R.id.labEName);
				holder.labShopName = (TextView)convertView.findViewById(R.id.labShopName);
				holder.labCountry = (TextView)convertView.findViewById(R.id.labCountry);
				holder.labPrice = (TextView)convertView.findViewById(R.id.labPrice);
				holder.labYear = (TextView)convertView.findViewById(R.id.labYear);
				
				holder.imgThumb = (AutoImageView)convertView.findViewById(R.id.imgThumb);
				holder.rtbStar = (RatingBar)convertView.findViewById(R.id.rtbStar);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Without Wine_2 the view is returned without rebinding, so a recycled row keeps
			// whatever it last displayed.
			if(item.Wine_2 == null)	return convertView;

			// The listener is attached once per recycled view. A download for a URL the view no
			// longer shows (currentUrl false) redraws the list.
			if (holder.imgThumb.getOnImageDownloadedListener() == null) {
				holder.imgThumb.setOnImageDownloadedListener(new OnImageDownloadedListener() {
					@Override
					public void OnImageDownloaded(String imageUrl, String imagePath, boolean currentUrl) {
						if(!currentUrl)
							notifyDataSetChanged();
					}
				});
			}
			if (item.Wine_2.PicUrl != null && item.Wine_2.PicUrl.length() > 0) {
				// The loading icon is set before the new URL, so a recycled row does not show the
				// previous wine's picture while the 90x90 thumbnail downloads.
				holder.imgThumb.setImageDrawable(iconLoading);// 设置默认下载图标
				holder.imgThumb.setUrl(Utility.getThumbByPicUrl(item.Wine_2.PicUrl,90,90));
				holder.imgThumb.autoDownload();
			} else {
				holder.imgThumb.setImageDrawable(iconNone);
			}
			
			//名称
			holder.labName.setText(item.Wine_2.Name);
			
			//外文名
			if(item.Wine_2.EName != null && item.Wine_2.EName.length() > 2) {
				// The English name is shown only when it is longer than two characters; for
				// example "AB" stays hidden.
				holder.labEName.setText(item.Wine_2.EName);
				holder.labEName.setVisibility(View.VISIBLE);
			} else {
				holder.labEName.setVisibility(View.GONE);
			}
			
			//产地
			if(item.Wine_2.Country != null) {
				// Country holds a numeric dictionary code as text, parsed with Integer.parseInt to
				// look up its display name. Non-numeric text would throw NumberFormatException.
				holder.labCountry.setText(
						Utility.getDictItemText(getContext(), "Country", Integer.parseInt(item.Wine_2.Country)));
			}else{
				// Cleared explicitly so a recycled row does not keep another wine's country.
				holder.labCountry.setText(null);
			}
			
			//价格和商店
			holder.labPrice.setText("￥" + Math.round(item.Price));
			if(item.WineShop_2 != null){
				holder.labShopName.setVisibility(View.VISIBLE);
				// Shows the shop's city name, a space, and then the shop name.
				holder.labShopName.setText(Utility.getCityName(MaiJiuAd.this, item.WineShop_2.CityId) + " " + item.WineShop_2.Name);
			}else{
				holder.labShopName.setVisibility(View.GONE);
			}
			
			//评分
			if(item.Wine_2 != null && item.Wine_2.Vintages != null && 
					item.Wine_2.Vintages.size() > 0){
				//找出推荐最高的
				Integer score = -1;
				// Both values start at -1, so a Recommend of 0 still counts. The strict ">" keeps
				// the first of any tied vintages. For example, (2010, 7), (2012, 9), (2015, 9)
				// gives score 9 and year 2012.
				Integer year = -1;
				for(Vintage wv : item.Wine_2.Vintages){
					if(wv.Appraise != null && wv.Appraise.Recommend != null && wv.Appraise.Recommend > score){
						score = wv.Appraise.Recommend;
						year = wv.Year;
					}
				}
				// When no vintage has a Recommend value, the year falls back to the first vintage.
				// A non-positive year is shown as "NV".
				if(year < 0) year = item.Wine_2.Vintages.get(0).Year;
				//年份
				holder.labYear.setText(year > 0 ? year + "年" : "NV");
				//评星
				if(score >= 0){
					// The rating is on a 0–10 scale, so a score of 9 sets the progress to 9 of 10.
					holder.rtbStar.setMax(10);
					holder.rtbStar.setProgress(score);
				}else{
					// Reset to 0 so a recycled row does not keep an earlier rating.
					holder.rtbStar.setProgress(0);
				}
			}else{
				//年份
				holder.labYear.setText("NA");
				//评星
				holder.rtbStar.setProgress(0);
			}
			
			return convertView;
		}

		/**
		 * Caches one row's child views; it is stored as the row view's tag.
		 */
		private class ViewHolder {
			AutoImageView imgThumb;
			TextView labName;
			TextView labEName;
			TextView labShopName;
			TextView labCountry;
			RatingBar rtbStar;
			TextView labPrice;
			TextView labYear;
		}
	}

}
