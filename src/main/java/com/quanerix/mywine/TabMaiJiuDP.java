/*
 * Shows one wine vintage's professional appraisal and the list of user appraisals (点评) for it,
 * inside a tab hosted by a parent activity. onCreate reads WineId and Year from the intent, then
 * starts two independent requests. loadData fetches the wine and hands it to bindView.
 * loadDianPing fetches the user appraisals and passes them through bindAppraiseView to
 * addAppraiseView, one row each. Pull-to-refresh reruns only loadDianPing, and an edit result in
 * onActivityResult runs refreshDianPing, which updates the first row in place. Each request runs
 * on its own AsyncTaskRequestAPI field; before a new one starts, a still-running one is cancelled,
 * and onDestroy cancels all three.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.quanerix.mywine.entity.SpecialistAppraise;
import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.entity.WineAppraise;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TabMaiJiuDP extends Activity implements OnClickListener, PullToRefreshView.OnHeaderRefreshListener {
	private PullToRefreshView mPullToRefreshView;
	private LinearLayout pnlWineInfo;
	private LinearLayout pnlWhenLoadJiuPing;
	private LinearLayout pnlWhenSpecialistAppraiseEmpty;
	private LinearLayout pnlJiuPingList;
	private LinearLayout pnlWhenDPEmpty;
	private Button btnAddDP;
	private Button btnShare;
	private TextView labPrice;
	private TextView labOverallScore;
	/**
	 * Hosting activity, cast from getParent(); its header progress indicator is shown while a
	 * request runs and hidden when it returns.
	 */
	private WineAndMJDetail parent = null;
	
	/**
	 * Set only by bindView; the share handlers do nothing while it is still null.
	 */
	private Wine wine;
	private Integer wineId = null;
	/**
	 * Both default to 0 when the intent lacks the extra; only wineId is validated in
	 * getParameters.
	 */
	private Integer year=null;

	private AsyncTaskRequestAPI taskRequestWine = null;
	private AsyncTaskRequestAPI taskRequestAppraise = null;
	
    /**
     * Request code checked by onActivityResult before it refreshes an edited appraisal.
     */
    public static final int REQUEST_EDIT = 102;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_wine_dp);
        
        // On bad parameters the dialog closes the activity, so the view and request setup below is
        // skipped.
        if(!getParameters()) return;
        
        parent=(WineAndMJDetail)this.getParent();
        
        initView();
        
        // The wine request and the appraisal request run concurrently; neither waits on the other.
        loadData();
        loadDianPing();
    }
    
    private void initView() {
    	mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
    	mPullToRefreshView.setOnHeaderRefreshListener(this);		
		
    	pnlWineInfo=(LinearLayout)findViewById(R.id.pnlWineInfo);
    	pnlWhenLoadJiuPing=(LinearLayout)findViewById(R.id.pnlWhenLoadJiuPing);
    	pnlJiuPingList=(LinearLayout)findViewById(R.id.pnlJiuPingList);
    	pnlWhenSpecialistAppraiseEmpty=(LinearLayout)findViewById(R.id.pnlWhenSpecialistAppraiseEmpty);
    	pnlWhenDPEmpty=(LinearLayout)findViewById(R.id.pnlWhenDPEmpty);

        btnShare=(Button)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
				
        btnAddDP=(Button)findViewById(R.id.btnAddDP);
		btnAddDP.setOnClickListener(this);
				
		this.labOverallScore =(TextView)findViewById(R.id.labOverallScore);
		this.labPrice =(TextView)findViewById(R.id.labPrice);
		
		((Button)findViewById(R.id.btnCreateDP)).setOnClickListener(this);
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
     * Returns false and shows a dialog whose OK button finishes the activity when WineId is
     * missing or not positive; Year is not checked here.
     */
    private boolean getParameters(){
		Intent intent = this.getIntent();
		wineId = intent.getIntExtra("WineId", 0);
		year = intent.getIntExtra("Year", 0);
		
		if(wineId<=0){
	        AlertDialog.Builder adb = new AlertDialog.Builder(TabMaiJiuDP.this);
		    adb.setTitle(getString(R.string.alert_title));
		    adb.setMessage(TabMaiJiuDP.this.getString(R.string.alert_ParameterErr));
		    adb.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					finish();
				}
			});
		    adb.create().show();
			return false;
		}
		
		return true;
    }

	/**
	 * A pull only reloads the appraisal list; the wine and vintage panel are left as they are.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		loadDianPing();
	}
	
	private void loadData(){
        // Only a RUNNING task is cancelled; a pending or finished one is simply replaced by the
        // new instance.
        if (taskRequestWine != null)
        if (taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING)) {
        	taskRequestWine.cancel(true);
        }
        taskRequestWine = new AsyncTaskRequestAPI(this);

    	parent.setHeaderProgressVisibility(View.VISIBLE);
    	pnlWineInfo.setVisibility(View.GONE);
    	
        RequestPacket p = new RequestPacket();
        p.servicePath = "/WineService/";
        p.action = "GetWine";
        // The response is parsed by Wine.parseJson, and bindView reads vintages and their
        // appraisal from these fields.
        p.addArgument("fields", "WineId,Name,EName,PicUrl,"
				+ "Vintages.Year,Vintages.Price,"
				+ "Vintages.Appraise.Recommend,Vintages.Appraise.OverallScore,Vintages.Appraise.Comment,"
				+ "Vintages.Appraise.Date");
        p.addArgument("WineId", wineId);
        
		taskRequestWine.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket response) {
				parent.setHeaderProgressVisibility(View.GONE);
				// A server error and an unparseable response both end in a dialog that finishes
				// the activity.
				if (response.Error != null) {
			        AlertDialog.Builder adb = new AlertDialog.Builder(TabMaiJiuDP.this);
				    adb.setTitle(TabMaiJiuDP.this.getString(R.string.alert_title));
				    adb.setMessage(response.Error.Message);
				    adb.setNeutralButton(TabMaiJiuDP.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							finish();
						}
					});
				    adb.create().show();
				}else{
					Wine m = Wine.parseJson(response.ResponseHTML);
					if(m!=null){
						bindView(m);
					}else{
				        AlertDialog.Builder adb = new AlertDialog.Builder(TabMaiJiuDP.this);
					    adb.setTitle(TabMaiJiuDP.this.getString(R.string.alert_title));
					    adb.setMessage(TabMaiJiuDP.this.getString(R.string.alert_ParameterErr));
					    adb.setNeutralButton(TabMaiJiuDP.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which){
								finish();
							}
						});
					    adb.create().show();
					}
				}
			}
		});
		taskRequestWine.execute(p);		
	}
	
	/**
	 * Finds the vintage whose Year equals the requested year and fills the price and professional
	 * appraisal panels from it. If no vintage matches, including the default year 0 when no
	 * vintage has that year, it shows an error dialog and binds nothing.
	 */
	private void bindView(Wine m) {
		wine = m;
		pnlWineInfo.setVisibility(View.VISIBLE);
		
		Vintage vt = null;
		for (int i = 0; i < m.Vintages.size(); i++) {
			if(year.equals( m.Vintages .get(i).Year)) {
				vt = m.Vintages .get(i);
				break;
			}
		}
		if(vt==null){
	        AlertDialog.Builder adb = new AlertDialog.Builder(TabMaiJiuDP.this);
		    adb.setTitle(TabMaiJiuDP.this.getString(R.string.alert_title));
		    adb.setMessage(TabMaiJiuDP.this.getString(R.string.alert_ParameterErr));
		    adb.setNeutralButton(TabMaiJiuDP.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					finish();
				}
			});
		    adb.create().show();
			return;
		}
		
        // A missing price shows the literal text "none".
        if(vt.Price!=null){
    		labPrice.setText(vt.Price.toString());
        }else{
    		labPrice.setText("none");
        }

		// Without an appraisal the info panel is hidden again, even though it was made visible
		// above, and the empty-state panel replaces it.
		if(vt.Appraise!=null){
			pnlWineInfo.setVisibility(View.VISIBLE);
    		pnlWhenSpecialistAppraiseEmpty.setVisibility(View.GONE);
    		
			RatingBar recommend = (RatingBar) findViewById(R.id.rtbRecommend);
			recommend.setProgress(vt.Appraise.Recommend);
			
			TextView comment = (TextView) findViewById(R.id.labComment);
			comment.setText(vt.Appraise.Comment);
			
			// The share button reads this tag in onClick, so it stays inert until an appraisal has
			// been bound.
			btnShare.setTag(vt.Appraise);
			
			labOverallScore.setText(vt.Appraise.OverallScore.toString());
			// The date view is looked up and null-checked, so a layout without labDate still
			// binds.
			if(vt.Appraise.Date!=null){
				TextView labDate = (TextView) findViewById(R.id.labDate);
				if(labDate!=null) {
					labDate.setText(Utility.formatDateTime(new Date(vt.Appraise.Date), "yyyy/MM/dd"));
					labDate.setVisibility(View.VISIBLE);
				}
			}
		} else {
			pnlWineInfo.setVisibility(View.GONE);
    		pnlWhenSpecialistAppraiseEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Clears and rebuilds the appraisal list. It also ends the pull-to-refresh animation in every
	 * outcome: with a timestamp label on success, and with a null label on error or parse failure.
	 */
	private void loadDianPing() {
        if (taskRequestAppraise != null)
        if (taskRequestAppraise.getStatus().equals(AsyncTask.Status.RUNNING)) {
        	taskRequestAppraise.cancel(true);
        }
        taskRequestAppraise = new AsyncTaskRequestAPI(this);

    	parent.setHeaderProgressVisibility(View.VISIBLE);
		pnlJiuPingList.setVisibility(View.GONE);

        RequestPacket p = new RequestPacket();
        p.servicePath = "/WineAppraiseService/";
        p.action = "GetList";
        p.addArgument("fields", "AppraiseId,WineId,Year,OverallScore,Packaging,Mouthfeel,Color,Performance,Aroma,Recommend,Price,Comment,UserId,UserNick,ModifiedTime,ShareTo");
        p.addArgument("wineId", wineId);
        p.addArgument("year", year);
        // The id range spans 0 to Integer.MAX_VALUE and the page size is Integer.MAX_VALUE on page
        // 1, so one call asks for the whole range rather than a page.
        p.addArgument("lowerId", 0);
        p.addArgument("upperId", Integer.MAX_VALUE);
        p.addArgument("pageIndex", 1);
        p.addArgument("pageSize", Integer.MAX_VALUE);
        
		taskRequestAppraise.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket response) {
				parent.setHeaderProgressVisibility(View.GONE);
				pnlJiuPingList.setVisibility(View.VISIBLE);
				// Old rows are removed before anything is added, so each reload replaces the list
				// rather than appending to it.
				pnlJiuPingList.removeAllViews();
				if (response.Error != null) {
					TextView labMsg = new TextView(TabMaiJiuDP.this);
					labMsg.setText(response.Error.Message);
					labMsg.setTextSize(14);
					pnlJiuPingList.addView(labMsg);
					mPullToRefreshView.onHeaderRefreshComplete(null);
				} else {
					ArrayList<WineAppraise> ms = WineAppraise.parseJsonArray(response.ResponseHTML);
					if (ms != null) {
						bindAppraiseView(ms);

						// The label is the prefix plus the current time in "H时mm分" form; for
						// example, 9:05 gives "9时05分".
						String label = "上次刷新:"
								+ StringUtils.formatDateTime(new Date(),
										"H时mm分");
						mPullToRefreshView.onHeaderRefreshComplete(label);
					} else {
						TextView labMsg = new TextView(TabMaiJiuDP.this);
						labMsg.setText(R.string.alert_ParameterErr);
						labMsg.setTextSize(14);
						pnlJiuPingList.addView(labMsg);
						mPullToRefreshView.onHeaderRefreshComplete(null);
					}
				}
			}
		});
		taskRequestAppraise.execute(p);		
	}

	/**
	 * An empty list only shows the empty-state panel. Otherwise, when the user is logged in, the
	 * appraisal whose UserId matches the login ticket is pulled out and rendered first, so it
	 * becomes child 0 of pnlJiuPingList.
	 */
	private void bindAppraiseView(List<WineAppraise> wms) {
		if(wms.size()<=0){
    		pnlWhenDPEmpty.setVisibility(View.VISIBLE);
		}else{
    		pnlWhenDPEmpty.setVisibility(View.GONE);
        	String serviceName = Context.LAYOUT_INFLATER_SERVICE;
        	LayoutInflater inflater = (LayoutInflater) getSystemService(serviceName);
        	WineAppraise mine=null;
        	// Matching items are removed from the passed list itself, which keeps them out of the
        	// general loop below.
        	for(int i=0;i<wms.size() ;i++) {
        		if(Utility.isLogin() && Utility.getTicket(TabMaiJiuDP.this).UserId.equals(wms.get(i).UserId)) {
        			mine=wms.get(i);
        			wms.remove(i);
        		}
        	}
        	if(mine!=null) {
        		View layout = inflater.inflate(R.layout.dianping_listitem, null);
        		addAppraiseView(layout,mine,true);
        	}
        	for(WineAppraise wm:wms){
        		View layout = inflater.inflate(R.layout.dianping_listitem, null);
        		addAppraiseView(layout,wm,false);
          	}
		}
	}

	/**
	 * Fills one inflated row and appends it to pnlJiuPingList. The appraisal is stored as the tag
	 * on both the share button and the body, so the click listeners get it from the view.
	 */
	private void addAppraiseView(View layout,WineAppraise wm,boolean isMine) {		
		TextView labName = (TextView) layout.findViewById(R.id.labName);
        TextView labComment = (TextView) layout.findViewById(R.id.labComment);
        TextView labScore = (TextView) layout.findViewById(R.id.labScore);
        RatingBar star = (RatingBar)layout.findViewById(R.id.rtbStar);
        TextView labDate = (TextView) layout.findViewById(R.id.labDate);
        Button btnShare = (Button) layout.findViewById(R.id.btnShare);
        LinearLayout pnlBody = (LinearLayout) layout.findViewById(R.id.pnlBody);
        
        // The user's own row is titled "我的点评" in red (0xFFFF0000). Other rows show the nickname in
        // grey, or a placeholder when UserNick is null.
        if(isMine){
	        labName.setText("我的点评");
    		labName.setTextColor(0xFFFF0000);
        }else{
        	labName.setText(wm.UserNick==null?"[用户已被移除]":wm.UserNick);
    		labName.setTextColor(0xFF707070);
        }
    	
		labComment.setText(wm.Comment);
		// Recommend is shown on a 10-step bar; for example, Recommend 7 fills 7 of 10.
		star.setMax(10);
		star.setProgress(wm.Recommend);
		labScore.setText(wm.OverallScore.toString());
		btnShare.setOnClickListener(onShareClickListener);
		btnShare.setTag(wm);
        // A null ModifiedTime clears the date text instead of leaving the inflated default.
        if(wm.ModifiedTime!=null){
        	labDate.setText(Utility.formatDateTime(new Date(wm.ModifiedTime), "yyyy-MM-dd"));
        }else labDate.setText(null);
        pnlBody.setOnClickListener(onItemClickListener);
        pnlBody.setTag(wm);
        
		pnlJiuPingList.addView(layout);
	}
	
	/**
	 * Opens a PingJiuViewDialog for the appraisal stored in the tapped row's tag.
	 */
	OnClickListener onItemClickListener = new OnClickListener() {
		public void onClick(View v) {
			WineAppraise wm = (WineAppraise) v.getTag();
			PingJiuViewDialog dialog = new PingJiuViewDialog(v.getContext(), wm);
			dialog.show();
		}
	};

	/**
	 * Shares a user appraisal together with the wine's names and picture, once the wine has
	 * loaded.
	 */
	OnClickListener onShareClickListener = new OnClickListener() {
		public void onClick(View v) {
			WineAppraise appraise = (WineAppraise) v.getTag();
			if(wine!=null && appraise!=null){
				SharetoUtils.shareWineDP(TabMaiJiuDP.this, wine.Name,wine.EName, wine.PicUrl, year,appraise,wineId);
			}
		}
	};
	
	/**
	 * Each of the three request fields is cancelled if still running, so no callback touches views
	 * after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();		
        if (taskRequestWine != null)
        if (taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING)) {
        	taskRequestWine.cancel(true);
        }
        if (taskRequestAppraise != null)
        if (taskRequestAppraise.getStatus().equals(AsyncTask.Status.RUNNING)) {
        	taskRequestAppraise.cancel(true);
        }
        if (taskRefreshAppraise != null)
        if (taskRefreshAppraise.getStatus().equals(AsyncTask.Status.RUNNING)) {
        	taskRefreshAppraise.cancel(true);
        }
	}

	/**
	 * The professional-share case reads the SpecialistAppraise tag set by bindView. Both add
	 * buttons open PingJiuAdd with the same WineId and Year and then close this tab.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCancel:
				this.finish();
				break;
			case R.id.btnShare:{
				SpecialistAppraise appraise = (SpecialistAppraise) btnShare.getTag();
				if(wine!=null && appraise!=null){
					SharetoUtils.shareAppraise(TabMaiJiuDP.this, wine.Name,wine.EName, wine.PicUrl, year,appraise,wineId);
				}
			}
			break;
			case R.id.btnAddDP:
			case R.id.btnCreateDP:
				{
					Intent intent = new Intent(TabMaiJiuDP.this, PingJiuAdd.class);
					intent.putExtra("WineId", wineId);
					intent.putExtra("Year", year);
					startActivity(intent);
					this.finish();
				}
				break;
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.println("onActivityResult:" + requestCode);
    	// Results are forwarded to the share SDK first, so its callbacks get them whatever the
    	// request code.
    	UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
	        case REQUEST_EDIT:
	        	// Only an OK result carrying a positive AppraiseId triggers a refresh; other
	        	// results fall through without action.
	        	if (resultCode == RESULT_OK) {
					Integer appraiseId = data.getIntExtra("AppraiseId",0);
					if (appraiseId > 0) {
						refreshDianPing(appraiseId);
					}
					return;
				}
		        break;
        }
    }
	
    /**
     * Third request slot, used only for single-appraisal refreshes and also cancelled in
     * onDestroy.
     */
    private AsyncTaskRequestAPI taskRefreshAppraise = null;
	/**
	 * Fetches one appraisal by id and patches row 0 of the list without a full reload. Row 0 is
	 * the user's own appraisal when bindAppraiseView found one.
	 */
	private void refreshDianPing(Integer appraiseId) {
        if (taskRefreshAppraise != null)
        if (taskRefreshAppraise.getStatus().equals(AsyncTask.Status.RUNNING)) {
        	taskRefreshAppraise.cancel(true);
        }
        taskRefreshAppraise = new AsyncTaskRequestAPI(this);

        RequestPacket p = new RequestPacket();
        p.servicePath = "/WineAppraiseService/";
        p.action = "GetWineAppraise";
        p.addArgument("fields", "AppraiseId,WineId,Year,OverallScore,Packaging,Mouthfeel,Color,Performance,Aroma,Recommend,Price,Comment,UserId,UserNick,ModifiedTime,ShareTo");
        p.addArgument("wineId", wineId);
        p.addArgument("appraiseId", appraiseId);
        
		taskRefreshAppraise.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket response) {
				if (response.Error == null) {
					WineAppraise ms = WineAppraise.parseJson(response.ResponseHTML);
					if (ms != null) {
				        // Only the comment, the bar and the body tag are updated; the name, score
				        // text, date and share tag keep their earlier values.
				        View layout = pnlJiuPingList.getChildAt(0);
						
						TextView labComment = (TextView) layout.findViewById(R.id.labComment);
						RatingBar star = (RatingBar)layout.findViewById(R.id.rtbStar);
				        LinearLayout pnlBody = (LinearLayout) layout.findViewById(R.id.pnlBody);
						
						labComment.setText(ms.Comment);
						// This bar shows OverallScore out of 100; for example, a score of 85 fills
						// 85 of 100.
						star.setMax(100);
						star.setProgress(ms.OverallScore);
				        pnlBody.setTag(ms);
					} 
				}
			}
		});
		taskRefreshAppraise.execute(p);		
	}
}
