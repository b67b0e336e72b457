/*
 * Shows a pull-to-refresh list of wine appraisals fetched page by page from a remote service,
 * inside a parent PingJiuTabs activity whose title shows the loaded row count and whose header
 * shows request progress. onCreate builds the views and asks for a full load. A header pull or the
 * refresh menu item reloads from scratch, and a footer pull sends the last loaded row's AppraiseId
 * as upperId. loadData sends one request at a time, and its callback merges rows into pingjiuList,
 * which the adapter shares by reference, and switches paging and the empty panel. Tapping a row
 * opens the appraiser's detail screen, passing the appraiser as JSON.
 */
package com.quanerix.mywine;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.WineAppraise;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TabPingJiuNews extends ListActivity  implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Page size sent with each request; a reply with fewer rows than this ends paging.
	 */
	private static final int PAGE_SIZE=15;
	/**
	 * Comes from getParent(), so this activity must be hosted inside PingJiuTabs; title and header
	 * progress updates go through it.
	 */
	private PingJiuTabs parent = null; 
	private PingJiuAdapter adapter;
	private ListView listView;
	private PullToRefreshView mPullToRefreshView;
    /**
     * Second pull-to-refresh view shown instead of the list when nothing is loaded; only its
     * header refresh is wired.
     */
    private PullToRefreshView pnlWhenEmpty;
    
	/**
	 * Cleared when a reply brings fewer than PAGE_SIZE rows, set again by header refresh and
	 * refreshList; decides whether footer refresh stays enabled.
	 */
	private boolean haveMore = true;
	/**
	 * The same list object the adapter holds, so rows added here show after notifyDataSetChanged.
	 */
	private List<WineAppraise> pingjiuList = null;
	/**
	 * Only the latest request is kept; a new loadData call or onDestroy cancels it while it is
	 * running.
	 */
	private AsyncTaskRequestAPI taskRequest=null;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.tab_pingjiu_gj);
		
		// Must come before initView, which already sets the parent's title.
		parent  = (PingJiuTabs) getParent();
		
		initView();
        // Both bounds null means a full reload.
        loadData(null,null);
	}

	private void initView() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setEnableFooterRefresh(true);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

        pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
        pnlWhenEmpty.setVisibility(View.GONE);
        pnlWhenEmpty.setOnHeaderRefreshListener(this);
        
        listView = this.getListView(); 
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
				// List positions count header views, so the header count is subtracted to get the
				// adapter index.
				final WineAppraise obj = (WineAppraise)adapter.getItem(position - listView.getHeaderViewsCount());
				// Rows without an appraiser do nothing when tapped.
				if(obj.WineAppraiser_2==null)
					return;
        		Intent intent = new Intent(TabPingJiuNews.this,PingJiuDRDetail.class);
				intent.putExtra("Appraiser", obj.WineAppraiser_2.toJson());
				startActivity(intent);
        	}
        });
		// The title starts at a count of 0 until the first reply arrives.
		parent.setTitle(getString(R.string.pingjiu_title_news, 0));
		pingjiuList = new ArrayList<WineAppraise>();
        // The adapter receives pingjiuList itself rather than a copy.
        adapter = new PingJiuAdapter(this,pingjiuList);
        listView.setAdapter(adapter);
	}

	
	protected void onResume() {
		super.onResume();		

		int count = pingjiuList == null ? 0: pingjiuList.size();
		parent.setTitle(getString(R.string.pingjiu_title_news, count));
        // Umeng analytics session start, paired with onPause.
        MobclickAgent.onResume(this);	
        
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
	}	
	
	
	/**
	 * Binds each WineAppraise to a recycled row through a ViewHolder, over the list it was given
	 * by reference; the two placeholder bitmaps are decoded once here and shared by all rows.
	 */
	public class PingJiuAdapter extends BaseAdapter {
		private List<WineAppraise> list;
		private LayoutInflater inflater;
		BitmapDrawable iconLoading=null; 
		BitmapDrawable iconNone=null; 
		
		private Context mContext;
		public PingJiuAdapter(Context context,List<WineAppraise> list) {
			mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
			iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(),  R.drawable.icon_waiting));
			iconNone = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(),  R.drawable.icon_winenone));
		}
		public Context getContext() {
			return mContext;
		}
		public int getCount() {
			if(list==null)
				return 0;
			return list.size();
		}

		/**
		 * A position at or past the end yields null instead of throwing.
		 */
		public Object getItem(int position) {
			if(position<list.size())
				return list.get(position);
			else
				return null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public void reload(ArrayList<WineAppraise> items) {
			// Swaps the held list; after this the adapter no longer reads the activity's
			// pingjiuList unless that same list is passed.
			list = items;
		}

		public void addItem(WineAppraise item) {
			list.add(item);
		}
		
		public void removeItem(int index) {
			list.remove(index);
		}
		
		public List<WineAppraise> getAllItem() {
			return list;
		}
		
		public void clear(){
			list.clear();
		}
		
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Expects position below list.size().
			final WineAppraise cellObj = (WineAppraise)list.get(position);
            ViewHolder holder;
            
			// The row layout is inflated only for new views; the tagged ViewHolder lets recycled
			// views skip the findViewById lookups.
			if (convertView == null){
				convertView = inflater.inflate(R.layout.pingjiu_public_listitem, null);
				
                holder = new ViewHolder();
                holder.labName = (TextView) convertView.findViewById(R.id.labName);
                holder.labEName = (TextView) convertView.findViewById(R.id.labEName);
                holder.labDate = (TextView) convertView.findViewById(R.id.labDate);
                holder.labNick = (TextView) convertView.findViewById(R.id.labNick);
                holder.labCity = (TextView) convertView.findViewById(R.id.labCity);
                holder.labPosts = (TextView) convertView.findViewById(R.id.labPosts);
                holder.imgThumb = (AutoImageView) convertView.findViewById(R.id.imgThumb);
                
                holder.labScore = (TextView) convertView.findViewById(R.id.labScore);
                holder.rtbStar = (RatingBar) convertView.findViewById(R.id.rtbStar);
                holder.labComment = (TextView) convertView.findViewById(R.id.labComment);
				
				convertView.setTag(holder);
			} else {
                holder = (ViewHolder) convertView.getTag();
			}
			
			
			// Each field is set in both branches so a recycled row never keeps the previous row's
			// values.
			if(cellObj.WineAppraiser_2!=null)
			{
                holder.labNick.setText(cellObj.WineAppraiser_2.Nick);
                holder.labCity.setText(cellObj.WineAppraiser_2.City);
                // Posts must be non-null whenever an appraiser is present.
                holder.labPosts.setText(cellObj.WineAppraiser_2.Posts.toString());
				// Only icons starting with "http" are downloaded; the waiting placeholder shows
				// until the download finishes.
				if(cellObj.WineAppraiser_2.Icon!=null && cellObj.WineAppraiser_2.Icon.startsWith("http"))
				{
					holder.imgThumb.setImageDrawable(iconLoading);
					holder.imgThumb.setUrl(cellObj.WineAppraiser_2.Icon);
					holder.imgThumb.autoDownload();
				} else 
					holder.imgThumb.setImageDrawable(iconNone);
			} else {
				holder.labNick.setText(null);
				holder.labCity.setText(null);
				holder.labPosts.setText(null);
				holder.imgThumb.setImageDrawable(iconNone);
			}
			
			if(cellObj.Wine_2!=null)
			{
				holder.labName.setText(cellObj.Wine_2.Name);
				holder.labEName.setText(cellObj.Wine_2.EName);
			} else {
				holder.labName.setText(null);
				holder.labEName.setText(null);
			}
			
			if(cellObj.ModifiedTime!=null)
				holder.labDate.setText(Utility.formatDateTime(new Date(cellObj.ModifiedTime), "yyyy/MM/dd"));
			else
				holder.labDate.setText(null);
			
			if(cellObj.Comment!=null)
				holder.labComment.setText(cellObj.Comment);
			else
				holder.labComment.setText(null);
			
			holder.labScore.setText(String.valueOf(cellObj.OverallScore));
			// Recommend is shown as progress on a 0 to 10 scale; for example Recommend 7 fills
			// seven tenths of the bar.
			holder.rtbStar.setMax(10);
			holder.rtbStar.setProgress(cellObj.Recommend);
			
			// Attached once per recycled view; a download for a URL the view no longer shows
			// (currentUrl false) redraws the list.
			if(holder.imgThumb.getOnImageDownloadedListener()==null)
				holder.imgThumb.setOnImageDownloadedListener(new OnImageDownloadedListener() {
					public void OnImageDownloaded(String url,String file,boolean currentUrl) {
						if(!currentUrl) {
							notifyDataSetChanged();
						} 
					}
				});
			return convertView;
		}
		
		private class ViewHolder {
            TextView labName;
            TextView labEName;
            TextView labDate;
            TextView labNick;
            TextView labCity;
            TextView labPosts;
            AutoImageView imgThumb;
            
            TextView labScore;
            RatingBar rtbStar;
            TextView labComment;
        }
	}


	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Paging is reset before a full reload so the footer can be enabled again.
		haveMore = true;
		loadData(null,null);
		// Scrolls back to the top, just below any header views.
		listView.setSelectionAfterHeaderView();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// With no rows there is no last AppraiseId to page from, so the footer spinner is closed
		// at once.
		if(pingjiuList.isEmpty()) {
			mPullToRefreshView.onFooterRefreshComplete();
			return;
		}
		// For example, if the last loaded row has AppraiseId 120, the request goes out with
		// lowerId 0 and upperId 120.
		loadData(null,pingjiuList.get(pingjiuList.size() - 1).AppraiseId);
	}

	private void loadData(final Integer lowerId,final Integer upperId) {
		// Cancelling a running request keeps an older reply from mixing with this one.
		if (taskRequest != null) {
			if (taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
				taskRequest.cancel(true);
			}		
		}			
		
		taskRequest = new AsyncTaskRequestAPI(this);
		
		parent.setHeaderProgressVisibility(View.VISIBLE);
		pnlWhenEmpty.setVisibility(View.GONE);
		
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineAppraiseService/"; 
		packet.action = "GetList"; 
		
		//SELECT
		packet.addArgument("fields","AppraiseId,Year,WineId,OverallScore,Recommend,Comment,ModifiedTime," + 
									"Wine.Name,Wine.EName," + 
									"WineAppraiser.UserId,WineAppraiser.Nick,WineAppraiser.City,WineAppraiser.Posts,WineAppraiser.Icon");
		
		//WHERE
		packet.addArgument("lowerId", lowerId==null?0:lowerId);
		// Missing bounds are sent as 0 and Integer.MAX_VALUE, so a full reload asks for ids
		// between 0 and 2147483647.
		packet.addArgument("upperId",upperId==null?Integer.MAX_VALUE:upperId); 

		//LIMIT
		packet.addArgument("pageSize", PAGE_SIZE); 
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket resp) {
				// Header progress and the footer spinner are closed for both error and success
				// replies.
				parent.setHeaderProgressVisibility(View.GONE);
				mPullToRefreshView.onFooterRefreshComplete();
				if (resp.Error != null) {
					Utility.showToast(TabPingJiuNews.this, resp.Error.Message, Toast.LENGTH_LONG);
					// Header spinners are only closed for non-footer loads, since a footer load
					// passes a non-null upperId.
					if(upperId==null) {
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
				} else {
					List<WineAppraise>aList=new ArrayList<WineAppraise>();
					// A reply of two characters or fewer, such as an empty JSON array "[]", is
					// taken as no rows without parsing.
					if(resp.ResponseHTML.length()>2) {
						aList = WineAppraise.parseJsonArray(resp.ResponseHTML);
						// A reply that fails to parse shows a timeout toast and returns before the
						// list or paging state change.
						if(aList==null) {
							Utility.showToast(TabPingJiuNews.this, R.string.alert_Timeout, Toast.LENGTH_LONG);
							return;
						}
					} 
					
					// For example, a reply of 15 rows keeps haveMore, while 9 rows clears it.
					if(aList==null || aList.size()<PAGE_SIZE){
						haveMore = false; 
					}

					if ((aList!=null && aList.size()>0) || (lowerId==null && upperId==null)) {
						// Both bounds null means a full reload, which clears the old rows even
						// when the reply is empty.
						if(lowerId==null && upperId==null && pingjiuList.size()>0) {
							pingjiuList.clear();	// 全新列表?
						}
						
						// Every call shown passes a null lowerId, so rows are always appended,
						// after the clear on a full reload.
						if(lowerId==null) {
							pingjiuList.addAll(aList);
						}
						adapter.notifyDataSetChanged();
					} 
					
					if(haveMore) {
						mPullToRefreshView.setEnableFooterRefresh(true);
					} else {
						mPullToRefreshView.setEnableFooterRefresh(false);
						// The "no more" toast appears only when the user paged from the footer.
						if(upperId!=null){
							Utility.showToast(listView.getContext(), R.string.footer_loadmore_theend, Toast.LENGTH_SHORT);
						}
					}
					
					if(upperId==null) {
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
					} 
					
					// The empty panel replaces the list only when this reply had no rows, no rows
					// are loaded and paging has ended.
					if(aList.size()<=0 && pingjiuList.size()<=0 && !haveMore){
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					} else {
						pnlWhenEmpty.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					} 
					
					// Title shows how many rows are now loaded.
					parent.setTitle(getString(R.string.pingjiu_title_news, pingjiuList.size()));					
				}
			} 
		}); 
		// Runs in the background; the listener above handles the reply later.
		taskRequest.execute(packet);
	}	
    
	private void refreshList(){
		haveMore = true;
		loadData(null,null);
	}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource ids double as menu item ids, which onOptionsItemSelected switches
        // on.
        menu.add(0, R.string.optionmenu_refresh, 1, R.string.optionmenu_refresh).setIcon(android.R.drawable.ic_menu_rotate); 
        menu.add(1, R.string.optionmenu_setting, 1, R.string.optionmenu_setting).setIcon(android.R.drawable.ic_menu_manage); 
        menu.add(2, R.string.optionmenu_exit, 1, R.string.optionmenu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel); 
        return  super.onCreateOptionsMenu(menu);
    }     

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) { 
	       case R.string.optionmenu_setting:
	    	   Intent settingIntent = new Intent(this, Setting.class);
	    	   startActivity(settingIntent);
	    	   break;
	       case R.string.optionmenu_refresh:
	    	   refreshList();
	    	   break;
	       case R.string.optionmenu_exit: 
	    	   Utility.logout(this);
	       	   break;
    	}
    	// Reports every item as handled, including ids not in the switch.
    	return true;
    }
    
    @Override
	protected void onDestroy() {
        super.onDestroy();
        // A request still running when the activity is destroyed is cancelled.
        if (taskRequest != null) {
			if (taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
				taskRequest.cancel(true);
			}
		}
	}    
}
