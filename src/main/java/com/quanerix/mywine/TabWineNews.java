/*
 * Shows a paged list of wines fetched from the GetWineListBySpecialist service inside a tab of a
 * PingJiuTabs parent, whose title shows the loaded count and whose header progress indicator
 * tracks each request. onCreate builds the views and starts a full load. Pull-down on either
 * refresh view reloads from the start. Pull-up appends the next page, with the offset taken from
 * the current list size. Every load goes through loadData, which keeps one request in flight,
 * merges results into the shared wineList behind the adapter, toggles footer paging through
 * haveMore, and swaps to the empty panel when nothing is loaded.
 */
package com.quanerix.mywine;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TabWineNews extends ListActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Set in onCreate from getParent(), so this activity must be hosted by a PingJiuTabs; its
	 * title and progress indicator are updated on every load.
	 */
	private PingJiuTabs parent = null;

	private static final int PAGE_SIZE = 15;

	/**
	 * Starts true and becomes false once a page comes back shorter than PAGE_SIZE; only a full
	 * reload sets it back to true.
	 */
	private boolean haveMore = true;

	private List<Wine> wineList = null;

	private ListView listView;
	private WineAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	private PullToRefreshView pnlWhenEmpty;

	private AsyncTaskRequestAPI taskRequest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_pingjiu_news);

		parent = (PingJiuTabs) getParent();
		
		initView();
		loadData(null, null);
	}

	private void initView() {

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setEnableFooterRefresh(true);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// Shown in place of the list when nothing is loaded; it only gets a header listener, so
		// pulling it down triggers a full reload.
		pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);

		listView = (ListView) getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The click position counts list header views, so they are subtracted to index
				// into the adapter's data.
				Wine wine = (Wine) adapter.getItem(position
						- listView.getHeaderViewsCount());
				if (wine.Vintages != null && wine.Vintages.size() > 0) {
					Intent intent = new Intent(TabWineNews.this,
							WineInfoTabs.class);
					intent.putExtra("WineId", wine.WineId);
					if (wine.Vintages != null && wine.Vintages.size() > 0) {
						intent.putExtra("Year", wine.Vintages.get(0).Year);
					}
					startActivity(intent);
				} else {
					Utility.showToast(view.getContext(), "缺少年份信息，暂不能点评", Toast.LENGTH_SHORT);
				}
			}
		});

		// Shows a count of 0 until the first load finishes and the title is rewritten with the
		// real size.
		parent.setTitle(this.getString(R.string.pingjiu_title_zjnews, 0));

		wineList = new ArrayList<Wine>();
		adapter = new WineAdapter(TabWineNews.this, wineList);
		listView.setAdapter(adapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		int count = wineList == null ? 0 : wineList.size();
		parent.setTitle(this.getString(R.string.pingjiu_title_zjnews, count));
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		haveMore = true;
		loadData(null, null);
		// Scrolls back to the first item after the list headers, so the reloaded data is seen from
		// the top.
		listView.setSelectionAfterHeaderView();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The current item count is sent as lowerId; for example, after 15 wines the request asks
		// for items from offset 15 with a page size of 15.
		loadData(wineList.size(), null);
	}

	private void loadData(Integer lowerId, Integer upperId) {

		// A still-running request is cancelled before a new one is created, so taskRequest always
		// refers to the latest request.
		if (taskRequest != null
				&& taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);

		parent.setHeaderProgressVisibility(View.VISIBLE);

		pnlWhenEmpty.setVisibility(View.GONE);

		RequestPacket p = new RequestPacket();
		p.servicePath = "/WineAppraiseService/";
		p.action = "GetWineListBySpecialist";
		p.addArgument(
				"fields",
				"WineId,Name,EName,Country,PicUrl,Vintages.Year,Vintages.Price,Vintages.Appraise.Recommend,Vintages.Appraise.OverallScore");
		// Null bounds become the widest range, 0 to Integer.MAX_VALUE, which is what a full reload
		// sends.
		p.addArgument("lowerId", lowerId == null ? 0 : lowerId);
		p.addArgument("upperId", upperId == null ? Integer.MAX_VALUE : upperId);
		p.addArgument("pageSize", PAGE_SIZE);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {

				// Progress and the footer spinner are cleared on every response, before the error
				// check.
				parent.setHeaderProgressVisibility(View.GONE);
				mPullToRefreshView.onFooterRefreshComplete();

				// On a service error both refresh headers get a last-refresh time label, the
				// server message is toasted, and the list is left as it was.
				if (response.Error != null) {
					pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"
							+ StringUtils.formatDateTime(new Date(), "H时mm分"));
					mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
							+ StringUtils.formatDateTime(new Date(), "H时mm分"));
					Utility.showToast(TabWineNews.this,
							response.Error.Message, Toast.LENGTH_LONG);
				} else {
					List<Wine> nlist = new ArrayList<Wine>();
					// A body of two characters or fewer skips parsing and is handled as an empty
					// page.
					if (response.ResponseHTML.length() > 2) {
						nlist = Wine.parseJsonArray(response.ResponseHTML);
						// A null parse result completes the header and returns before panel updates.
						if (nlist == null) {
							Utility.showToast(TabWineNews.this,
									R.string.alert_Timeout, Toast.LENGTH_LONG);
							pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"
									+ StringUtils.formatDateTime(new Date(), "H时mm分"));
							mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
									+ StringUtils.formatDateTime(new Date(), "H时mm分"));
							return;
						}
					}

					// With PAGE_SIZE 15, a 15-item page keeps paging on, while 14 items marks the
					// end of the data.
					if (nlist == null || nlist.size() < PAGE_SIZE) {
						haveMore = false;
					}

					if ((nlist != null && nlist.size() > 0) || (lowerId == null && upperId == null)) {
						// A full reload clears the old items, even when it returns no results.
						if (lowerId == null && upperId == null
								&& wineList.size() > 0) {

							wineList.clear();

						}

						// New items are only appended when upperId is null.
						if (upperId == null) {
							wineList.addAll(nlist);
						}

						adapter.notifyDataSetChanged();
					}

					
					if (haveMore) {
						mPullToRefreshView.setEnableFooterRefresh(true);
					} else {
						mPullToRefreshView.setEnableFooterRefresh(false);
						// The end-of-list toast appears only for pull-up loads, because those pass
						// a non-null lowerId; a reload that comes back short stays silent.
						if (lowerId != null) {
							Utility.showToast(listView.getContext(),
									R.string.footer_loadmore_theend,
									Toast.LENGTH_SHORT);
						}
					}

					if (upperId == null) {
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"
								+ StringUtils.formatDateTime(new Date(),
										"H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
								+ StringUtils.formatDateTime(new Date(),
										"H时mm分"));
					}

					// This checks the whole loaded list, not only the page just fetched.
					if (wineList.size() <= 0 && !haveMore) {
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					} else {
						pnlWhenEmpty.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					}
					
					parent.setTitle(getString(R.string.pingjiu_title_zjnews,
							wineList.size()));
				}

			}
		});
		taskRequest.execute(p);

	}

	/**
	 * Does the same as a pull-down reload, without scrolling the list.
	 */
	private void refreshList() {
		haveMore = true;
		loadData(null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item id is its string resource id, which onOptionsItemSelected switches on.
		menu.add(0, R.string.optionmenu_refresh, 1,
				R.string.optionmenu_refresh).setIcon(
				android.R.drawable.ic_menu_rotate);
		menu.add(1, R.string.optionmenu_setting, 1,
				R.string.optionmenu_setting).setIcon(
				android.R.drawable.ic_menu_manage);
		menu.add(2, R.string.optionmenu_exit, 1, R.string.optionmenu_exit)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.string.optionmenu_refresh:
			refreshList();
			break;
		case R.string.optionmenu_setting:
			startActivity(new Intent(this, Setting.class));
			break;
		case R.string.optionmenu_exit:
			Utility.logout(this);
			break;
		}

		return true;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Cancels a request still running when the activity is destroyed.
		if (taskRequest != null
				&& taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}

	}

}
