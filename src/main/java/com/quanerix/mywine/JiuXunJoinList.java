/*
 * Loads pages of join records from the GetJiuXunJoinList service action and shows them in a
 * pull-to-refresh list, opening JiuXunDetail for a tapped row. onCreate builds the views once
 * Utility.checkLogin passes, then loadData fetches the first page. Header pulls reload from the
 * top, and footer pulls pass the last loaded JoinId as upperId. loadData keeps at most one running
 * AsyncTaskRequestAPI. Its callback merges the rows into baomingList, which is the same list
 * object the inner adapter draws from, and then switches between the list and the empty panel. The
 * haveMore flag is set from the size of each page and decides whether footer paging stays enabled.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanerix.mywine.entity.JiuXunJoin;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JiuXunJoinList extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, View.OnClickListener
{
	/**
	 * Number of rows asked for per request. A reply with fewer rows than this marks the end of the
	 * data: 15 rows keep paging on, while 9 rows end it.
	 */
	private static final int PAGE_SIZE = 15;
	
	private ListView listView;
	private TextView labTitle;
	private Button btnBack;
	private ProgressBar progHeader;
	private PullToRefreshView mPullToRefreshView;
	private PullToRefreshView pnlWhenEmpty;
	/**
	 * Whether another page may exist. A header pull resets it to true, and a short page clears it.
	 */
	private boolean haveMore = true;
	private JiuXunJoinListAdapter adapter;
	/**
	 * Loaded rows in display order. The list is created once in initView and handed to the
	 * adapter, so changes made here appear after notifyDataSetChanged.
	 */
	private List<JiuXunJoin> baomingList = null;
	/**
	 * The request in flight, kept so that loadData can cancel it before starting a newer one.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        // If the login check fails, onCreate returns before setContentView, so no views are looked
        // up and no load starts.
        if(!Utility.checkLogin(this, new Intent(this, getClass())))
        	return;
        setContentView(R.layout.jiuxun_joinlist);
        initView();
        this.loadData(null, null);
    }
    
	private void initView()
    {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		this.progHeader = (ProgressBar) findViewById(R.id.progHeader);
        mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setEnableFooterRefresh(true);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        
        // The empty panel is its own PullToRefreshView with only a header listener, so pulling on
        // it reloads from the top. It starts hidden.
        pnlWhenEmpty = (PullToRefreshView)findViewById(R.id.pnlWhenEmpty);
        pnlWhenEmpty.setVisibility(View.GONE);
        pnlWhenEmpty.setOnHeaderRefreshListener(this);
        listView = (ListView)findViewById(R.id.ListView01);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
    		public void onItemClick(AdapterView<?> parent, View view, int index, long id)
    		{
        		// The click position counts the list's header views, so they are subtracted to get
        		// the index into the adapter's rows.
        		int itemIndex = index - listView.getHeaderViewsCount();
        		JiuXunJoin item = (JiuXunJoin) adapter.getItem(itemIndex);
        		Intent intent = new Intent(JiuXunJoinList.this, JiuXunDetail.class);
				intent.putExtra("JiuXunId", item.JiuXunId);
				startActivity(intent);
    		}
        });
        this.baomingList = new ArrayList<JiuXunJoin>();
        this.adapter = new JiuXunJoinListAdapter(this, this.baomingList);
        listView.setAdapter(adapter);
        
	}
    
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
        if(id == R.id.btnBack)
        {
        	this.finish();
        }
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view)
	{
		// A reload starts paging afresh: loadData(null, null) asks for the first page, and the
		// list is scrolled back to its top.
		this.haveMore = true;
		this.loadData(null, null);
        listView.setSelectionAfterHeaderView();
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view)
	{
		// Asks for the page after the last loaded row by passing its JoinId as upperId. With no
		// rows loaded there is nothing to page from, so the pull just completes.
		if(this.baomingList.isEmpty())
		{
			view.onFooterRefreshComplete();
			return;
		}
		this.loadData(null, this.baomingList.get(this.baomingList.size()-1).JoinId);
	}
	
	private void loadData(Integer lowerId, Integer upperId)
	{
		// A request that is still running is cancelled before the new one is created, so only the
		// latest request stays active.
		if(this.taskRequest!=null && this.taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			this.taskRequest.cancel(true);
		this.taskRequest = new AsyncTaskRequestAPI(this);
		this.progHeader.setVisibility(View.VISIBLE);
        this.pnlWhenEmpty.setVisibility(View.GONE);
  		RequestPacket p = new RequestPacket();
  		p.servicePath = "/NewsService/";
  		p.action = "GetJiuXunJoinList";
  		p.addArgument("authCode", Utility.ticket.AuthCode);
  		String fields = "JiuXunId,JiuXunTitle,JiuXunStartTime,JiuXunCityId,JiuXunCityName,JiuXunAddress,JiuXunChargesAmount,JiuXunPicUrl,JoinName,JoinCount,JoinTel,JoinEmail,JoinQQ,JoinOrganization,JoinTime,JoinShouldCharges,JoinActualCharges,JoinId";
  		p.addArgument("fields", fields);
  		// Null bounds become the widest range, 0 to Integer.MAX_VALUE, so a first load puts no
  		// upper cut on JoinId. A footer pull instead passes the last loaded JoinId, for example
  		// 482, as upperId.
  		p.addArgument("lowerId", lowerId==null ? 0 : lowerId);
  		p.addArgument("upperId", upperId==null ? Integer.MAX_VALUE : upperId);
  		p.addArgument("pageSize", PAGE_SIZE);
     		
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener()
		{
			@Override
			public void OnPostExecute(ResponsePacket resp)
			{
      			JiuXunJoinList.this.progHeader.setVisibility(View.GONE);
      			// The footer is completed on every reply, whether it is an error or not. The
      			// header is completed only for loads without upperId, since only those come from a
      			// header pull or the first load.
      			JiuXunJoinList.this.mPullToRefreshView.onFooterRefreshComplete();
				if (resp.Error != null)
				{
					Utility.showToast(JiuXunJoinList.this, resp.Error.Message, Toast.LENGTH_LONG);
					if(upperId == null)
					{
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
						JiuXunJoinList.this.mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
				}
				else
				{
					List<JiuXunJoin> result = new ArrayList<JiuXunJoin>();
					// A body of two characters or fewer, such as an empty JSON array, is taken as
					// no rows and is not parsed.
					if(resp.ResponseHTML.length()>2)
					{
						result = JiuXunJoin.parseJsonArray(resp.ResponseHTML);
						// A body that fails to parse returns here, before haveMore, the list, the
						// header or the panels are touched.
						if (result == null)
						{
							Utility.showToast(JiuXunJoinList.this, R.string.alert_Timeout, Toast.LENGTH_LONG);
							return;
						}
					}
					
					if(result==null || result.size()<PAGE_SIZE) JiuXunJoinList.this.haveMore = false;
					if(result!=null && result.size()>0)
					{
						// Old rows are dropped only when a full reload brings new ones, so a
						// reload that returns nothing leaves baomingList as it was.
						if(lowerId==null && upperId==null && JiuXunJoinList.this.baomingList.size()>0)
							JiuXunJoinList.this.baomingList.clear();
							// Rows are appended only when lowerId is null, which is what both
							// callers in this class pass.
							if(lowerId==null) 
							{
								JiuXunJoinList.this.baomingList.addAll(result);
							}
							JiuXunJoinList.this.adapter.notifyDataSetChanged();
					}
					if(haveMore)
						JiuXunJoinList.this.mPullToRefreshView.setEnableFooterRefresh(true);
					else
					{
						JiuXunJoinList.this.mPullToRefreshView.setEnableFooterRefresh(false);
						// The end-of-list toast is shown only for footer paging, not for a reload
						// that happens to return a short page.
						if(upperId!=null) Utility.showToast(listView.getContext(), R.string.footer_loadmore_theend, Toast.LENGTH_SHORT);
					}
					if(upperId == null) 
					{
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
						JiuXunJoinList.this.mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
					// The empty panel replaces the list only when a full reload had no rows and no
					// further page is expected. A header pull on the panel retries the load.
					if(result.size()<=0 && !JiuXunJoinList.this.haveMore && upperId == null)
					{
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					}
					else
					{
						pnlWhenEmpty.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		taskRequest.execute(p);
	}

	/**
	 * Draws baomingList rows, using one ViewHolder per recycled row view. The list reference is
	 * shared with the activity, which changes it directly and then calls notifyDataSetChanged.
	 */
	class JiuXunJoinListAdapter extends BaseAdapter
	{
		private Context mContext;
		private List<JiuXunJoin> list;
		private LayoutInflater inflater;
		/**
		 * Placeholder drawables are decoded once and reused by every row: one is shown while a
		 * picture downloads, and the other when a row has no http picture URL.
		 */
		BitmapDrawable iconLoading = null;
		BitmapDrawable iconNone = null;
	
	  	public JiuXunJoinListAdapter(Context context,List<JiuXunJoin> _list)
	  	{
	  		this.mContext = context;
	  		this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  		this.list = _list;
	  		this.iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_waiting));
	  		this.iconNone = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_winenone));
	  	}
	
	  	public Context getContext()
	  	{
  			return this.mContext;
	  	}
	  	
	  	public int getCount()
	  	{
	  		if(list==null) return 0;
	  		else return list.size();
	  	}
	
	  	public Object getItem(int i)
	  	{
	  		// An index past the end yields null instead of throwing.
	  		if(i<this.list.size()) return list.get(i);
	  		return null;
	  	}
	  	
	  	/**
	  	 * Swaps the list reference, after which the activity's baomingList is no longer the list
	  	 * being drawn.
	  	 */
	  	public void reload(ArrayList<JiuXunJoin> data)
	  	{
	  		this.list = data;
	  	}
	  	
	  	public void addItem(JiuXunJoin item) {
			this.list.add(item);
		}
		public void removeItem(int i) {
			this.list.remove(i);
		}
		public List<JiuXunJoin> getAllItem() {
			return list;
		}
		public void clear() {
			this.list.clear();
		}
	
	  	public long getItemId(int i)
	  	{
	  		// The row position doubles as its id.
	  		return i;
	  	}
	
	  	public View getView(int itemIndex, View convertView, ViewGroup parent)
	  	{
	  		JiuXunJoin item = this.list.get(itemIndex);
	  		final ViewHolder holder;
			// A fresh row view is inflated and its child views are looked up once. The holder is
			// then stored on the view's tag for later reuse.
			if (convertView == null)
			{
				convertView = this.inflater.inflate(R.layout.jiuxun_joinlistitem,null);
				holder = new ViewHolder();
				holder.imgThumb = (AutoImageView)convertView.findViewById(R.id.imgThumb);
				holder.labJxTitle = (TextView) convertView.findViewById(R.id.labJxTitle);
				holder.labJxStart = (TextView) convertView.findViewById(R.id.labJxStart);
				holder.labName = (TextView) convertView.findViewById(R.id.labName);
				holder.labCount = (TextView) convertView.findViewById(R.id.labCount);
				holder.labMobile = (TextView) convertView.findViewById(R.id.labMobile);
				holder.labOrganization = (TextView) convertView.findViewById(R.id.labOrganization);
				holder.labQQ = (TextView) convertView.findViewById(R.id.labQQ);
				holder.labEmail = (TextView) convertView.findViewById(R.id.labEmail);
				holder.labPayInfo = (TextView) convertView.findViewById(R.id.labPayInfo);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.labJxTitle.setText(item.JiuXunTitle);
			// JiuXunStartTime is passed to Date as milliseconds since the epoch and shown as
			// year/month/day.
			holder.labJxStart.setText(Utility.formatDateTime(new Date(item.JiuXunStartTime), "yyyy/MM/dd"));
			
			holder.labName.setText(getString(R.string.jiuxiu_baoming_list_name, item.JoinName));
			holder.labCount.setText(getString(R.string.jiuxiu_baoming_list_count, item.JoinCount));
			holder.labMobile.setText(getString(R.string.jiuxiu_baoming_list_mobile, item.JoinTel));
			// Optional fields are set to empty text when null, because a recycled row view still
			// holds the previous row's text.
			if(item.JoinOrganization!=null)
				holder.labOrganization.setText(getString(R.string.jiuxiu_baoming_list_organization, item.JoinOrganization));
			else holder.labOrganization.setText("");
			if(item.JoinQQ!=null) holder.labQQ.setText(getString(R.string.jiuxiu_baoming_list_qq, item.JoinQQ));
			else holder.labQQ.setText("");
			if(item.JoinEmail!=null) holder.labEmail.setText(getString(R.string.jiuxiu_baoming_list_email, item.JoinEmail));
			else holder.labEmail.setText("");
			
			// Pay info appears only for a positive actual charge; a zero or null charge hides the
			// line entirely.
			if(item.JoinActualCharges!=null && item.JoinActualCharges>0)
			{
				holder.labPayInfo.setVisibility(View.VISIBLE);
				holder.labPayInfo.setText(getString(R.string.jiuxiu_baoming_list_payinfo, item.JoinActualCharges.toString()));
			}
			else
			{
				holder.labPayInfo.setVisibility(View.GONE);
			}
			
			// Only URLs starting with http are downloaded, with the loading icon shown until the
			// image arrives. Any other value gets the no-picture icon.
			if(item.JiuXunPicUrl!=null && item.JiuXunPicUrl.startsWith("http"))
			{
				holder.imgThumb.setImageDrawable(this.iconLoading);
				holder.imgThumb.setUrl(item.JiuXunPicUrl);
				holder.imgThumb.autoDownload();
			}
			else
			{
				holder.imgThumb.setImageDrawable(this.iconNone);
			}
			// A recycled image view keeps its listener, so the listener is attached only once per
			// view. When a download reports currentUrl as false, the whole list is redrawn so that
			// rows rebind to their current data.
			if(holder.imgThumb.getOnImageDownloadedListener()==null)
			{
				holder.imgThumb.setOnImageDownloadedListener(new OnImageDownloadedListener()
				{
					@Override
					public void OnImageDownloaded(String url, String filePath, boolean currentUrl)
					{
						if(!currentUrl) notifyDataSetChanged();
					}
				});
			}
			return convertView;
	  	}
	  	
	  	private class ViewHolder
		{
			AutoImageView imgThumb;
			TextView labJxTitle;
			TextView labJxStart;
			TextView labName;
			TextView labCount;
			TextView labMobile;
			TextView labOrganization;
			TextView labQQ;
			TextView labEmail;
			TextView labPayInfo;
		}
	}
}
