/*
 * Shows one wine's details as a tab inside the WineInfoTabs parent activity. The wine comes from a
 * "WineJson" extra or is fetched by id through a GetWine request. bindView then fills the labels,
 * vintages and photo gallery, checks whether the user follows the wine, and records a history
 * entry. The bound wine is shared with the parent through setWine/getWine, and onResume rebinds
 * when the parent holds a different object. The follow buttons are driven by CheckAttention,
 * Attention and CancelAttention requests, which share one task field, so starting one cancels any
 * that is still running.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.Photo;
import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every button registered in initView uses this activity as its listener, and onClick dispatches
 * on the view id; the grape link buttons built in creadGrapeItem have their own listener instead.
 */
public class TabWineInfo extends Activity implements OnClickListener {
	/**
	 * The wine currently shown. It is set by getParameters and bindView, and onResume compares it
	 * by reference with the parent's copy.
	 */
	private Wine wine;
	private WineInfoTabs parent;
	
	/**
	 * Taken from the extras; a value of 0 or less makes getParameters show the parameter-error
	 * dialog.
	 */
	private Integer wineId;
	/**
	 * Holds -1 when no "Year" extra is given, the first vintage's year when a JSON wine is passed,
	 * or null if that wine has no vintages. It is forwarded to the add screens and the history
	 * entry.
	 */
	private Integer year;
	private LinearLayout pnlWhenLoadWineInfo;
	private LinearLayout pnlWineInfo;
	private LinearLayout pnlPhoto = null;
	private LinearLayout pnlGrape = null;
	private Gallery galleryView;
	private WineGalleryAdapter adapter;
	private Button btnWineryInfo;
	
	private Button btnAttention;
	private Button btnCancel;
	private Button btnOtherYear;
	
	/**
	 * Each request method replaces these with a new task after cancelling a running one, and
	 * onDestroy cancels both.
	 */
	private AsyncTaskRequestAPI taskRequestWine = null;
	private AsyncTaskRequestAPI taskAttention;
	
	/**
	 * A Photo whose Url equals this marks a placeholder tile; it is left out of the gallery and
	 * the photo browser.
	 */
	private final static String FLAG_ADD_PHOTO = "ADD";
	/**
	 * A tap on a real photo opens PhotoBrowerActivity with three parallel lists (urls, intros,
	 * ids) that share indices; the tapped position itself is not put in the intent.
	 */
	OnItemClickListener onItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Utility.println("onItemClickListener:" + position);
			
			if (!((Photo)parent.getAdapter().getItem(position)).Url.equals(FLAG_ADD_PHOTO)){
				ArrayList<String> urls = new ArrayList<String>();
				ArrayList<String> intros = new ArrayList<String>();
				ArrayList<Integer> ids = new ArrayList<Integer>();
				// Walks the whole adapter, not just the tapped item, and skips placeholders and
				// null or blank URLs, so the lists can be shorter than the adapter count.
				for(int i=0; i<galleryView.getAdapter().getCount(); i++) {
					Photo photo = ((Photo)galleryView.getAdapter().getItem(i));
					if (photo.Url!=null && !photo.Url.equals(FLAG_ADD_PHOTO) && photo.Url.trim().length() > 0) {
						urls.add(photo.Url);
						intros.add(photo.Intro);
						ids.add(photo.PhotoId);
					}
				}
				Intent intent = new Intent(parent.getContext(), PhotoBrowerActivity.class);
				intent.putExtra("FromType", 1);
				intent.putExtra("FromId", wineId.toString());
				intent.putExtra("Urls", urls);
				intent.putExtra("Titles", intros);
				intent.putExtra("Ids", ids);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because every findViewById there reads from it.
		setContentView(R.layout.tab_wine_info);
		
		// The hosting tab activity; this tab uses it for the header progress indicator and to
		// share the loaded wine.
		parent = (WineInfoTabs)this.getParent();
		
		//初始化按钮
		initView();
		
		//检查传递进来的参数
		getParameters();
		
		// A wine passed as JSON is bound at once with no request; otherwise it is fetched by
		// wineId.
		if (wine==null) {
			loadData();
		}else {
			bindView(wine, true);
		}
		
	}
	
	/**
	 * The wine may have been set on the parent by an earlier bind. When the parent's object
	 * differs from this tab's, it is rebound with notifyParent false, so the parent is not reset
	 * and the gallery is left as it was.
	 */
	protected void onResume() {
		super.onResume();
		Utility.println("TabWineInfo.onResume");
		
		if (parent.getWine()!=null) {
			Utility.println("parent.getWine()=" + parent.getWine().hashCode());
			Utility.println("wine=" + wine.hashCode());
		}
		
		//parent.getWine()有数据表示曾经加载数据，wine是当前TabWineInfo的数据，看是否不同
		if (parent.getWine()!=null && parent.getWine()!=wine) {
			bindView(parent.getWine(), false);
		}
		
		// The analytics agent's onResume here and onPause below are called as a pair around each
		// visible period of the activity.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	//初始化控件
	private void initView() {
		// initView must run before getParameters and bindView, because both touch these fields.
		pnlWhenLoadWineInfo = (LinearLayout)findViewById(R.id.pnlWhenLoadWineInfo);
		pnlWineInfo = (LinearLayout)findViewById(R.id.pnlWineInfo);
		pnlPhoto = (LinearLayout)findViewById(R.id.pnlPhoto);
		
		//设置图片墙
		galleryView = (Gallery)this.findViewById(R.id.galleryView);
		galleryView.setOnItemClickListener(onItemClickListener);
		
		//绑定添加藏酒、评酒事件
		Button btnAddCJ = (Button) findViewById(R.id.btnAddCJ);
		btnAddCJ.setOnClickListener(this);
		Button btnAddPJ = (Button) findViewById(R.id.btnAddPJ);
		btnAddPJ.setOnClickListener(this);
		
		btnAttention = (Button) findViewById(R.id.btnAttention);
		btnAttention.setOnClickListener(this);
		btnCancel =  (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		btnOtherYear =  (Button) findViewById(R.id.btnOtherYear);
		btnOtherYear.setOnClickListener(this);
		
		//品种滚动
		pnlGrape = (LinearLayout) findViewById(R.id.pnlGrape);
		
		btnWineryInfo = (Button) findViewById(R.id.btnWineryInfo);
		btnWineryInfo.setOnClickListener(this);
	}
	
	//检查传递进来的参数，如果有误，终止
	private void getParameters() {
		Intent intent = getIntent();
		// The JSON extra takes priority; the WineId and Year extras are read only when it is
		// absent.
		if (intent.getStringExtra("WineJson")!=null) {
			wine = Wine.parseJson(intent.getStringExtra("WineJson"));
			wineId = wine.WineId;
			if (wine.Vintages!=null && wine.Vintages.size() > 0) {
				year = wine.Vintages.get(0).Year;
			}
		}else{
			wineId = intent.getIntExtra("WineId", 0);
			year = intent.getIntExtra("Year", -1);
		}
		
		// The dialog does not block, so onCreate carries on after it; the activity ends only when
		// OK is pressed.
		if (wineId <= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create().show();
		}	
	}
	
	//加载数据
	private void loadData() {
		// Cancelling a running fetch keeps an older response from being bound after a newer
		// request.
		if (taskRequestWine!=null && taskRequestWine.getStatus().equals(Status.RUNNING)) {
			taskRequestWine.cancel(true);
		}
		
		taskRequestWine = new AsyncTaskRequestAPI(this);
		
		// The loading panel replaces the info panel until the response arrives.
		parent.setHeaderProgressVisibility(View.VISIBLE);
		pnlWhenLoadWineInfo.setVisibility(View.VISIBLE);
		pnlWineInfo.setVisibility(View.GONE);
		
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineService/";
		packet.action = "GetWine";
		// Requests the columns that bindView, bindYears and the gallery read, including the nested
		// Photos and Vintages sub-fields.
		packet.addArgument("fields", "WineId,Code,Barcode,Name,EName,CNAlias,Brand,Type,Country,Area,Winery,WineryNameCN,WineryNameEN,Grade," +
				"NetWeight,Sugar,Status,PicUrl,Creator,Photos.PhotoId,Photos.Url,Photos.Intro,Photos.UserId,Vintages.Year," +
				"Vintages.Vinifera,Vintages.Alcoholic,Vintages.Cork,Vintages.MarkedPrice,Vintages.Price");
		packet.addArgument("WineId", wineId);
		taskRequestWine.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket response) {
				parent.setHeaderProgressVisibility(View.GONE);
				// A server error shows its message, and pressing OK closes the activity.
				if (response.Error!=null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TabWineInfo.this);
					builder.setTitle(getString(R.string.alert_title));
					builder.setMessage(response.Error.Message);
					builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.create().show();
				}else{
					// The loading panel is hidden before parsing, so it stays hidden on the
					// parse-failure dialog path as well.
					pnlWhenLoadWineInfo.setVisibility(View.GONE);
					Wine _wine = Wine.parseJson(response.ResponseHTML);
					if (_wine != null) {
						// notifyParent is true, so the parent receives this wine and the gallery
						// is built.
						bindView(_wine, true);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(TabWineInfo.this);
						builder.setTitle(getString(R.string.alert_title));
						builder.setMessage(getString(R.string.alert_ParameterErr));
						builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						builder.create().show();
					}
				}
			}
		});
		taskRequestWine.execute(packet);
	}
	
	//绑定数据到控件
	private void bindView(Wine _wine, boolean notifyParent) {
		// Replaces a null photo list with an empty one, so the wine stored here and in the parent
		// never carries null Photos.
		if (_wine.Photos==null) _wine.Photos= new ArrayList<Photo>();
		wine = _wine;
		// Only a fresh load stores the wine on the parent and rebuilds the gallery. The onResume
		// rebind skips both and keeps the gallery from the earlier bind.
		if (notifyParent) {
			parent.setWine(_wine);
			//绑定图片墙，通知父窗体
			bindGallery(_wine.Photos, !Wine.STATUS_FINAL.equals(_wine.Status));
		}
		
		pnlWineInfo.setVisibility(View.VISIBLE);
		pnlWhenLoadWineInfo.setVisibility(View.GONE);
		
		//绑定名称、别名
		((TextView)this.findViewById(R.id.labName)).setText(_wine.Name);
		((TextView)this.findViewById(R.id.labEName)).setText(_wine.EName);
		// Aliases are separated by '|', and each separator becomes a line break, so "A|B" shows on
		// two lines. With no aliases the label is hidden.
		if (_wine.CNAliasString != null) ((TextView)this.findViewById(R.id.labNameAlias)).setText(_wine.CNAliasString.replace('|', '\n'));
		else ((TextView)this.findViewById(R.id.labNameAlias)).setVisibility(View.GONE);
		
		//重要属性
		((TextView)this.findViewById(R.id.labCountry)).setText(Utility.getDictItemText(this, "Country", Integer.parseInt(_wine.Country)));
		// An Area of "0" counts as unset, like null or empty, and the label keeps its layout text.
		if (_wine.Area != null && _wine.Area.length() > 0 && !_wine.Area.equals("0")) {
			((TextView)this.findViewById(R.id.labArea)).setText(Utility.getDictItemText(this, "Area", Integer.parseInt(_wine.Area)));
		}
		if (_wine.Type !=null && _wine.Type.length() > 0)
			((TextView)this.findViewById(R.id.labType)).setText(Utility.getDictItemText(this, "Type", Integer.parseInt(_wine.Type)));
		if (_wine.Grade != null && _wine.Grade.length() > 0)
			((TextView)this.findViewById(R.id.labGrade)).setText(_wine.Grade);
		if (_wine.NetWeight != null && _wine.NetWeight.length() > 0) {
			((TextView)this.findViewById(R.id.labNetWeight)).setText(Utility.getDictItemText(this, "NetWeight", Integer.parseInt(_wine.NetWeight)));
		}
		// A winery id above 0 fills the winery names and stores the id as the button tag that
		// onClick reads back; otherwise the button is hidden.
		if (_wine.Winery>0) {
			((TextView)this.findViewById(R.id.labWinery))
			.setText(Utility.format("{0} {1}", _wine.WineryNameCN, _wine.WineryNameEN));
			btnWineryInfo.setTag(_wine.Winery);
		} else btnWineryInfo.setVisibility(View.GONE);
		
		if (_wine.Sugar != null && _wine.Sugar.length() > 0) {
			((TextView)this.findViewById(R.id.labSugar)).setText(Utility.getDictItemText(this, "Sugar", Integer.parseInt(_wine.Sugar)));
		}
		
		//年份
		bindYears(_wine.Vintages);
		
		//判断是否已经关注该酒
		checkAttention();
		
		//记录查看日志
		if (wine!=null) {
			// Builds one viewing-history record for this wine and hands it to
			// Utility.setHistoryView.
			HistoryView historyView = new HistoryView();
			historyView.Type = HistoryView.HISTORY_TYPE_PINGJIU;
			historyView.Pars = new ArrayList<String>();
			historyView.Pars.add(_wine.WineId.toString());
			// Pars holds the wine id and then the year the screen was opened with. Without one it
			// holds "-1", the same default used for Year in getParameters.
			historyView.Pars.add(year != null ? year.toString() : "-1");
			historyView.Title = _wine.Name;
			historyView.PicUrl = _wine.PicUrl;
			// Created is the current time in epoch milliseconds.
			historyView.Created = new Date().getTime();
			Utility.setHistoryView(this, historyView);
		}
		
	}
	
	//绑定年份数据
	private void bindYears(ArrayList<Vintage> vintages) {
		if (vintages!=null) {
			// Every vintage writes to the same four labels, so the last vintage in the list is the
			// one left showing. The grape rows are rebuilt for each vintage in the same way.
			for(Vintage vintage : vintages) {
				pnlGrape.removeAllViews();
				TextView labYear = (TextView)findViewById(R.id.labYear);
				TextView labAlcoholic = (TextView)findViewById(R.id.labAlcoholic);
				TextView labCork = (TextView)this.findViewById(R.id.labCork);
				TextView labPrice = (TextView)this.findViewById(R.id.labPrice);
				
				// A year of 0 or less is shown as "NV".
				labYear.setText(vintage.Year > 0 ? String.valueOf(vintage.Year) : "NV");
				if (vintage.Vinifera!=null && vintage.Vinifera.trim().length() > 0) {
					// Vinifera is a comma-separated list of grape dictionary ids. For example,
					// "3,7" yields two rows, each showing the grape name with a link button that
					// carries its id.
					String[] grapes = vintage.Vinifera.split(",");
					for(int i = 0;i< grapes.length;i++) {
						String _grapeName = Utility.getDictItemText(this, "Vinifera", Integer.parseInt(grapes[i]));
						pnlGrape.addView(creadGrapeItem(grapes[i], _grapeName));
					}
				}
				// A missing alcohol or price value shows the literal "none", while a missing cork
				// leaves that label unchanged.
				if (vintage.Alcoholic!=null) {
					labAlcoholic.setText(vintage.Alcoholic.toString());
				}else {
					labAlcoholic.setText("none");
				}
				if (vintage.Cork!=null && vintage.Cork.length() > 0) {
					labCork.setText(Utility.getDictItemText(this, "Cork", Integer.parseInt(vintage.Cork)));
				}
				if (vintage.Price!=null) {
					labPrice.setText(vintage.Price.toString());
				}else {
					labPrice.setText("none");
				}
			}
		}
	}

	/**
	 * Builds one grape row. The name label has weight 9, so it takes the space the wrap-sized link
	 * button leaves, and the row has a 5dp bottom margin and padding.
	 */
	private LinearLayout creadGrapeItem(String grapeId, String _grapeName){
		LinearLayout layItem = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0,0,0,Utility.dip2px(this, 5));
		layItem.setLayoutParams(lp);
		layItem.setPadding(0,0,0, Utility.dip2px(this, 5));
		
		TextView labName = new TextView(this);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 9);
		lp1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		labName.setLayoutParams(lp1);
		labName.setTextSize(14);
		labName.setTextColor(this.getResources().getColor(R.color.font_black));
		labName.setText(_grapeName);
		layItem.addView(labName);
		
		Button btnLink = new Button(this);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnLink.setLayoutParams(lp2);
		btnLink.setPadding(0,0,0,0);
		btnLink.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_other_year), null);
		btnLink.setCompoundDrawablePadding(Utility.dip2px(this, 5));
		btnLink.setBackground(null);
		btnLink.setTextSize(14);
		btnLink.setTextColor(this.getResources().getColor(R.color.font_gray1));
		btnLink.setText("品种资料");
		
		// The grape id is kept as a string tag and parsed back to an int on click, then passed to
		// GrapeDetail as "grapeId".
		btnLink.setTag(grapeId);
		btnLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TabWineInfo.this,GrapeDetail.class);
				intent.putExtra("grapeId", Integer.parseInt(v.getTag().toString()));
				startActivity(intent);
			}
		});
		layItem.addView(btnLink);
		return layItem;
	}
	
	/**
	 * 值绑定图片墙
	 */
	public void bindGallery(List<Photo> photos, boolean enableTail) {
		// Copies every photo except the placeholder entries into a new list.
		List<Photo> items = new ArrayList<Photo>();
		
		if (photos!=null){
			for(int i=0;i<photos.size();i++) {
				if (!photos.get(i).Url.equals(FLAG_ADD_PHOTO)) {
					items.add(photos.get(i));
				}
			}
		}
		
		// With at least one photo the panel is shown and a new adapter is set; otherwise the panel
		// is hidden.
		if (items.size() > 0) {
			pnlPhoto.setVisibility(View.VISIBLE);
			adapter = new WineGalleryAdapter(this, items, false);
			galleryView.setAdapter(adapter);
			if (adapter.getCount()>1) {
				// Starts the gallery at the middle item, e.g. 5 photos → position 2 and 4 photos →
				// position 2; a single photo keeps the default selection.
				int position = adapter.getCount()/2;
				galleryView.setSelection(position);
			}
		}else {
			pnlPhoto.setVisibility(View.GONE);
		}
		
	}
	

	@Override
	protected void onDestroy() {
		// Running requests are cancelled with cancel(true), which also asks AsyncTask to interrupt
		// the worker, before the activity is torn down.
		if (taskRequestWine!=null && taskRequestWine.getStatus().equals(Status.RUNNING)) {
			taskRequestWine.cancel(true);
		}
		
		if (taskAttention!=null && taskAttention.getStatus().equals(Status.RUNNING)) {
			taskAttention.cancel(true);
		}
		
		super.onDestroy();
	}
	
	/**
	 * 检查是否已经关注了该酒
	 */
	private void checkAttention() {
		// Logged-out users see the follow button, and no request is sent.
		if (!Utility.isLogin()) {
			btnAttention.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.GONE);
			return;
		}
		
		// checkAttention, attention and cancelAttention share taskAttention, so a new call cancels
		// whichever of them is still running.
		if (taskAttention!=null && taskAttention.getStatus().equals(Status.RUNNING)) {
			taskAttention.cancel(true);
		}
		
		taskAttention = new AsyncTaskRequestAPI(this);
		parent.setHeaderProgressVisibility(View.VISIBLE);
		
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineService/";
		packet.action = "CheckAttention";
		packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("wineId", wineId);
		taskAttention.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket response) {
				parent.setHeaderProgressVisibility(View.GONE);
				if (response.Error!=null) {
					Utility.showToast(TabWineInfo.this, response.Error.Message, 1);
				}else {
					// The response body is read as an integer. A value above 0, e.g. "1", means
					// the wine is already followed and the cancel button is shown; "0" shows the
					// follow button.
					if (Integer.valueOf(response.ResponseHTML) > 0) {
						btnAttention.setVisibility(View.GONE);
						btnCancel.setVisibility(View.VISIBLE);
					}else {
						btnAttention.setVisibility(View.VISIBLE);
						btnCancel.setVisibility(View.GONE);
					}
				}
			}
		});
		taskAttention.execute(packet);
	}
	
	/**
	 * 关注这款酒
	 */
	private void attention(final int wineId) {
		if (taskAttention!=null && taskAttention.getStatus().equals(Status.RUNNING)) {
			taskAttention.cancel(true);
		}
		
		taskAttention = new AsyncTaskRequestAPI(this);
		
		parent.setHeaderProgressVisibility(View.VISIBLE);
		// The button is disabled while the request runs and re-enabled in the callback, whether it
		// succeeds or fails.
		btnAttention.setEnabled(false);
		
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineService/";
		packet.action = "Attention";
		packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("wineId", wineId);
		taskAttention.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket response) {
				parent.setHeaderProgressVisibility(View.GONE);
				btnAttention.setEnabled(true);
				if (response.Error!=null) {
					Utility.showToast(TabWineInfo.this, response.Error.Message, 1);
				}else {
					Utility.showToast(TabWineInfo.this, R.string.attention_success, 1);
					// On success the two buttons swap, so only the cancel action is offered.
					btnAttention.setVisibility(View.GONE);
					btnCancel.setVisibility(View.VISIBLE);
				}
			}
		});
		taskAttention.execute(packet);
	}
	
	/**
	 * 取消关注这款酒
	 */
	private void cancelAttention(final int wineId) {
		if (taskAttention!=null && taskAttention.getStatus().equals(Status.RUNNING)) {
			taskAttention.cancel(true);
		}
		
		taskAttention = new AsyncTaskRequestAPI(this);
		
		parent.setHeaderProgressVisibility(View.VISIBLE);
		// Mirrors attention: btnCancel is disabled during the request, and success swaps back to
		// the follow button.
		btnCancel.setEnabled(false);
		
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineService/";
		packet.action = "CancelAttention";
		packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("wineId", wineId);
		taskAttention.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket response) {
				parent.setHeaderProgressVisibility(View.GONE);
				btnCancel.setEnabled(true);
				if (response.Error!=null) {
					Utility.showToast(TabWineInfo.this, response.Error.Message, 1);
				}else {
					Utility.showToast(TabWineInfo.this, R.string.cancel_attention_success, 1);
					btnAttention.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.GONE);
				}
			}
		});
		taskAttention.execute(packet);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The add-collection and add-tasting screens both receive the current wineId and year.
		case R.id.btnAddCJ:
			Intent intent = new Intent(this,CangJiuAdd.class);
			intent.putExtra("WineId", wineId);
			intent.putExtra("Year", year);
			startActivity(intent);
			break;

		case R.id.btnAddPJ:
			Intent intent1 = new Intent(this,PingJiuAdd.class);
			intent1.putExtra("WineId", wineId);
			intent1.putExtra("Year", year);
			startActivity(intent1);
			break;
		case R.id.btnAttention:
			// This intent is rebuilt from this screen's own extras, with Year defaulting to 0 here
			// rather than -1 as in getParameters. It is passed to Utility.checkLogin, and a false
			// result ends the click without sending the request.
			Intent intent0 = new Intent(this,WineInfoTabs.class);
			intent0.putExtra("WineJson",getIntent().getStringExtra("WineJson"));
			intent0.putExtra("WineId",getIntent().getIntExtra("WineId", 0));
			intent0.putExtra("Year",getIntent().getIntExtra("Year", 0));
			if (!Utility.checkLogin(this, intent0)) return;
			
			attention(wineId);
			break;
		case R.id.btnCancel:
			cancelAttention(wineId);
			break;
		case R.id.btnOtherYear:
			Intent intent11 = new Intent(this,PingJiuSameyearList.class);
			intent11.putExtra("WineId", wineId);
			startActivity(intent11);
			break;
		case R.id.btnWineryInfo:
			// The tag was set by bindView to the winery id; the button is visible only when that
			// id is above 0.
			Integer wineryId = (Integer) btnWineryInfo.getTag();
			Intent intent2 = new Intent(this,WineryDetailTabHost.class);
			intent2.putExtra("wineryId",wineryId);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}
	
}
