/*
 * Shows one appraiser's profile, parsed from the JSON in the "Appraiser" intent extra, above a
 * paged list of that user's shared wine appraisals, and lets a logged-in user follow or unfollow
 * them. onCreate reads the extra, wires the views in initView, then calls loadData; every finished
 * list load runs checkAttention to choose between the follow and cancel buttons. The footer button
 * fetches older pages, and tapping a row records a history entry and opens PingJiuDetail. List
 * loads run on taskRequest, while the check, follow and unfollow requests share taskAttention, so
 * a new request of one kind cancels a running one of the same kind only.
 */
package com.quanerix.mywine;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.WineAppraise;
import com.quanerix.mywine.entity.WineAppraiser;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PingJiuDRDetail extends ListActivity implements View.OnClickListener{	
	
	/**
	 * Set after each successful load from the size of the returned page; it decides whether the
	 * footer stays attached.
	 */
	private boolean haveMore = true;
	/**
	 * Sent as the server page size and also used as the threshold: a page shorter than this is
	 * taken as the last one.
	 */
	private static final int PAGE_SIZE = 15;
	
	private LinearLayout pnlWhenEmpty;
	private ListView listView;
	private View listFooter;
	private PingJiuAdapter adapter;
	private ProgressBar progHeader;
	
	private Button btnLoadMore = null;	
	private List<WineAppraise> pingjiuList = null;
	private WineAppraiser appraiser;

	private Button btnAttention;
	private Button btnCancel;

	/**
	 * Kept apart from taskAttention so that a list reload and a follow request never cancel each
	 * other.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	private AsyncTaskRequestAPI taskAttention;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingjiu_dr_detail);		
		
		// On a missing extra the method returns before initView, so no view is wired and nothing
		// loads; the dialog's button finishes the activity.
		if (!getParameters()) {
			return;
		}
		
		initView();
		loadData(null, null);
	}

	/**
	 * Returns false and shows a blocking alert when the extra is absent; otherwise it fills
	 * appraiser, which every later method dereferences.
	 */
	private boolean getParameters() {
		
		Intent intent = getIntent();
		String jsonWine = intent.getStringExtra("Appraiser");
		if (jsonWine == null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.alert_title));
			alert.setMessage(getString(R.string.alert_ParameterErr));
			alert.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.create().show();
			return false;			
		}
		appraiser = WineAppraiser.parseJson(jsonWine);
		
		return true;				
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
	 * Must run before loadData, because loadData and its callback use progHeader, btnLoadMore,
	 * pnlWhenEmpty, listView and adapter. Both the list and the empty panel start hidden until the
	 * first response decides which one to show.
	 */
	private void initView(){
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		TextView labName = (TextView)findViewById(R.id.labName);
		labName.setText(appraiser.Nick);
		
		TextView labCity = (TextView)findViewById(R.id.labCity);
		labCity.setText(appraiser.City);
		
		TextView labPosts = (TextView)findViewById(R.id.labPosts);
		labPosts.setText(appraiser.Posts.toString());
		
		final AutoImageView imgIcon = (AutoImageView)findViewById(R.id.imgIcon);
		// A null or empty icon URL shows the placeholder and starts no download.
		if (appraiser.Icon != null && appraiser.Icon.length() > 0) {
			imgIcon.setImageResource(R.drawable.icon_waiting);
			imgIcon.setUrl(appraiser.Icon);
			imgIcon.autoDownload();
		} else
			imgIcon.setImageResource(R.drawable.icon_winenone);
		
		imgIcon.setOnImageDownloadedListener(new OnImageDownloadedListener() {
			@Override
			public void OnImageDownloaded(String url, String localPath, boolean currentUrl) {
				// When a download finishes for a URL other than the current one, the view is
				// pointed back at the appraiser's icon.
				if (!currentUrl) {
					imgIcon.setUrl(appraiser.Icon);
				}
			}
		});
		
		progHeader = (ProgressBar)findViewById(R.id.progHeader);
		btnAttention = (Button)findViewById(R.id.btnAttention);
		btnAttention.setOnClickListener(this);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		pnlWhenEmpty = (LinearLayout)findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		
		listView = getListView();
		listView.setVisibility(View.GONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
				// Positions count header rows, so the header count is subtracted before indexing
				// the adapter.
				WineAppraise wine = (WineAppraise)adapter.getItem(location-listView.getHeaderViewsCount());
				
				if (wine != null && wine.Wine_2 != null) {
					HistoryView hisView = new HistoryView();
					hisView.Type = HistoryView.HISTORY_TYPE_PINGJIU;
					hisView.Pars  = new ArrayList<String>();
					// History parameters are the wine id and the vintage year, in that order.
					hisView.Pars.add(wine.WineId.toString());
					hisView.Pars.add(wine.Year);				
					
					hisView.Title = wine.Wine_2.Name;
					hisView.PicUrl = wine.Wine_2.PicUrl;
					hisView.Created = new Date().getTime();						
					Utility.setHistoryView(PingJiuDRDetail.this, hisView);
				}
				Intent intent = new Intent(PingJiuDRDetail.this, PingJiuDetail.class);
				intent.putExtra("WineId", wine.WineId);
				// Year is kept as a string on the entity but passed on as an int, so a non-numeric
				// year throws here.
				intent.putExtra("Year", Integer.parseInt(wine.Year));
				startActivity(intent);
			}	    	
	    });
		
		// The footer is added hidden and only made visible once a response shows that more pages
		// exist.
		listFooter = getLayoutInflater().inflate(R.layout.foot_more, null);
		listFooter.setVisibility(View.GONE);
		btnLoadMore = (Button)listFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setOnClickListener(new View.OnClickListener()  
	        {  
	            @Override  
	            public void onClick(View v)
				{
	        		// The next page is bounded by the AppraiseId of the last row shown; lowerId
	        		// stays null so the callback appends the rows instead of replacing the list.
	        		loadData(null, pingjiuList.get(pingjiuList.size()-1).AppraiseId);
	            }
	        });
		// Adding the footer as not selectable keeps it from reaching the item click listener.
		listView.addFooterView(listFooter, null, false);
		
		// The adapter holds this same list object, so later code mutates pingjiuList in place and
		// then calls notifyDataSetChanged.
		pingjiuList = new ArrayList<WineAppraise>();
		adapter = new PingJiuAdapter(PingJiuDRDetail.this, pingjiuList);
		listView.setAdapter(adapter);		 
	}	

	/**
	 * Both bounds null means a fresh load: a non-empty result replaces the current rows. A null
	 * bound is sent as 0 for lowerId and Integer.MAX_VALUE for upperId, so the first call asks for
	 * ids from 0 up to Integer.MAX_VALUE.
	 */
	private void loadData(final Integer lowerId, final Integer upperId) {
		// Only one list request runs at a time; a running one is cancelled before the new one
		// starts.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(PingJiuDRDetail.this);
		
		progHeader.setVisibility(View.VISIBLE);
		btnLoadMore.setText(R.string.alert_loading);
		pnlWhenEmpty.setVisibility(View.GONE);
				
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineAppraiseService/";
		packet.action = "GetListByUser";
		packet.addArgument("fields", "AppraiseId,Year,WineId,OverallScore,Recommend,Comment,ModifiedTime,Wine.Name,Wine.EName,Wine.Country,Wine.PicUrl");
		packet.addArgument("userId", appraiser.UserId);
		packet.addArgument("shareTo", "1");
		packet.addArgument("lowerId", lowerId == null?0:lowerId);
		packet.addArgument("upperId", upperId == null?Integer.MAX_VALUE:upperId);
		packet.addArgument("pageSize", PAGE_SIZE);
		
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {
				progHeader.setVisibility(View.GONE);
				btnLoadMore.setText(R.string.footer_loadmore);
				
				//check if the appraiser is attentioned by current user, if attentioned, change to cancel
				if (taskAttention == null || !taskAttention.getStatus().equals(AsyncTask.Status.RUNNING))
					checkAttention();
				
				List<WineAppraise> myPingJiuList = new ArrayList<WineAppraise>();
				if (result.Error != null) {
					Utility.showToast(PingJiuDRDetail.this, result.Error.Message, Toast.LENGTH_LONG);
				} else {
					// A response of two characters or fewer is treated as no rows and is not
					// parsed.
					if (result.ResponseHTML.length() > 2)
						myPingJiuList = WineAppraise.parseJsonArray(result.ResponseHTML);
					//如果结果集小于page size就认为是最后一页了					
					haveMore = !(myPingJiuList == null || myPingJiuList.size() < PAGE_SIZE);
					
					
					if (myPingJiuList != null && myPingJiuList.size() > 0) {
						// Example: after two pages (30 rows) a refresh returning 15 rows clears
						// the 30 and shows those 15.
						if (lowerId == null && upperId == null && pingjiuList.size() > 0)
							pingjiuList.clear();
						
						// Rows are appended only when lowerId is null.
						if(lowerId == null)
							pingjiuList.addAll(myPingJiuList);
						adapter.notifyDataSetChanged();						
					}					
					
					//显示或者隐藏Load More按钮
					if(haveMore) {
			   		  	btnLoadMore.setText(R.string.footer_loadmore);
			   		  	// The footer may have been removed by an earlier last-page response, so it
			   		  	// is added back before being shown.
			   		  	if (listView.getFooterViewsCount() == 0)
			   		  		listView.addFooterView(listFooter, null, false);
			   		  	listFooter.setVisibility(View.VISIBLE);
					} else {
						listView.removeFooterView(listFooter);
						// The end-of-list toast appears only for a load-more request, not for the
						// first load or a refresh; e.g. a load-more returning 7 rows (7 < 15)
						// removes the footer and shows the toast.
						if (upperId != null)
							Utility.showToast(listView.getContext(), R.string.footer_loadmore_theend, Toast.LENGTH_SHORT);
					}
					
					// The empty panel and the list are mutually exclusive, decided by the total
					// accumulated rows rather than by the latest page.
					if (pingjiuList.size() <= 0) {
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						pnlWhenEmpty.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);	
					}
				} 
			}
				
		});	
		
		taskRequest.execute(packet);
	}
	
	private void refreshList() {
		loadData(null, null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource ids double as menu item ids, which onOptionsItemSelected switches
		// on.
		MenuItem refresh = menu.add(0, R.string.optionmenu_refresh, 1, R.string.optionmenu_refresh);
		refresh.setIcon(android.R.drawable.ic_menu_rotate);
		MenuItem settings = menu.add(1, R.string.optionmenu_setting, 1, R.string.optionmenu_setting);		
		settings.setIcon(android.R.drawable.ic_menu_manage);
		MenuItem logout = menu.add(2, R.string.optionmenu_exit, 1, R.string.optionmenu_exit);
		logout.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_setting:
			Intent intent = new Intent(this, Setting.class);
			startActivity(intent);
			break;
		case R.string.optionmenu_refresh:
			refreshList();
			break;
		case R.string.optionmenu_exit:
			Utility.logout(PingJiuDRDetail.this);
			break;
		}
		// Returning true for every item, including unknown ones, marks the selection as handled.
		return true;
	}
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnAttention:
			// An intent that reopens this screen with the same appraiser JSON is handed to the
			// login check; when the check returns false, no follow request is sent.
			Intent intent = new Intent(this, this.getClass());
			intent.putExtra("Appraiser", getIntent().getStringExtra("Appraiser"));			
			if (!Utility.checkLogin(this, intent))
				return;
			
			attention(appraiser.UserId);
			break;
		case R.id.btnCancel:
			cancelAttention(appraiser.UserId);
		}
	}

	
	/**
	 * Not logged in: only the follow button shows. Logged in: both buttons are hidden until the
	 * server answers, and they stay hidden when the appraiser is the current user.
	 */
	private void checkAttention() {
		if (!Utility.isLogin()) {
			btnAttention.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.GONE);
			return;
		} 	
		
		btnAttention.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		
		if (appraiser.UserId.equals(Utility.ticket.UserId))
			return;
		
		// Shares taskAttention with attention and cancelAttention, so starting the check cancels
		// any running follow or unfollow request.
		if (taskAttention != null && taskAttention.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskAttention.cancel(true);
		}
		taskAttention = new AsyncTaskRequestAPI(PingJiuDRDetail.this);

		RequestPacket packet = new RequestPacket();		
		packet.servicePath = "/WineAppraiseService/";
		packet.action = "CheckAttention";
		if (Utility.ticket != null)
			packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("userId", appraiser.UserId);		
		packet.addArgument("appraiserId", appraiser.UserId);
		
		taskAttention.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket result) {
				if (result.Error != null) {
					Utility.showToast(PingJiuDRDetail.this, result.Error.Message, Toast.LENGTH_LONG);
					return;
				}
				// The response is parsed as an integer; any value above zero is read as already
				// followed and switches to the cancel button. A non-numeric body throws here.
				if (Integer.valueOf(result.ResponseHTML).intValue() > 0) {
					btnAttention.setVisibility(View.GONE);
					btnCancel.setVisibility(View.VISIBLE);
				}
				else {
					btnAttention.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.GONE);
				}
			}
		});
		
		taskAttention.execute(packet);
	}
	
    /**
     * The follow button is hidden and the progress bar shown while the request runs; on error the
     * button comes back, and on success the cancel button replaces it.
     */
    private void attention(int userId){
    	if (taskAttention != null && taskAttention.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskAttention.cancel(true);
		}
		taskAttention = new AsyncTaskRequestAPI(PingJiuDRDetail.this);
		progHeader.setVisibility(View.VISIBLE);
		btnAttention.setVisibility(View.GONE);

		RequestPacket packet = new RequestPacket();		
		packet.servicePath = "/WineAppraiseService/";
		packet.action = "Attention";
		if (Utility.ticket != null)
			packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("userId", userId);		
		packet.addArgument("appraiserId", userId);
		
		taskAttention.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket result) {
				progHeader.setVisibility(View.GONE);
				if (result.Error != null) {
					btnAttention.setVisibility(View.VISIBLE);
					Utility.showToast(PingJiuDRDetail.this, result.Error.Message, Toast.LENGTH_LONG);
				} else {
					Utility.showToast(PingJiuDRDetail.this, R.string.attention_success, Toast.LENGTH_LONG);
					btnAttention.setVisibility(View.GONE);
					btnCancel.setVisibility(View.VISIBLE);
				}
			}
		});
		
		taskAttention.execute(packet);
	
	}

    /**
     * Mirrors attention: the cancel button is hidden during the request, restored on error, and
     * swapped for the follow button on success.
     */
    private void cancelAttention(int appraiserId){
    	if (taskAttention != null && taskAttention.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskAttention.cancel(true);
		}
		taskAttention = new AsyncTaskRequestAPI(PingJiuDRDetail.this);
		progHeader.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.GONE);

		RequestPacket packet = new RequestPacket();		
		packet.servicePath = "/WineAppraiseService/";
		packet.action = "CancelAttention";
		if (Utility.ticket != null)
			packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("appraiserId", appraiserId);
		packet.addArgument("userId", appraiserId);		
		
		taskAttention.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket result) {
				progHeader.setVisibility(View.GONE);
				if (result.Error != null) {
					btnCancel.setVisibility(View.VISIBLE);
					Utility.showToast(PingJiuDRDetail.this, result.Error.Message, Toast.LENGTH_LONG);
				} else {
					Utility.showToast(PingJiuDRDetail.this, R.string.cancel_attention_success, Toast.LENGTH_LONG);
					btnAttention.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.GONE);
				}
			}
		});
		
		taskAttention.execute(packet);
	}

	/**
	 * Cancels whichever of the two tasks is still running.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		
		if (taskAttention != null && taskAttention.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskAttention.cancel(true);
		}
	}
}
