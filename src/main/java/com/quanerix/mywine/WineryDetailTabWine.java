/*
 * Shows the wines of one winery, given by the "WineryId" intent extra, as a pull-to-refresh list
 * inside a tab whose host activity shows the header progress indicator. onCreate checks the id,
 * wires the views, then requests the first page. Pulling the header reloads from the start;
 * pulling the footer asks for the next page, starting at the count already held. Each request runs
 * through the single task held in taskRequest, and its listener merges rows into wineList, which
 * the adapter shares and renders. Tapping a wine opens its detail tabs with its first vintage
 * year.
 */
package com.quanerix.mywine;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WineryDetailTabWine extends ListActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	
	/**
	 * Rows asked for per request; a reply shorter than this ends paging. Example: 15 rows keep the
	 * footer enabled, 9 rows disable it.
	 */
	private static final int PAGE_SIZE = 15; 
	private Integer wineryId = null;
	
	private WineryDetailTabHost parent = null;
	private PullToRefreshView mPullToRefreshView;
	private LinearLayout pnlWhenEmpty;
	private ListView listView;
    /**
     * Cleared once a page returns fewer than PAGE_SIZE rows; only a header refresh sets it back to
     * true.
     */
    private boolean haveMore = true;

	private List<Wine> wineList = null;
	private WineryWineAdapter adapter;
	private AsyncTaskRequestAPI taskRequest = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.winery_detail_tabwine);
		
		// With a bad id the dialog finishes the activity; returning here leaves parent and all
		// views unset, so nothing else may run.
		if (!getParameters())
			return;
		parent = (WineryDetailTabHost)getParent();
		
		initView();
		
		loadData(null, null);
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
	protected void onDestroy() {
		super.onDestroy();
		// A request still in flight is cancelled when the activity goes away.
		if ((taskRequest != null) && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
	}
	
	private boolean getParameters() {
		Intent intent = getIntent();
		// A missing extra reads as 0 and is rejected along with negative ids.
		wineryId = intent.getIntExtra("WineryId", 0);
		
		if (wineryId <= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create().show();
			return false;
		}
		
		return true;
	}
	
	private void initView() {
		pnlWhenEmpty = (LinearLayout)findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setEnableFooterRefresh(true);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        
        listView = getListView();
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// ListView positions count header views, so the header count is subtracted to get
				// the index in wineList; with one header, position 1 maps to the first wine.
				Wine wine = (Wine)WineryDetailTabWine.this.adapter.getItem(position - WineryDetailTabWine.this.listView.getHeaderViewsCount());
				// The detail tabs need a year, so a wine with no vintages shows a toast instead of
				// opening.
				if((wine.Vintages == null) || (wine.Vintages.size() <= 0)) {
					Utility.showToast(view.getContext(), "缺少年份信息，暂不能点评", Toast.LENGTH_SHORT);
					return;
				}
				
				Intent targetIntent = new Intent(WineryDetailTabWine.this, WineInfoTabs.class);
				targetIntent.putExtra("WineId", wine.WineId);
				// Only the first vintage's year is passed on.
				if (wine.Vintages != null && wine.Vintages.size() > 0)
					targetIntent.putExtra("Year", wine.Vintages.get(0).Year);
				
				startActivity(targetIntent);				
			}
		});
        // The adapter holds this same list object, so changes made to wineList in loadData appear
        // after notifyDataSetChanged.
        wineList = new ArrayList<Wine>();
        adapter = new WineryWineAdapter(this, wineList);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull from the top starts paging over, so paging is allowed again before the reload.
		haveMore = true;
		loadData(null, null);
		
		listView.setSelectionAfterHeaderView();
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The number of wines already loaded is sent as lowerId, so the next page follows them;
		// with 30 wines held, the request starts at 30.
		loadData(wineList.size(), null);
	}
	
	private void loadData(Integer lowIndex, Integer upperIndex) {
        // A running earlier request is cancelled before the new one replaces it in taskRequest.
        if ((taskRequest != null) && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
        	taskRequest.cancel(true);
        }
        taskRequest = new AsyncTaskRequestAPI(this);
        
		parent.setHeaderProgressVisibility(View.VISIBLE);
		pnlWhenEmpty.setVisibility(View.GONE);
		
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/NewsService/";
		packet.action = "GetWineryWine";
		packet.addArgument("fields", "WineId,Name,EName,Country,PicUrl,Vintages.Year,Vintages.Price"); //仅请求这几列数据
		packet.addArgument("wineryId", wineryId);
		// Null bounds become 0 and Integer.MAX_VALUE, so loadData(null, null) sends the widest
		// range starting at 0.
		packet.addArgument("lowerId", lowIndex == null ? 0 : lowIndex);
        packet.addArgument("upperId", upperIndex == null ? Integer.MAX_VALUE : upperIndex);
		packet.addArgument("pageSize", PAGE_SIZE);
				
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

			@Override
			public void OnPostExecute(ResponsePacket result) {
				parent.setHeaderProgressVisibility(View.GONE);
                // The footer indicator is stopped for every response, failed or not; the header
                // one is stopped below only when upperIndex is null.
                mPullToRefreshView.onFooterRefreshComplete();
				
				List<Wine> resultList = null;
	            if(result.Error != null) {
	        		Utility.showToast(WineryDetailTabWine.this, result.Error.Message, Toast.LENGTH_LONG);
	        		// Every call here passes a null upperIndex, so the header indicator is stopped
	        		// on errors as well.
	        		if(upperIndex == null)
	        			mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
	            } else {
					List<Wine> tempList = new ArrayList<Wine>();
		            // A body of two characters or fewer counts as no rows and is not parsed,
		            // leaving tempList empty.
		            if(result.ResponseHTML.length() > 2) {
		            	tempList = Wine.parseJsonArray(result.ResponseHTML);
		            	// A body that does not parse shows the timeout message and returns early,
		            	// leaving the header indicator, paging state and empty panel as they were.
		            	if(tempList == null) {
		            		Utility.showToast(WineryDetailTabWine.this, R.string.alert_Timeout, Toast.LENGTH_LONG);
		            		
		 					return;
		            	}
		            }
	            	resultList = tempList;
		            
		            // Any short page, an empty one included, ends paging.
		            if(resultList == null || resultList.size() < PAGE_SIZE)
		            	haveMore = false;
	            	
	    			if(resultList != null && resultList.size() > 0) {
	    				// A full reload (both bounds null) replaces the old rows, but only once
	    				// new rows have arrived; an empty reply keeps what was shown.
	    				if (lowIndex == null && upperIndex == null && wineList.size() > 0)
	    				    wineList.clear();
	    			    // With upperIndex null, which holds for every call here, new rows are
	    			    // appended after the existing ones.
	    			    if (upperIndex == null)
	    			        wineList.addAll(resultList);
	    			    adapter.notifyDataSetChanged();
	    			}
	            
		            if(haveMore)
		                mPullToRefreshView.setEnableFooterRefresh(true);
		            else {
		                mPullToRefreshView.setEnableFooterRefresh(false);
		                // The "end" toast shows only for footer loads, which pass a non-null
		                // lowIndex.
		                if(lowIndex != null)
		                	Utility.showToast(listView.getContext(), R.string.footer_loadmore_theend, Toast.LENGTH_SHORT);
		            }
		            if(upperIndex == null)
		            	mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));

					// The empty panel replaces the list only when this response had no rows, no
					// further pages exist and no wines are already loaded.
					if ((resultList == null || resultList.size() <= 0) && !haveMore && wineList.size() <= 0) {
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					} else {
						pnlWhenEmpty.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					}
	            }
			}
			
		});
		taskRequest.execute(packet);
	}
	
	
	/**
	 * Renders Wine rows with a thumbnail, Chinese and English names and the first vintage year.
	 * list is the activity's wineList, so the mutating methods here change that list directly.
	 */
	private class WineryWineAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflater = null;
		private List<Wine> list;
		
		BitmapDrawable iconLoading = null;
		BitmapDrawable iconNone = null;
		
		public WineryWineAdapter(Context context, List<Wine> list) {
			super();
			mContext = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;

			// Both placeholder icons are decoded once per adapter and reused for every row.
			iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_waiting));
			iconNone = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_winenone));
		}
		
	    public Context getContext() {
		      return mContext;
		    }
		
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end give null instead of throwing.
			if (position < list.size())
				return list.get(position);
			else
				return null;
		}
		
		public void reload(ArrayList<Wine> list) {
			this.list = list;
		}
		public void addItem(Wine item) {
			this.list.add(item);
		}
		public void addAllItems(List<Wine> items) {
			this.list.addAll(items);
		}
		public void removeItem(int index) {
			this.list.remove(index);
		}
		public List<Wine> getAllItem() {
			return list;
		}
		public void clear() {
			this.list.clear();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		Wine item = list.get(position);
    		
    		ViewHolder holder;
    		// A row is inflated only when there is no view to recycle; its child views are cached
    		// in a ViewHolder tag so recycled rows skip findViewById.
    		if (convertView == null) {
    			convertView = inflater.inflate(R.layout.winery_detail_tabwine_listitem, null);
    			holder = new ViewHolder();
    			holder.labName = (TextView) convertView.findViewById(R.id.labName);
    			holder.labEName = (TextView) convertView.findViewById(R.id.labEName);
    			holder.labYear = (TextView) convertView.findViewById(R.id.labYear);
    			holder.imgThumb = (AutoImageView) convertView.findViewById(R.id.imgThumb);
    			
    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		// Each branch sets the image, so a recycled row never keeps the previous wine's
    		// picture; with a URL, the loading icon shows while a 90x90 thumbnail is fetched.
    		if(item.PicUrl != null && item.PicUrl.length() > 0) {
				holder.imgThumb.setImageDrawable(iconLoading);
			    holder.imgThumb.setUrl(Utility.getThumbByPicUrl(item.PicUrl, 90, 90));
				holder.imgThumb.autoDownload();
    		} else
				holder.imgThumb.setImageDrawable(iconNone);
            holder.labName.setText(item.Name);
            
    		// English names of two characters or fewer are hidden.
    		if (item.EName == null || item.EName.length() <= 2)
    			holder.labEName.setVisibility(View.GONE);
    		else {
    			holder.labEName.setText(item.EName);
    			holder.labEName.setVisibility(View.VISIBLE);
    		}
    		
    		// The year shows as e.g. "2015年" only when the first vintage has a positive year; a
    		// zero or negative year, or no vintages at all, shows "NV".
    		String yearText = "NV";
    		if (item.Vintages != null && item.Vintages.size() > 0) {
	    		if(item.Vintages.get(0).Year.intValue() > 0) {
	    			yearText = item.Vintages.get(0).Year + "年";
	    		}
	            holder.labYear.setText(yearText);
    		} else {
                holder.labYear.setText("NV");
    		}
    		
    		return convertView;
    	}
    	private class ViewHolder {
    		TextView labName;
    		TextView labEName;
    		AutoImageView imgThumb;
    		TextView labYear;
    	}
	}
}
