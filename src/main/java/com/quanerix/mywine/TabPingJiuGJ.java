/*
 * Shows a paged list of wine appraises fetched with the GetListOfAttention action, inside a
 * PingJiuTabs parent that holds the title and the header progress indicator. onCreate checks
 * login, builds the views in initView and loads the first page. Pulling the header reloads from
 * the top, and pulling the footer asks for the page after the last loaded row. Every load goes
 * through loadData, whose callback merges rows into pingjiuList (the list the adapter shows), then
 * updates footer paging, the empty panel and the title count. haveMore carries across calls and is
 * reset only by a top reload.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.WineAppraise;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;
import com.quanerix.mywine.view.PullToRefreshView.OnFooterRefreshListener;
import com.quanerix.mywine.view.PullToRefreshView.OnHeaderRefreshListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TabPingJiuGJ extends ListActivity implements OnHeaderRefreshListener, OnFooterRefreshListener {

	private PingJiuTabs parent = null;
	/**
	 * Rows asked for per request. A reply shorter than this, for example 9 of 15, is taken as the
	 * last page.
	 */
	private static final int PAGE_SIZE = 15;
	/**
	 * Cleared when a page comes back short. Only onHeaderRefresh and refreshList set it back to
	 * true, so once it is false the footer stays disabled until a top reload.
	 */
	private boolean haveMore = true;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Second pull view that replaces the list when nothing is loaded. It only listens for header
	 * pulls, so the user can still pull to retry.
	 */
	private PullToRefreshView pnlWhenEmpty;
	private ListView listView;

	private PingJiuAdapter adapter;
	/**
	 * The same instance the adapter was built on, so changes here appear after
	 * notifyDataSetChanged. It stays null if the login check in onCreate fails.
	 */
	private List<WineAppraise> pingjiuList = null;
	private AsyncTaskRequestAPI taskRequest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken before the login check because onResume and every load callback write the title
		// and the progress indicator through it.
		parent = (PingJiuTabs) getParent();
		Intent loginIntent = new Intent(this, PingJiuTabs.class);
		// When not logged in, the activity stops here with no content view and no list. onResume
		// allows for this with its null check on pingjiuList.
		if (!Utility.checkLogin(this, loginIntent))
			return;

		setContentView(R.layout.tab_pingjiu_gj);
		initView();
		// Null bounds request the first page. In the packet they become lowerId 0 and upperId
		// Integer.MAX_VALUE.
		loadData(null, null);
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
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView positions count header views, so the header count is subtracted to get
				// the adapter index. For example, position 3 with one header is adapter item 2.
				WineAppraise appraise = (WineAppraise) adapter.getItem(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(TabPingJiuGJ.this, PingJiuDetail.class);
				intent.putExtra("WineId", appraise.WineId);
				// Year is held as text on the entity and is parsed to an int for the detail
				// screen.
				intent.putExtra("Year", Integer.parseInt(appraise.Year));
				startActivity(intent);
			}
		});

		// The title shows a count of 0 until the first reply arrives.
		parent.setTitle(getString(R.string.pingjiu_title_gj, 0));
		pingjiuList = new ArrayList<WineAppraise>();
		adapter = new PingJiuAdapter(this, pingjiuList);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The other tab also writes the parent's title, so each resume restores this tab's count.
		int total = pingjiuList == null ? 0 : pingjiuList.size();
		parent.setTitle(getString(R.string.pingjiu_title_gj, total));
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 处理刷新事件
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Paging is re-enabled before the reload so that a short reply can turn it off again.
		haveMore = true;
		loadData(null, null);
		listView.setSelectionAfterHeaderView();
	}

	// 处理加载更多事件
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Sends the last row's AppraiseId as upperId. With no row loaded yet, the first page is
		// requested instead; a short page turns footer loading off.
		loadData(null, pingjiuList.isEmpty() ? null : pingjiuList.get(pingjiuList.size() - 1).AppraiseId);
	}

	// 请求数据
	private void loadData(final Integer lowerId, final Integer upperId) {
		// Only one list request runs at a time. An older one that is still running is cancelled
		// before the new one starts.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);
		// The progress indicator is hidden again at the start of the reply callback.
		parent.setHeaderProgressVisibility(View.VISIBLE);
		pnlWhenEmpty.setVisibility(View.GONE);
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineAppraiseService/";
		packet.action = "GetListOfAttention";
		// authCode is added only when a ticket exists. Without a ticket the request is still sent,
		// just without it.
		if (Utility.ticket != null)
			packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("fields",
				"AppraiseId,Year,WineId,Recommend,OverallScore,UserNick,Comment,ModifiedTime,Wine.Name,Wine.EName,Wine.Country,Wine.Type,Wine.PicUrl");
		// A missing bound widens to the full id range, 0 to Integer.MAX_VALUE, which is how the
		// first page is asked for.
		packet.addArgument("lowerId", lowerId == null ? 0 : lowerId);
		packet.addArgument("upperId", upperId == null ? Integer.MAX_VALUE : upperId);
		packet.addArgument("pageSize", PAGE_SIZE);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				parent.setHeaderProgressVisibility(View.GONE);
				// The footer spinner is closed on every reply, whether it succeeded or failed.
				mPullToRefreshView.onFooterRefreshComplete();
				if (response.Error != null) {
					Utility.showToast(TabPingJiuGJ.this, response.Error.Message, Toast.LENGTH_LONG);
					// Header completion and its timestamp apply only to top-level loads, which are
					// the loads with a null upperId.
					if (upperId == null) {
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
				} else {
					List<WineAppraise> list = new ArrayList<WineAppraise>();
					// A body of two characters or fewer, such as "[]", counts as no rows and is
					// not parsed.
					if (response.ResponseHTML.length() > 2)
						list = WineAppraise.parseJsonArray(response.ResponseHTML);

					if (list == null || list.size() < PAGE_SIZE)
						haveMore = false;
					// Rows are merged when any arrived. On a top reload the merge runs even when
					// the reply is empty, so the old rows are still cleared.
					if (list.size() > 0 || (lowerId == null && upperId == null)) {
						// 下拉刷新
						if (lowerId == null && upperId == null && pingjiuList.size() > 0) {
							pingjiuList.clear();
						}

						// New rows are appended, so a footer page lands after the rows already
						// shown.
						if (lowerId == null) {
							pingjiuList.addAll(list);
						}
						adapter.notifyDataSetChanged();
					}
					if (haveMore) {
						// 显示【加载更多】
						mPullToRefreshView.setEnableFooterRefresh(true);
					} else {
						mPullToRefreshView.setEnableFooterRefresh(false);
						if (upperId != null) {
							// The end-of-list toast appears only for footer loads, not when a top
							// reload comes back short.
							Utility.showToast(listView.getContext(), R.string.footer_loadmore_theend,
									Toast.LENGTH_SHORT);
						}
					}
					if (upperId == null) {
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"
								+ StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
								+ StringUtils.formatDateTime(new Date(), "H时mm分"));
					}

					// 如果一条也没有
					if (pingjiuList.size() <= 0 && !haveMore) {
						// The empty panel shows only when the held list has no rows and no further
						// page is expected.
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					} else {
						pnlWhenEmpty.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					}
					// The title count is the number of rows currently held. For example, it reads
					// 30 after two full pages.
					parent.setTitle(getString(R.string.pingjiu_title_gj, pingjiuList.size()));
				}
			}
		});
		taskRequest.execute(packet);
	}

	private void refreshList() {
		haveMore = true;
		loadData(null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids reuse the string resource ids, and onOptionsItemSelected switches on those ids.
		menu.add(0, R.string.optionmenu_refresh, 1, R.string.optionmenu_refresh)
				.setIcon(android.R.drawable.ic_menu_rotate);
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
			refreshList();
			break;
		case R.string.optionmenu_exit:
			Utility.logout(this);
			break;
		case R.string.optionmenu_setting:
			startActivity(new Intent(this, Setting.class));
			break;
		}
		// Reports every item as handled, including ids that match no case.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 取消线程
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			// A list request still running when the activity is destroyed is cancelled.
			taskRequest.cancel(true);
		}
	}
}
