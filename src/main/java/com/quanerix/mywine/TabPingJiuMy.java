/*
 * Lists the appraises of the ticket's user (GetListByUser) with pull-to-refresh paging, and lets a
 * long press delete one. loadData cancels any running list request and sends id bounds and
 * PAGE_SIZE. Its callback merges rows into pingjiuList, switches footer paging through haveMore,
 * and updates the empty panel and the parent's title. Deletion runs on its own request,
 * taskDeleteRequest, behind a wait dialog. On success it calls refreshList, which empties the
 * adapter and reloads from the top.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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

public class TabPingJiuMy extends ListActivity implements OnHeaderRefreshListener, OnFooterRefreshListener {

	private PingJiuTabs parent = null;
	private static final int PAGE_SIZE = 15;
	private boolean haveMore = true;
	private PullToRefreshView mPullToRefreshView;
	private PullToRefreshView pnlWhenEmpty;
	private ListView listView;

	private PingJiuAdapter adapter;
	private List<WineAppraise> pingjiuList = null;
	private AsyncTaskRequestAPI taskRequest = null;
	/**
	 * A separate task from taskRequest, so a delete does not cancel a running list load and a list
	 * load does not cancel a delete.
	 */
	AsyncTaskRequestAPI taskDeleteRequest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		parent = (PingJiuTabs) getParent();
		Intent loginIntent = new Intent(this, PingJiuTabs.class);
		// When not logged in, nothing below runs and pingjiuList stays null. onResume checks for
		// that.
		if (!Utility.checkLogin(this, loginIntent))
			return;

		setContentView(R.layout.tab_pingjiu_my);
		initView();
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
				// Subtracts the header views from the position to get the adapter index. For
				// example, position 2 with one header is item 1.
				WineAppraise appraise = (WineAppraise) adapter.getItem(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(TabPingJiuMy.this, PingJiuDetail.class);
				intent.putExtra("WineId", appraise.WineId);
				intent.putExtra("Year", Integer.parseInt(appraise.Year));
				startActivity(intent);
			}
		});

		// A long press resolves the row the same way and offers deletion. Returning true consumes
		// the press.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				WineAppraise appraise = (WineAppraise) adapter.getItem(position - listView.getHeaderViewsCount());
				showDelMenu(appraise.AppraiseId);
				return true;
			}
		});

		parent.setTitle(getString(R.string.pingjiu_title_my, 0));
		pingjiuList = new ArrayList<WineAppraise>();
		adapter = new PingJiuAdapter(this, pingjiuList);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		int total = pingjiuList == null ? 0 : pingjiuList.size();
		parent.setTitle(getString(R.string.pingjiu_title_my, total));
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
		haveMore = true;
		loadData(null, null);
		listView.setSelectionAfterHeaderView();
	}

	// 处理加载更多事件
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// With no rows there is no id to page after, so the footer spinner is closed and no
		// request is sent.
		if (pingjiuList == null || pingjiuList.isEmpty()) {
			mPullToRefreshView.onFooterRefreshComplete();
			return;
		}
		// The last row's AppraiseId becomes upperId for the next page.
		loadData(null, pingjiuList.get(pingjiuList.size() - 1).AppraiseId);
	}

	// 请求数据
	private void loadData(final Integer lowerId, final Integer upperId) {
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);
		parent.setHeaderProgressVisibility(View.VISIBLE);
		pnlWhenEmpty.setVisibility(View.GONE);
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineAppraiseService/";
		packet.action = "GetListByUser";
		// Reads Utility.ticket without a null check, so it needs the login check in onCreate to
		// have passed.
		packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("fields",
				"AppraiseId,Year,WineId,Recommend,OverallScore,Comment,ModifiedTime,Wine.Name,Wine.EName,Wine.Country,Wine.Type,Wine.PicUrl");
		packet.addArgument("userId", Utility.ticket.UserId);
		packet.addArgument("shareTo", "0");
		packet.addArgument("lowerId", lowerId == null ? 0 : lowerId);
		packet.addArgument("upperId", upperId == null ? Integer.MAX_VALUE : upperId);
		packet.addArgument("pageSize", PAGE_SIZE);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				parent.setHeaderProgressVisibility(View.GONE);
				mPullToRefreshView.onFooterRefreshComplete();
				if (response.Error != null) {
					Utility.showToast(TabPingJiuMy.this, response.Error.Message, Toast.LENGTH_LONG);
					if (upperId == null) {
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
				} else {
					List<WineAppraise> list = new ArrayList<WineAppraise>();
					if (response.ResponseHTML.length() > 2)
						list = WineAppraise.parseJsonArray(response.ResponseHTML);

					if (list == null || list.size() < PAGE_SIZE)
						haveMore = false;
					// On a top reload the merge runs even with no rows, so that stale rows are
					// cleared.
					if (list.size() > 0 || (lowerId == null && upperId == null)) {
						// 下拉刷新
						if (lowerId == null && upperId == null && pingjiuList.size() > 0) {
							pingjiuList.clear();
						}

						// Footer pages are appended after the existing rows.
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
							// Shown only for footer loads that end the paging.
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
					if (list.size() <= 0 && !haveMore && upperId == null) {
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					} else {
						pnlWhenEmpty.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					}
					// Counts every row held, not just the rows from this reply.
					parent.setTitle(getString(R.string.pingjiu_title_my, pingjiuList.size()));
				}
			}
		});
		taskRequest.execute(packet);
	}

	private void refreshList() {
		haveMore = true;
		// The adapter is emptied and redrawn before the reload starts, so the screen does not keep
		// showing rows while the new request runs.
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
		loadData(null, null);
	}

	private void showDelMenu(final Integer appraiseId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.menu_title);
		// The single entry has index 0, which is the only value the switch acts on.
		builder.setItems(new CharSequence[] { "删除酒评" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// 删除酒评
					submitDelete(appraiseId);
					break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The Integer taken from the dialog is unboxed to int here.
	 */
	private void submitDelete(int appraiseId) {
		// A delete that is still running is cancelled before the next one starts.
		if (taskDeleteRequest != null && taskDeleteRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskDeleteRequest.cancel(true);
		}
		taskDeleteRequest = new AsyncTaskRequestAPI(this);

		// The wait dialog is given this task, and the reply callback closes it.
		Utility.showWaitDialog(this, R.string.alert_wait, taskDeleteRequest);
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineAppraiseService/";
		packet.action = "Delete";
		packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("appraiseId", appraiseId);

		taskDeleteRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// The dialog is closed before either the error toast or the success toast is
				// shown.
				Utility.cancelWaitDialog();
				if (response.Error != null) {
					Utility.showToast(TabPingJiuMy.this, response.Error.Message, Toast.LENGTH_LONG);
				} else {
					Utility.showToast(TabPingJiuMy.this, R.string.alert_delete_success, Toast.LENGTH_LONG);
					// Reloads from the top so that the list and the title count no longer include
					// the deleted appraise.
					refreshList();
				}
			}
		});
		taskDeleteRequest.execute(packet);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are string resource ids, and onOptionsItemSelected matches on them.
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
