/*
 * Shows a paged list of JiuXun entries fetched from the /NewsService/ path with the GetJiuXunList
 * action, with pull-down refresh, pull-up paging, a keyword filter and a city filter. loadData
 * builds a request from the current pageIndex and from the tags held on btnCity and btnSearch,
 * runs it on AsyncTaskRequestAPI, and its callback appends the parsed rows to jiuxunList, which
 * the adapter shares by reference. refresh resets pageIndex to 1 before loading, so the callback
 * clears the list first. Footer paging calls loadData directly, so rows accumulate. The progress
 * bar, buttons and empty-state panel are switched before each request and set again in the
 * callback.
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
import com.quanerix.mywine.entity.JiuXun;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JiuXunList extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Page size sent with each request; a page returning at least this many rows is taken to mean
	 * more pages may follow.
	 */
	private static final int PAGE_SIZE = 15;
	private TextView labTitle;
	private Button btnBack; // 返回按钮
	private Button btnSearch;
	private Button btnHistory;
	private Button btnCity;
	private RelativeLayout pnlKeyword;
	private EditText txtKeyword;
	private Button btnDoSearch;
	private ListView listView;
	private PullToRefreshView mPullToRefreshView;
	private PullToRefreshView pnlWhenEmpty;
	private ProgressBar progHeader;
	private JiuXunAdapter adapter;
	/**
	 * Request code matched in onActivityResult to pick up the city chosen in MaiJiuDGCity.
	 */
	private static final int RESULT_REQUEST_CITY = 0x67;

	/**
	 * Rows shown by the list; the adapter holds this same list object, so the load callback
	 * mutates it and then notifies the adapter.
	 */
	private List<JiuXun> jiuxunList = null;
	/**
	 * One-based page requested next; reset to 1 by refresh and advanced only after a full page
	 * arrives.
	 */
	private int pageIndex = 1;
	private boolean haveMore = true;
	/**
	 * Static, so shared across instances; set back to true when this screen is destroyed.
	 */
	public static boolean requestRefresh = true;

	/**
	 * The request in flight, if any; kept so a new load or onDestroy can cancel it.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	/**
	 * 初始化页面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiuxun_list);

		initView();
		loadData();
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
	 * 初始化控件
	 */
	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		btnSearch = (Button) findViewById(R.id.btnCreate);
		btnSearch.setOnClickListener(this);

		btnHistory = (Button) findViewById(R.id.btnHistory);
		btnHistory.setOnClickListener(this);

		btnCity = (Button) findViewById(R.id.btnCity);
		btnCity.setOnClickListener(this);

		pnlKeyword = (RelativeLayout) findViewById(R.id.pnlKeyword);

		txtKeyword = (EditText) findViewById(R.id.txtKeyword);

		btnDoSearch = (Button) findViewById(R.id.btnDoSearch);
		btnDoSearch.setOnClickListener(this);

		this.listView = (ListView) this.findViewById(R.id.ListView01);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// The list position counts header views while the adapter does not, so they are
				// subtracted first.
				JiuXun jiuxun = (JiuXun) adapter.getItem(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(JiuXunList.this,JiuXunDetail.class);
				intent.putExtra("JiuXunId", jiuxun.JiuXunId);
				startActivity(intent);
			}

		});

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// Footer paging starts enabled; the load callback turns it off once a short page shows the
		// end.
		mPullToRefreshView.setEnableFooterRefresh(true);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// The empty-state panel is itself pull-to-refresh, so a pull-down can retry when there are
		// no rows; only its header listener is set.
		pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);

		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		// Created before loadData runs, since the callback clears and appends to it.
		this.jiuxunList = new ArrayList<JiuXun>();
	}

	/**
	 * 刷新事件
	 */
	public void onHeaderRefresh(PullToRefreshView view) {
		refresh();
	}

	/**
	 * 加载事件
	 */
	public void onFooterRefresh(PullToRefreshView view) {
		loadData(); // 不能使用refresh()方法，否则会丢失滚动位置
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A still-running request is cancelled as the activity goes away, and requestRefresh is
		// reset for the next instance.
		if(taskRequest!=null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) taskRequest.cancel(true);
		requestRefresh = true;
	}

	/**
	 * 弹出选项菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// String resource ids double as menu item ids, so onOptionsItemSelected can switch on the
		// same constants.
		menu.add(0, R.string.optionmenu_refresh, 1, R.string.optionmenu_refresh)
		.setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(1, R.string.optionmenu_setting, 1, R.string.optionmenu_setting)
		.setIcon(android.R.drawable.ic_menu_manage);
		menu.add(2, R.string.optionmenu_exit, 1, R.string.optionmenu_exit)
		.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 点击选项菜单
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_refresh:
			this.refresh();
			break;
		case R.string.optionmenu_setting:
			startActivity(new Intent(this, Setting.class));
			break;
		case R.string.optionmenu_exit:
			Utility.logout(this);
			break;
		};
		// Returns true for every item, including ids not matched above.
		return true;
	}

	/**
	 * 初始加载数据
	 */
	private void loadData() {
		// Only one request runs at a time: a running one is cancelled before the new task is
		// built.
		if(taskRequest!=null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) taskRequest.cancel(true);
		taskRequest = new AsyncTaskRequestAPI(this);
		
		// City, history and search buttons come back in the callback.
		progHeader.setVisibility(View.VISIBLE);
		btnSearch.setVisibility(View.GONE);
		btnCity.setVisibility(View.GONE);
		btnHistory.setVisibility(View.GONE);
		pnlWhenEmpty.setVisibility(View.GONE);

		RequestPacket p = new RequestPacket();
		p.servicePath = "/NewsService/";
		p.action = "GetJiuXunList";
		p.addArgument("fields", "JiuXunId,Title,CityId,PicUrl,Address,StartTime");
		// Tags carry the filter state: btnCity's tag is the selected city id (null for all
		// cities), btnSearch's tag is the trimmed keyword (null for none).
		if (btnCity.getTag() != null)
			p.addArgument("cityId", (Integer) btnCity.getTag());
		if (btnSearch.getTag() != null)
			p.addArgument("name", (String) btnSearch.getTag());
		p.addArgument("pageIndex", this.pageIndex);
		p.addArgument("pageSize", PAGE_SIZE);

		// 设置事件监听
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket p) {
				progHeader.setVisibility(View.GONE);
				// Ends a footer spinner whether or not this load came from paging.
				mPullToRefreshView.onFooterRefreshComplete();
				btnCity.setVisibility(View.VISIBLE);
				btnHistory.setVisibility(View.VISIBLE);
				btnSearch.setVisibility(View.VISIBLE);

				// Page 1 means a fresh load, so old rows are dropped before new ones are added, on
				// error as well.
				if (pageIndex == 1)
					jiuxunList.clear();

				if (p.Error != null) {
					Utility.showToast(JiuXunList.this, p.Error.Message, Toast.LENGTH_LONG);
					if (pageIndex == 1) {
						// On a failed first page the cleared list is rebound, which brings up the
						// empty-state panel.
						bindView();
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"
								+ StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
								+ StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
				} else {
					List<JiuXun> result_list = null;
					// A body of two characters or fewer, such as an empty JSON array, is not
					// parsed and counts as no rows.
					if(p.ResponseHTML.length()>2) result_list = JiuXun.parseJsonArray(p.ResponseHTML);
					if (result_list != null && result_list.size() > 0)
						jiuxunList.addAll(result_list);

					bindView();
					if (pageIndex == 1) {
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"
								+ StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
								+ StringUtils.formatDateTime(new Date(), "H时mm分"));
					}

					// Only an empty first page swaps to the empty panel; an empty later page keeps
					// the existing rows visible.
					if (pageIndex == 1 && (result_list == null || result_list.size() <= 0)) {
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					} else {
						pnlWhenEmpty.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					}

					// Example: 15 rows enable paging and move pageIndex from 1 to 2; 7 rows or
					// none disable the footer and leave pageIndex unchanged.
					if (result_list != null && result_list.size() >= PAGE_SIZE) {
						mPullToRefreshView.setEnableFooterRefresh(true);
						pageIndex++;
					} else
						mPullToRefreshView.setEnableFooterRefresh(false);
				}
			}
		});
		// The listener must be set before execute, since the callback is what restores the views.
		taskRequest.execute(p);
	}

	private void bindView() {
		// The adapter is created on the first bind and wraps jiuxunList; later binds only notify
		// it.
		if (adapter == null) {
			adapter = new JiuXunAdapter(jiuxunList);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// Visibility follows the shared list size: no rows shows the empty panel and hides the
		// list.
		if (adapter.getCount() <= 0) {
			pnlWhenEmpty.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			pnlWhenEmpty.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 刷新列表
	 */
	private void refresh() {
		haveMore = true;
		pageIndex = 1;
		loadData();
		// Scrolls back to the top, just below any header view, since the list is reloaded from
		// page 1.
		listView.setSelectionAfterHeaderView();
	}

	/**
	 * 点击按钮
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack: {
			// Back first closes an open keyword panel instead of leaving the screen.
			if (pnlKeyword.getVisibility() == View.VISIBLE) {
				pnlKeyword.setVisibility(View.GONE);
				Utility.closeKeyboard(this);
			} else
				finish();
			break;
		}
		case R.id.btnCity: {
			startActivityForResult(new Intent(this, MaiJiuDGCity.class),
					RESULT_REQUEST_CITY);
			break;
		}
		case R.id.btnCreate: {
			// btnSearch is the view with id btnCreate; it only opens the keyword panel, and
			// btnDoSearch runs the search.
			pnlKeyword.setVisibility(View.VISIBLE);
			txtKeyword.requestFocus();
			break;
		}
		case R.id.btnDoSearch: {
			// An empty keyword drops the filter; either way the list reloads from page 1.
			if (txtKeyword.getText().toString().trim().length() > 0) {
				btnSearch.setTag(txtKeyword.getText().toString().trim());
			} else {
				btnSearch.setTag(null);
			}
			refresh();
			pnlKeyword.setVisibility(View.GONE);
			Utility.closeKeyboard(this);
			break;
		}
		case R.id.btnHistory:
			startActivity(new Intent(this,HistoryList.class));
			break;
		}
	}

	/**
	 * 点击返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Mirrors the back button: hardware back closes the keyword panel and keyboard first and
		// consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& pnlKeyword.getVisibility() == View.VISIBLE) {
			pnlKeyword.setVisibility(View.GONE);
			Utility.closeKeyboard(this);
			return true;
		} else
			return super.onKeyDown(keyCode, msg);
	}

	/**
	 * 定义适配器
	 */
	protected class JiuXunAdapter extends BaseAdapter {
		/**
		 * The same list object passed in by the activity, so changes made there appear after
		 * notifyDataSetChanged.
		 */
		private List<JiuXun> list;
		private LayoutInflater inflater;
		/**
		 * Placeholder bitmaps decoded once in the constructor and reused for every row.
		 */
		BitmapDrawable iconLoading = null;
		BitmapDrawable iconNone = null;

		public JiuXunAdapter(List<JiuXun> data) {
			inflater = getLayoutInflater();
			list = data;

			iconLoading =  new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_waiting));
			iconNone = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_winenone));
		}

		public int getCount() {
			if (list == null)
				return 0;

			return list.size();
		}

		public Object getItem(int position) {
			// A position past the end returns null instead of throwing.
			if (position < list.size())
				return list.get(position);
			else
				return null;
		}

		public void reload(ArrayList<JiuXun> data) {
			this.list = data;
		}

		public void addItem(JiuXun item) {
			this.list.add(item);
		}

		public void removeItem(int index) {
			this.list.remove(index);
		}

		public List<JiuXun> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		/**
		 * Row ids are just positions, so they shift when rows are inserted or removed.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			JiuXun entity = list.get(position);

			ViewHolder holder = null;
			// A fresh row is inflated and its child views cached on its tag; recycled rows reuse
			// the cached holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.jiuxun_listitem, null);
				holder = new ViewHolder();
				holder.labName = (TextView) convertView.findViewById(R.id.labName);
				holder.labStartTime = (TextView) convertView.findViewById(R.id.labStartTime);
				holder.labCity = (TextView) convertView.findViewById(R.id.labCity);
				holder.labRemainDays = (TextView) convertView.findViewById(R.id.labRemainDays);
				holder.labDaysSuffix = (TextView) convertView.findViewById(R.id.labDaysSuffix);
				holder.imgThumb = (AutoImageView) convertView.findViewById(R.id.imgThumb); 
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Recycled rows keep their listener, so it is attached once per image view. A download
			// for a URL the view no longer shows (currentUrl false) redraws the list.
			if(holder.imgThumb.getOnImageDownloadedListener() == null)
			{
				holder.imgThumb.setOnImageDownloadedListener(new OnImageDownloadedListener(){
					public void OnImageDownloaded(String url, String path, boolean currentUrl) {
						if (!currentUrl){
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
			
			// Only URLs starting with "http" are downloaded, as 90 by 90 thumbnails with the
			// loading icon shown meanwhile; anything else, null included, gets the no-picture
			// icon.
			if (entity.PicUrl != null && entity.PicUrl.startsWith("http")) {
				holder.imgThumb.setImageDrawable(iconLoading);
				holder.imgThumb.setUrl(Utility.getThumbByPicUrl(entity.PicUrl, 90, 90));
				holder.imgThumb.autoDownload();
			} else
				holder.imgThumb.setImageDrawable(iconNone);

			holder.labName.setText(entity.Title);
			// StartTime is taken as epoch milliseconds, as it is passed to new Date.
			holder.labStartTime.setText(Utility.formatDateTime(new Date(entity.StartTime),"yyyy年MM月dd日"));
			holder.labCity.setText(Utility.getCityName(JiuXunList.this, entity.CityId));

			// 计算距离天数
			String now_date = StringUtils.formatDateTime(new Date(),"yyyy-MM-dd 00:00:00");
			String jiuxun_date = StringUtils.formatDateTime(new Date(entity.StartTime), "yyyy-MM-dd 00:00:00");
			if (now_date.equals(jiuxun_date)) {
				holder.labRemainDays.setText("正在进行中");
				holder.labDaysSuffix.setText(null);
			} else {
				Date date_today = StringUtils.parseDate(now_date);
				// Days from today's midnight to the start instant. A start at tomorrow's midnight
				// gives 1.0 and the tomorrow text; tomorrow at noon gives 1.5, shown as 1 with the
				// days-later suffix; 2.5 shows 2; a start before today's midnight is negative and
				// marks it ended.
				double remain_days = (double) (entity.StartTime - date_today.getTime()) / (double) (1000 * 60 * 60 * 24);
				if (remain_days < 0) {
					holder.labRemainDays.setText(null);
					holder.labDaysSuffix.setText("已结束");
				} else if (remain_days <= 1) {
					holder.labRemainDays.setText("明天开始");
					holder.labDaysSuffix.setText(null);
				} else {
					holder.labRemainDays.setText(String.valueOf((int) remain_days));
					holder.labDaysSuffix.setText("天后开始");
				}
			}

			return convertView;
		}

		/**
		 * Caches a row's child views so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			AutoImageView imgThumb;
			TextView labName;
			TextView labStartTime;
			TextView labCity;
			TextView labRemainDays;
			TextView labDaysSuffix;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.log("onActivityResult requestCode:"+requestCode);
		// Only a successful result for the city request is handled; a missing or zero CityId means
		// all cities and clears the filter tag.
		if (requestCode == RESULT_REQUEST_CITY && resultCode == RESULT_OK) {
			if (Integer.valueOf(data.getIntExtra("CityId", 0)) > 0) {
				btnCity.setText(data.getStringExtra("City"));
				btnCity.setTag(Integer.valueOf(data.getIntExtra("CityId", 0)));
			} else {
				btnCity.setText("全国");
				btnCity.setTag(null);
			}
			// Reloads from page 1 with the new city filter.
			refresh();
		}
	}
}
