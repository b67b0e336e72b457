/*
 * An Android screen that loads a remote list of JiuXunBaoming entries for the id and password
 * passed in its launching Intent, and shows them in pages of 15. onCreate validates the extras and
 * checks login, then sets the layout, builds the views and requests the first page. Pull-down
 * reloads the first page, and pull-up asks for the page bounded above by the last loaded
 * BaomingId. loadData sends a RequestPacket through AsyncTaskRequestAPI, and its callback merges
 * the result into baomingList, the same list the inner adapter renders. A running request is
 * cancelled before a new one starts and when the screen is destroyed.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.JiuXunBaoming;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JiuXunBMList extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, View.OnClickListener {
	private ListView listView;
	private TextView labTitle;
	private Button btnBack;
	private ProgressBar progHeader;
	private PullToRefreshView mPullToRefreshView;
	private PullToRefreshView pnlWhenEmpty;
	/**
	 * Read from the Intent; count is the number shown in the title until more entries than that
	 * have been loaded.
	 */
	private Integer jiuXunId;
	private Integer count;
	private String pwd;
	/**
	 * Cleared when a page returns fewer than PAGE_SIZE entries and set again by pull-down; it
	 * decides whether the footer refresh stays enabled.
	 */
	private boolean haveMore = true;// 是否加载更多？
	/**
	 * Same list instance the adapter reads, so every change here must be followed by
	 * adapter.notifyDataSetChanged().
	 */
	private List<JiuXunBaoming> baomingList = null;// 数据环境
	private JiuXunBaomingAdapter adapter;// 适配器
	private static final int PAGE_SIZE = 15; // 每页显示几条记录
	/**
	 * Most recent request; kept so it can be cancelled before replacement and in onDestroy.
	 */
	private AsyncTaskRequestAPI taskRequest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On bad extras a dialog that finishes the screen is already showing, so returning here
		// leaves no layout and no request.
		if (this.getParameters() == false) {
			return;
		}

		// 判断是否已登录
		Intent intent = new Intent(this, this.getClass());
		intent.putExtra("JiuXunId", jiuXunId);
		intent.putExtra("Count", count);
		intent.putExtra("Pwd", pwd);
		if (Utility.checkLogin(this, intent) == false) {
			return;
		}
		setContentView(R.layout.jiuxun_bm_list);

		initView();
		loadData(null, null);
	}

	private boolean getParameters() {
		Intent intent = this.getIntent();
		// A missing JiuXunId defaults to 0 and a missing Pwd to null, and either fails the check
		// below; Count defaults to 0 and is not checked.
		jiuXunId = intent.getIntExtra("JiuXunId", 0);
		count = intent.getIntExtra("Count", 0);
		pwd = intent.getStringExtra("Pwd");
		if (jiuXunId <= 0 || pwd == null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.alert_title));
			alertDialog.setMessage(getString(R.string.alert_ParameterErr));
			alertDialog.setNeutralButton(getString(R.string.btn_ok), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					JiuXunBMList.this.finish();
				}
			});
			alertDialog.create().show();
			return false;
		}
		return true;
	}

	private void initView() {
		labTitle = (TextView) this.findViewById(R.id.labTitle);
		// Title starts with the count from the Intent; loadData may later raise it to the loaded
		// size.
		labTitle.setText(getString(R.string.jiuxiu_baoming_list, count));

		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		progHeader = (ProgressBar) this.findViewById(R.id.progHeader);

		// 初始化第一屏的列表控件内容
		mPullToRefreshView = (PullToRefreshView) this.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setEnableFooterRefresh(true);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// The empty panel has only a header listener, so from the empty state the user can pull
		// down to reload but cannot load more.
		pnlWhenEmpty = (PullToRefreshView) this.findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);

		listView = (ListView) this.findViewById(R.id.ListView01);
		// Created here and shared with the adapter; loadData's callback relies on it, so initView
		// must run before loadData.
		baomingList = new ArrayList<JiuXunBaoming>();
		adapter = new JiuXunBaomingAdapter(this, baomingList);
		listView.setAdapter(adapter);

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

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			this.finish();
		}
	}

	// 下来刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Reset so a fresh first page can turn the footer refresh back on.
		haveMore = true;
		loadData(null, null);
		listView.setSelectionAfterHeaderView();
	}

	// 加载更多
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// With no entries there is no last id to page from; completing the footer stops its
		// spinner.
		if (this.baomingList.isEmpty()) {
			view.onFooterRefreshComplete();
			return;
		}
		// The last loaded id becomes upperId, so the request covers ids 0 up to that id, e.g. last
		// id 120 gives lowerId 0 and upperId 120.
		loadData(null, this.baomingList.get(this.baomingList.size() - 1).BaomingId);
	}

	private void loadData(final Integer lowerId, final Integer upperId) {
		// Only one request is active; a running one is cancelled so its callback cannot mix stale
		// results into the list.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
		taskRequest = new AsyncTaskRequestAPI(this);
		progHeader.setVisibility(View.VISIBLE);
		pnlWhenEmpty.setVisibility(View.GONE);

		RequestPacket p = new RequestPacket();
		p.servicePath = "/NewsService/";
		p.action = "GetJiuXunBaomingList";
		p.addArgument("authCode", Utility.ticket.AuthCode);
		p.addArgument("fields", "BaomingId,Nick,Icon,Name,Count,Mobile,Organization,qq,Email,CreateTime,ModifyTime");
		p.addArgument("jiuxiuId", this.jiuXunId);
		p.addArgument("password", this.pwd);
		// Null bounds are sent as the full range, so loadData(null, null) asks for ids 0 through
		// Integer.MAX_VALUE.
		p.addArgument("lowerId", lowerId == null ? 0 : lowerId);
		p.addArgument("upperId", upperId == null ? Integer.MAX_VALUE : upperId);
		p.addArgument("pageSize", PAGE_SIZE);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket ret) {
				progHeader.setVisibility(View.GONE);
				// Completed on every response, because the callback cannot tell whether a footer
				// refresh started it.
				mPullToRefreshView.onFooterRefreshComplete();
				if (ret.Error != null) {
					// upperId is null only for first-page loads, which are the ones started by a
					// header refresh.
					if (upperId == null) {
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
					}
					// Error code 1 shows a dialog whose button closes the screen; any other code
					// only shows a toast.
					if (ret.Error.Code == 1) {
						Utility.showMessageDialog(JiuXunBMList.this, ret.Error.Message, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								JiuXunBMList.this.finish();
							}
						});
					} else {
						Utility.showToast(JiuXunBMList.this, ret.Error.Message, Toast.LENGTH_LONG);
					}

				} else {
					List<JiuXunBaoming> list = new ArrayList<JiuXunBaoming>();
					// A body of two characters or fewer is treated as no entries, leaving list
					// empty.
					if (ret.ResponseHTML.length() > 2) {
						list = JiuXunBaoming.parseJsonArray(ret.ResponseHTML);
						// A null parse result counts as a failure: the list and haveMore stay
						// unchanged.
						if (list == null) {
							Utility.showToast(JiuXunBMList.this, R.string.alert_Timeout, Toast.LENGTH_LONG);
							if (upperId == null) {
								pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
								mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
							}
							return;
						}
					}

					// A short page marks the end, e.g. 15 entries keep haveMore true while 9 clear
					// it.
					if (list == null || list.size() < PAGE_SIZE)
						haveMore = false;

					if (list != null && list.size() > 0) {
						// Old content is cleared only on a first-page load that returned entries,
						// so an empty refresh keeps what was shown.
						if (lowerId == null && upperId == null && baomingList.size() > 0) {//清除原来的内容
							baomingList.clear();
						}
						// Every call in this class passes lowerId as null, so new entries are
						// always appended after any clear.
						if (lowerId == null) {
							baomingList.addAll(list);
						}
						adapter.notifyDataSetChanged();
					}
					if (haveMore)// 还有更多
					{
						mPullToRefreshView.setEnableFooterRefresh(true);
					} else {
						mPullToRefreshView.setEnableFooterRefresh(false);
						// The end-of-list toast shows only for load-more requests, not for a first
						// page that turned out short.
						if (upperId != null)
							Utility.showToast(listView.getContext(), R.string.footer_loadmore_theend, Toast.LENGTH_SHORT);
					}
					if (upperId == null) {
						// 保存上次刷新时间
						pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
						mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
					}

					// The empty panel replaces the list only when no entry is loaded and no more
					// pages remain.
					if (baomingList.size() <= 0 && haveMore == false) {
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshView.setVisibility(View.GONE);
					} else {
						pnlWhenEmpty.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
					}

					// The title only grows: it switches to the loaded size once that exceeds count
					// and never shrinks back.
					if (baomingList.size() > JiuXunBMList.this.count) {
						labTitle.setText(getString(R.string.jiuxiu_baoming_list, JiuXunBMList.this.baomingList.size()));
					}
				}
			}
		});
		taskRequest.execute(p);
	}

	private void refreshList() {
		loadData(null, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask does not run onPostExecute, so the callback never touches views of
		// a destroyed screen.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
	}

	/**
	 * Holds a reference to the activity's list rather than a copy, so it sees every change
	 * loadData makes.
	 */
	class JiuXunBaomingAdapter extends BaseAdapter {
		private Context mContext; // 上下文
		private LayoutInflater inflater;
		private List<JiuXunBaoming> list; // 数据环境
		BitmapDrawable iconLoading = null;
		BitmapDrawable iconNone = null;

		public JiuXunBaomingAdapter(Context c, List<JiuXunBaoming> list) {
			mContext = c;
			this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
			// Both placeholder icons are decoded once per adapter and shared by all rows.
			iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(c.getResources(), R.drawable.icon_waiting));
			iconNone = new BitmapDrawable(BitmapFactory.decodeResource(c.getResources(), R.drawable.icon_winenone));
		}

		public Context getContext() {
			return mContext;
		}

		public int getCount() {
			if (list == null)
				return 0;
			return list.size();
		}

		/**
		 * Returns null past the end; getView does no such check and indexes the list directly.
		 */
		public Object getItem(int position) {
			if (position < list.size())
				return list.get(position);
			else
				return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Replaces only the reference, so after this the activity's baomingList is no longer the
		 * list on screen.
		 */
		public void reload(ArrayList<JiuXunBaoming> anotherList) {
			list = anotherList;
		}

		public void addItem(JiuXunBaoming item) {
			list.add(item);
		}

		public void removeItem(int index) {
			list.remove(index);
		}

		public List<JiuXunBaoming> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final JiuXunBaoming item = this.list.get(position);
			ViewHolder holder;
			// First use inflates the row and stores its holder in the tag; recycled rows reuse
			// that holder and skip findViewById.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.jiuxin_bm_listitem, null);

				holder = new ViewHolder();
				holder.labName = (TextView) convertView.findViewById(R.id.labName);
				holder.labNick = (TextView) convertView.findViewById(R.id.labNick);
				holder.labCount = (TextView) convertView.findViewById(R.id.labCount);
				holder.labMobile = (TextView) convertView.findViewById(R.id.labMobile);
				holder.labOrganization = (TextView) convertView.findViewById(R.id.labOrganization);
				holder.labQQ = (TextView) convertView.findViewById(R.id.labQQ);
				holder.labEmail = (TextView) convertView.findViewById(R.id.labEmail);
				holder.imgThumb = (AutoImageView) convertView.findViewById(R.id.imgThumb);
				holder.labTime = (TextView) convertView.findViewById(R.id.labTime);
				holder.labSubmit = (TextView) convertView.findViewById(R.id.labSubmit);
				holder.labModify = (TextView) convertView.findViewById(R.id.labModify);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.labNick.setText(item.Nick);
			// The modified time is shown only when it is later than the create time, and then the
			// modify label replaces the submit label. Both labels are set on every call because a
			// recycled row may carry either state.
			if (item.ModifyTime != null && item.ModifyTime > item.CreateTime) {
				holder.labTime.setText(Utility.formatDateTime(new Date(item.ModifyTime), "yyyy/MM/dd HH:mm"));
				holder.labSubmit.setVisibility(View.GONE);
				holder.labModify.setVisibility(View.VISIBLE);
			} else {
				holder.labTime.setText(Utility.formatDateTime(new Date(item.CreateTime), "yyyy/MM/dd HH:mm"));
				holder.labSubmit.setVisibility(View.VISIBLE);
				holder.labModify.setVisibility(View.GONE);
			}
			holder.labName.setText(JiuXunBMList.this.getString(R.string.jiuxiu_baoming_list_name, item.Name));
			holder.labCount.setText(JiuXunBMList.this.getString(R.string.jiuxiu_baoming_list_count, item.Count));
			holder.labMobile.setText(JiuXunBMList.this.getString(R.string.jiuxiu_baoming_list_mobile, item.Mobile));
			// Null fields get empty text so a recycled row does not keep the previous entry's
			// value.
			if (item.Organization != null)
				holder.labOrganization.setText(JiuXunBMList.this.getString(R.string.jiuxiu_baoming_list_organization, item.Organization));
			else
				holder.labOrganization.setText("");
			if (item.QQ != null)
				holder.labQQ.setText(JiuXunBMList.this.getString(R.string.jiuxiu_baoming_list_qq, item.QQ));
			else
				holder.labQQ.setText("");
			if (item.Email != null)
				holder.labEmail.setText(JiuXunBMList.this.getString(R.string.jiuxiu_baoming_list_email, item.Email));
			else
				holder.labEmail.setText("");

			// Only icons starting with "http" are downloaded, and the loading placeholder shows
			// until the image arrives.
			if (item.Icon != null && item.Icon.startsWith("http")) {
				holder.imgThumb.setImageDrawable(iconLoading);// 设置缺省图标
				holder.imgThumb.setUrl(item.Icon);
				holder.imgThumb.autoDownload();
			} else {
				holder.imgThumb.setImageDrawable(iconNone);
			}
			// Views are reused, so the listener is attached once per image view; it redraws the
			// whole list only when the callback's currentUrl flag is false.
			if (holder.imgThumb.getOnImageDownloadedListener() == null) {
				holder.imgThumb.setOnImageDownloadedListener(new OnImageDownloadedListener() {
					@Override
					public void OnImageDownloaded(String url, String path, boolean currentUrl) {
						if (!currentUrl) {
							JiuXunBaomingAdapter.this.notifyDataSetChanged();//只有在下载图片后，刷新一次列表即可
						}
					}
				});
			}

			return convertView;
		}

		// 自定义控件集合
		private class ViewHolder {
			TextView labName;
			TextView labMobile;
			TextView labNick;
			TextView labQQ;
			TextView labEmail;
			TextView labOrganization;
			TextView labTime;
			TextView labCount;
			TextView labSubmit;
			TextView labModify;
			AutoImageView imgThumb; // 图像
		}
	}

}
