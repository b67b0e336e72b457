/*
 * Shows the signed-in user's wine cellar as a paged, pull-to-refresh list, with optional filters
 * chosen on a category screen. Filters come back through onActivityResult, are parsed into Option
 * pairs and shown as tappable tags. loadData sends only the values of visible tags to the list
 * service, so tapping a tag drops that filter and reloads. Pages of eight rows are requested with
 * the last row's id as the cursor, and the shared cangJiuList backs the adapter. The static
 * requestRefresh flag makes onResume load once, and every new request first cancels any running
 * one held in taskRequest.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.CangJiu;
import com.quanerix.mywine.entity.Option;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;

public class CangJiuList extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	/** 持久保存 刷新标记 */
	public static boolean requestRefresh = true;
	/**
	 * Request code for the category screen; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	public static final int RESULT_REQUEST_CATEGORY = 103;
	public static final int RESULT_REQUEST_SCAN = 104;

	/**
	 * Rows asked for per request; a reply with fewer rows than this ends paging.
	 */
	private static final int PAGE_SIZE = 8;

	private CangJiuAdapter adapter;
	/**
	 * The same list object is handed to the adapter, so loadData edits it in place and then
	 * notifies the adapter.
	 */
	private ArrayList<CangJiu> cangJiuList = null;
	private LinearLayout pnlTagLink;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Second pull-to-refresh panel, shown in place of the list when there are no rows; only its
	 * header listener is set.
	 */
	private PullToRefreshView pnlWhenEmpty;
	private ProgressBar progHeader;
	private ListView listView;
	private TextView labTitle;

	Button btnCategory;
	Button btnAdd;
	private TextView tagPlace;
	private TextView tagType;
	private TextView tagCountry;
	private TextView tagYear;
	private TextView tagBestDrink;

	/** 分页标志 是否还有更多数据 */
	private boolean haveMore = true;

	/** 请求任务 */
	private AsyncTaskRequestAPI taskRequest = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the login check fails, the method returns before the layout is set, so no views are
		// bound.
		if (!Utility.checkLogin(this, new Intent(this, this.getClass())))
			return;
		setContentView(R.layout.cangjiulist);

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (requestRefresh) {
			// The flag is cleared before loading, so each time it is set it triggers exactly one
			// load on resume.
			requestRefresh = false;
			loadData(null, null);
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		labTitle.setText(getString(R.string.cangjiulist_title, 0));

		pnlTagLink = (LinearLayout) findViewById(R.id.pnlTagLink);
		tagPlace = (TextView) findViewById(R.id.tagPlace);
		tagPlace.setOnClickListener(tagOnClickListener);
		tagType = (TextView) findViewById(R.id.tagType);
		tagType.setOnClickListener(tagOnClickListener);
		tagCountry = (TextView) findViewById(R.id.tagCountry);
		tagCountry.setOnClickListener(tagOnClickListener);
		tagYear = (TextView) findViewById(R.id.tagYear);
		tagYear.setOnClickListener(tagOnClickListener);
		tagBestDrink = (TextView) findViewById(R.id.tagBestDrink);
		tagBestDrink.setOnClickListener(tagOnClickListener);
		pnlTagLink.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracting the header count turns the list position into an adapter index.
				CangJiu item = (CangJiu) adapter.getItem(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(CangJiuList.this, CangJiuDetail.class);
				intent.putExtra("CangJiuId", item.CangJiuId);
				intent.putExtra("WineId", item.WineId);
				intent.putExtra("Year", Integer.valueOf(item.Year));
				startActivity(intent);
				Utility.println("onItemClick,Position:" + position + ",CangJiuId=" + item.CangJiuId + ",WineId="
						+ item.WineId + ",Year=" + item.Year);
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CangJiu item = (CangJiu) adapter.getItem(position - listView.getHeaderViewsCount());
				showDelMenu(item.CangJiuId);
				return true;
			}

		});

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setEnableFooterRefresh(true);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);

		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		btnCategory = (Button) findViewById(R.id.btnCategory);
		btnCategory.setOnClickListener(this);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);

		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);

		cangJiuList = new ArrayList<CangJiu>();
		adapter = new CangJiuAdapter(cangJiuList);
		listView.setAdapter(adapter);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refresh();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// With no rows there is no cursor, so the footer spinner is simply stopped.
		if (cangJiuList.isEmpty()) {
			mPullToRefreshView.onFooterRefreshComplete();
			return;
		}
		// The last row's id is passed as upperId, the paging cursor; lowerId stays null, so
		// loadData sends 0 for it.
		loadData(null, cangJiuList.get(cangJiuList.size() - 1).CangJiuId);
	}

	View.OnClickListener tagOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hiding the tag drops its filter, because loadData sends only the values of visible
			// tags.
			v.setVisibility(View.GONE);
			refreshTagsBar();
			refresh();
		}
	};

	private void refreshTagsBar() {
		// 改变筛选条件时，更新筛选条的display状态
		LinearLayout tagBar = (LinearLayout) pnlTagLink.getChildAt(1);
		boolean hasVisibleChild = false;
		for (int i = 0; i < tagBar.getChildCount(); i++) {
			if (tagBar.getChildAt(i).getTag() != null && tagBar.getChildAt(i).getVisibility() == View.VISIBLE) {
				hasVisibleChild = true;
				break;
			}
		}
		if (hasVisibleChild) {
			pnlTagLink.setVisibility(View.VISIBLE);
		} else {
			pnlTagLink.setVisibility(View.GONE);
		}
	}

	private void bindTagBar(Option place, Option type, Option country, Option year, Option bestDrink) {
		setTagControl(tagPlace, place);
		setTagControl(tagType, type);
		setTagControl(tagCountry, country);
		setTagControl(tagYear, year);
		setTagControl(tagBestDrink, bestDrink);
		if (tagPlace.getVisibility() == View.VISIBLE || tagType.getVisibility() == View.VISIBLE
				|| tagCountry.getVisibility() == View.VISIBLE || tagYear.getVisibility() == View.VISIBLE
				|| tagBestDrink.getVisibility() == View.VISIBLE)
			pnlTagLink.setVisibility(View.VISIBLE);
		else
			pnlTagLink.setVisibility(View.GONE);
		// Reloads from the top with the new filters; loadData turns paging back on.
		loadData(null, null);
	}

	/**
	 * A null option hides the tag; otherwise its text is shown and its value is stored as the view
	 * tag, which loadData reads back as the filter value.
	 */
	private void setTagControl(TextView txt, Option op) {
		if (op == null) {
			txt.setVisibility(View.GONE);
		} else {
			txt.setVisibility(View.VISIBLE);
			txt.setText(op.Text);
			txt.setTag(op.Value);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running request is cancelled, and the flag is reset so the next instance of this
		// screen loads on its first resume.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		requestRefresh = true;
	}

	private void showDelMenu(final Integer id) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setCancelable(true);
		dlg.setTitle(R.string.menu_title);
		// The menu has a single entry, so only index 0 triggers the delete.
		dlg.setItems(new CharSequence[] { "删除藏酒" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					submitDelete(id);
				}
			}
		});
		dlg.create().show();
	}

	private void submitDelete(final int id) {
		// Only one request is kept at a time: a running list or delete request is cancelled and
		// replaced.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);
		// The wait dialog is given the task it waits on.
		Utility.showWaitDialog(this, R.string.alert_wait, taskRequest);

		RequestPacket p = new RequestPacket();
		p.servicePath = "/CangJiuService/";
		p.action = "Delete";
		// Each call authenticates with the auth code of the current login ticket.
		p.addArgument("authCode", Utility.ticket.AuthCode);
		p.addArgument("cangJiuId", id);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket response) {
				Utility.cancelWaitDialog();
				// On error only the message is shown and the list is left as it was.
				if (response.Error != null) {
					Utility.showToast(CangJiuList.this, response.Error.Message, Toast.LENGTH_LONG);
				} else {
					Utility.showToast(CangJiuList.this, R.string.cangjiuedit_delete_success, Toast.LENGTH_LONG);
					requestRefresh = true;
					Utility.cangJiuTagSet = null; // the filter screen fetches the changed tags
					refresh();
				}
			}
		});
		taskRequest.execute(p);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// String resource ids double as menu item ids, so onOptionsItemSelected can switch on
		// them.
		menu.add(0, R.string.optionmenu_refresh, 1, R.string.optionmenu_refresh).setIcon(
				android.R.drawable.ic_menu_rotate);
		menu.add(1, R.string.optionmenu_setting, 1, R.string.optionmenu_setting).setIcon(
				android.R.drawable.ic_menu_manage);
		menu.add(2, R.string.optionmenu_exit, 1, R.string.optionmenu_exit).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_refresh:
			refresh();
			break;
		case R.string.optionmenu_setting:
			Intent i = new Intent(this, Setting.class);
			startActivity(i);
			break;
		case R.string.optionmenu_exit:
			Utility.logout(this);
			break;
		}
		// Every selection is reported as handled, including ids not matched above.
		return true;
	}

	/** 数据加载方法 */
	private void loadData(final Integer lowerId, final Integer upperId) {
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);
		// A first-page load starts with paging on.
		if (lowerId == null && upperId == null) haveMore = true;

		// The buttons are hidden and the progress bar shown while the request runs; the callback
		// reverses this on both success and error.
		progHeader.setVisibility(View.VISIBLE);
		btnCategory.setVisibility(View.GONE);
		btnAdd.setVisibility(View.GONE);
		pnlWhenEmpty.setVisibility(View.GONE);

		RequestPacket p = new RequestPacket();
		p.servicePath = "/CangJiuService/";
		p.action = "GetList";
		p.addArgument("authCode", Utility.ticket.AuthCode);
		// These are the fields the adapter reads to draw each row.
		p.addArgument("fields",
				"CangJiuId,WineId,Year,Num,PicUrl,CreateDate,Wine.Name,Wine.EName,Wine.Country,Wine.PicUrl");

		// Search Args
		if (tagPlace.getVisibility() == View.VISIBLE && tagPlace.getTag() != null) {
			p.addArgument("place", (String) tagPlace.getTag());
		}
		if (tagCountry.getVisibility() == View.VISIBLE && tagCountry.getTag() != null) {
			p.addArgument("country", (String) tagCountry.getTag());
		}
		if (tagType.getVisibility() == View.VISIBLE && tagType.getTag() != null) {
			p.addArgument("type", (String) tagType.getTag());
		}
		if (tagYear.getVisibility() == View.VISIBLE && tagYear.getTag() != null) {
			// The NV tag value is sent as year 0; the adapter likewise shows NV for a year of 0 or
			// less.
			if ("NV".equals((String) tagYear.getTag()))
				p.addArgument("year", "0");
			else
				p.addArgument("year", (String) tagYear.getTag());
		}
		if (tagBestDrink.getVisibility() == View.VISIBLE && tagBestDrink.getTag() != null) {
			p.addArgument("bestDrink", (String) tagBestDrink.getTag());
		}

		// A first-page request spans ids 0 to Integer.MAX_VALUE; a load-more replaces the upper
		// bound with the cursor id.
		p.addArgument("lowerId", lowerId == null ? 0 : lowerId);
		p.addArgument("upperId", upperId == null ? Integer.MAX_VALUE : upperId);
		p.addArgument("pageSize", PAGE_SIZE);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket response) {
				progHeader.setVisibility(View.GONE);
				btnCategory.setVisibility(View.VISIBLE);
				btnAdd.setVisibility(View.VISIBLE);
				// The footer spinner is stopped on every reply, while the header spinners are
				// stopped only for requests without a cursor.
				mPullToRefreshView.onFooterRefreshComplete();
				if (response.Error != null) {
					Utility.showToast(CangJiuList.this, response.Error.Message, Toast.LENGTH_LONG);
					if (upperId == null) {
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
				} else {
					ArrayList<CangJiu> items = new ArrayList<CangJiu>();
					// Replies of two characters or fewer are read as no rows.
					if (response.ResponseHTML.length() > 2) {
						items = CangJiu.parseJsonArray(response.ResponseHTML);
					}
					// Example: a reply of 5 rows is under PAGE_SIZE 8, so haveMore turns false,
					// footer loading is disabled and, for a load-more, the end-of-list toast
					// appears.
					if (items == null || items.size() < PAGE_SIZE) {
						haveMore = false;
					}
					// A full reload replaces the old rows, also with an empty reply.
					if (lowerId == null && upperId == null && cangJiuList.size() > 0) {
						cangJiuList.clear();
					}
					// Every caller here passes a null lowerId, so returned rows are appended after
					// the ones already held.
					if (items.size() > 0) {
						if (lowerId == null)
							cangJiuList.addAll(items);
					}
					adapter.notifyDataSetChanged();
					if (haveMore) {
						mPullToRefreshView.setEnableFooterRefresh(true);
					} else {
						mPullToRefreshView.setEnableFooterRefresh(false);
						if (upperId != null) {// 加载更多的时候提示
							Utility.showToast(listView.getContext(), R.string.footer_loadmore_theend,
									Toast.LENGTH_SHORT);
						}
					}
					if (upperId == null) {// 刷新的时候
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
					// The empty panel is shown only when the list holds no rows and there are no
					// further pages.
					if (cangJiuList.size() > 0 || haveMore) {// 有藏酒
						pnlWhenEmpty.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					} else {// 一瓶藏酒都没有的情况
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					}
					// The title shows how many rows have been loaded so far.
					labTitle.setText(getString(R.string.cangjiulist_title, cangJiuList.size()));
				}
			}
		});
		taskRequest.execute(p);
	}

	private void refresh() {
		// The list then scrolls back to the first row after any header.
		haveMore = true;
		loadData(null, null);
		listView.setSelectionAfterHeaderView();
	}

	/**
	 * Adapter over the list it is given, here the activity's cangJiuList, so changes made there
	 * appear after notifyDataSetChanged. Row views are recycled, and each keeps its child views in
	 * a ViewHolder stored in the view tag.
	 */
	protected class CangJiuAdapter extends BaseAdapter {
		BitmapDrawable iconLoading = null;
		BitmapDrawable iconNone = null;
		private LayoutInflater inflater = getLayoutInflater();
		private ArrayList<CangJiu> list;

		public CangJiuAdapter(ArrayList<CangJiu> arrays) {
			list = arrays;
			// Both placeholder icons are decoded once and reused for every row.
			iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_waiting));
			iconNone = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_winenone));

		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Positions past the end return null instead of throwing.
			if (arg0 < list.size()) {
				return list.get(arg0);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int arg0) {
			// The position serves as the id, so an id follows the row's place in the list, not the
			// entry.
			return arg0;
		}

		/**
		 * Swaps in another list without notifying the list view.
		 */
		public void reload(ArrayList<CangJiu> arrays) {
			list = arrays;
		}

		public void addItem(CangJiu item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public ArrayList<CangJiu> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CangJiu item = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cangjiulist_item, null);
				holder = new ViewHolder();
				holder.labName = (TextView) convertView.findViewById(R.id.labName);
				holder.labEName = (TextView) convertView.findViewById(R.id.labEName);
				holder.labCountry = (TextView) convertView.findViewById(R.id.labCountry);
				holder.labYear = (TextView) convertView.findViewById(R.id.labYear);
				holder.labNum = (TextView) convertView.findViewById(R.id.labNum);
				holder.labDate = (TextView) convertView.findViewById(R.id.labDate);
				holder.imgThumb = (AutoImageView) convertView.findViewById(R.id.imgThumb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The listener is attached once per recycled image view.
			if (holder.imgThumb.getOnImageDownloadedListener() == null) {
				holder.imgThumb.setOnImageDownloadedListener(new OnImageDownloadedListener() {
					@Override
					public void OnImageDownloaded(String url, String file, boolean currentUrl) {
						// When a finished download is not the view's current url, the whole list
						// is redrawn.
						if (!currentUrl) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
			// 判断自定头像优选级最高，如果没有自定义头像，则加载酒品默认头像
			if (item.Wine_2 != null && (item.PicUrl == null || item.PicUrl.length() <= 0)) {
				// The fallback is written into the item itself, so later draws see the wine's
				// picture url as the item's own.
				item.PicUrl = item.Wine_2.PicUrl;
			}
			if (item.PicUrl == null || item.PicUrl.length() <= 0) {
				holder.imgThumb.setImageDrawable(iconNone);
			} else {
				holder.imgThumb.setImageDrawable(iconLoading);
				// The stored url is turned into a 90 by 90 thumbnail url before downloading.
				holder.imgThumb.setUrl(Utility.getThumbByPicUrl(item.PicUrl, 90, 90));
				holder.imgThumb.autoDownload();
			}

			if (item.Wine_2 != null) {
				holder.labName.setText(item.Wine_2.Name);
				holder.labEName.setText(item.Wine_2.EName);
				// The country is held as a numeric string and looked up in the Country dictionary.
				holder.labCountry.setText(Utility.getDictItemText(CangJiuList.this, "Country",
						Integer.parseInt(item.Wine_2.Country)));
			} else {
				holder.labName.setText("[葡萄酒资料已删除]");
				holder.labEName.setText(null);
				holder.labCountry.setText("未知");
			}

			// Example: Year 2010 shows as 2010年, and Year 0 shows as NV.
			holder.labYear.setText((Integer.parseInt(item.Year) > 0 ? item.Year + "年" : "NV"));
			// A count of 3 shows as X3.
			holder.labNum.setText("X" + item.Num.toString());
			// CreateDate is read as milliseconds since the epoch.
			holder.labDate.setText(Utility.formatDateTime(new Date(item.CreateDate.longValue()), "yyyy/MM/dd"));

			return convertView;
		}

		private class ViewHolder {
			TextView labName;
			TextView labEName;
			TextView labCountry;
			TextView labYear;
			TextView labNum;
			TextView labDate;
			AutoImageView imgThumb;

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			CangJiuList.this.finish();
			break;
		case R.id.btnCategory:
			startActivityForResult(new Intent(this, CangJiuCategory.class), RESULT_REQUEST_CATEGORY);
			break;
		case R.id.btnAdd:
			Utility.showToast(this, R.string.cangjiuadd_search_title, Toast.LENGTH_LONG);
			Intent i = new Intent(this, Search.class);
			i.setAction("CangJiu");
			startActivity(i);
			break;
		default:
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.log("onActivityResult requestCode:" + requestCode);
		if (requestCode == RESULT_REQUEST_CATEGORY && resultCode == RESULT_OK) {
			Utility.log("Place={0},Type={1},Country={2},Year={3},BestDrink={4}", data.getStringExtra("Place"),
					data.getStringExtra("Type"), data.getStringExtra("Country"), data.getStringExtra("Year"),
					data.getStringExtra("BestDrink"));
			// Each extra is a comma-separated pair or null; a null extra gives a null option,
			// which hides that tag.
			Option place = parseTagArg(data.getStringExtra("Place"));
			Option type = parseTagArg(data.getStringExtra("Type"));
			Option country = parseTagArg(data.getStringExtra("Country"));
			Option year = parseTagArg(data.getStringExtra("Year"));
			Option bestDrink = parseTagArg(data.getStringExtra("BestDrink"));

			bindTagBar(place, type, country, year, bestDrink);
		}
	}

	/**
	 * The first two comma-separated parts go to the Option constructor in that order; any further
	 * parts are ignored.
	 */
	private Option parseTagArg(String tagArg) {
		if (tagArg == null)
			return null;
		String[] options = tagArg.split(",");
		return new Option(options[0], options[1]);
	}
}
